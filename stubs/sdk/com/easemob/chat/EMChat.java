// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat instance = new EMChat();

    public static EMChat getInstance() {
        return instance;
    }

    /** The in-process store needs no app key or set-up. */
    public void init(Context context) {
    }

    /** EMLog always logs through android.util.Log, which filters by level. */
    public void setDebugMode(boolean debugMode) {
    }

    /** Events are delivered as they happen; nothing waits for the app to be ready. */
    public void setAppInited() {
    }
}
