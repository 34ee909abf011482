// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

/** The signed-in account's groups (none unless stored with createOrUpdateLocalGroup). */
public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** The groups are held in memory already. */
    public void loadAllGroups() {
    }

    public List<EMGroup> getGroupsFromServer() throws EaseMobException {
        // No network call here: this is a copy of the groups stored in this process, where the SDK
        // asks the server.
        EMChatManager.Account a = EMChatManager.getInstance().signedIn();
        synchronized (a) {
            return new ArrayList<>(a.groups);
        }
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        for (EMGroup g : getGroupsFromServer()) {
            if (g.getGroupId().equals(groupId)) return g;
        }
        throw new EaseMobException("no group " + groupId);
    }

    public void createOrUpdateLocalGroup(EMGroup group) {
        EMChatManager.Account a = EMChatManager.getInstance().current();
        synchronized (a) {
            for (int i = a.groups.size() - 1; i >= 0; i--) {
                if (a.groups.get(i).getGroupId().equals(group.getGroupId())) a.groups.remove(i);
            }
            a.groups.add(group);
        }
    }
}
