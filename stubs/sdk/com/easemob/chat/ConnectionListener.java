// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

/** The older connection listener; onDisConnected gets a text that contains "conflict" for a login elsewhere. */
public interface ConnectionListener {
    void onConnecting(String progress);

    void onDisConnected(String error);

    void onReConnected();

    void onReConnecting();

    void onConnected();
}
