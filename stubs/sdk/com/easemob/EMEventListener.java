// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}
