// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/** The signed-in account's blacklist: a blocked user's messages fail; with both, messages to them fail too. */
public class EMContactManager {
    private static final EMContactManager instance = new EMContactManager();

    public static EMContactManager getInstance() {
        return instance;
    }

    public void addUserToBlackList(String userName, boolean both) throws EaseMobException {
        EMChatManager.Account a = EMChatManager.getInstance().signedIn();
        synchronized (a) {
            // Kept in this process only; the SDK also records the blacklist on the server.
            a.blacklist.put(userName, both);
        }
    }

    public void deleteUserFromBlackList(String userName) throws EaseMobException {
        EMChatManager.Account a = EMChatManager.getInstance().signedIn();
        synchronized (a) {
            a.blacklist.remove(userName);
        }
    }
}
