// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

public class EMChatDB {
    private static final EMChatDB instance = new EMChatDB();

    public static EMChatDB getInstance() {
        return instance;
    }

    public void updateMessageDelivered(String msgId, boolean delivered) {
        // This stub changes only the flag on the in-memory message, unlike the SDK's class, which
        // updates its database.
        EMMessage m = EMChatManager.getInstance().current().find(msgId);
        if (m != null) m.isDelivered = delivered;
    }
}
