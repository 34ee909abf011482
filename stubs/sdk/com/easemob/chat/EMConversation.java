// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages with one user (or group) of the signed-in account. All stored messages are kept in order; the
 * loaded page (getAllMessages) is always their newest part, and loading more prepends older ones to it.
 */
public class EMConversation {
    public enum EMConversationType { Chat, GroupChat, ChatRoom }

    private final String userName;
    private final EMConversationType type;
    /**
     * Messages live only in memory here and are lost with the process, whereas the SDK keeps them
     * in a local database that it pages from.
     */
    private final List<EMMessage> stored = new ArrayList<>();
    private final List<EMMessage> loaded = new ArrayList<>();

    EMConversation(String userName, EMConversationType type) {
        this.userName = userName;
        this.type = type;
    }

    /** Makes the loaded page the newest count stored messages. */
    synchronized void load(int count) {
        loaded.clear();
        loaded.addAll(stored.subList(Math.max(0, stored.size() - count), stored.size()));
    }

    public synchronized int getUnreadMsgCount() {
        int n = 0;
        for (EMMessage m : stored) {
            if (m.unread) n++;
        }
        return n;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage m : stored) m.unread = false;
    }

    /** The loaded page (a live list). */
    public List<EMMessage> getAllMessages() {
        return loaded;
    }

    /** All stored messages. */
    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    /** The loaded messages. */
    public synchronized int getMsgCount() {
        return loaded.size();
    }

    /** Prepends up to pageSize stored messages older than startMsgId (or than the loaded page) and returns them. */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = stored.size() - loaded.size();
        for (int i = 0; i < end; i++) {
            if (stored.get(i).getMsgId().equals(startMsgId)) end = i;
        }
        List<EMMessage> page = new ArrayList<>(stored.subList(Math.max(0, end - pageSize), end));
        loaded.addAll(0, page);
        return page;
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    public synchronized void addMessage(EMMessage message) {
        stored.add(message);
        loaded.add(message);
    }

    public synchronized void removeMessage(String msgId) {
        EMMessage m = find(msgId);
        stored.remove(m);
        loaded.remove(m);
    }

    /** The loaded message at position, which is marked read. */
    public synchronized EMMessage getMessage(int position) {
        EMMessage m = loaded.get(position);
        m.unread = false;
        return m;
    }

    public synchronized EMMessage getLastMessage() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    public String getUserName() {
        return userName;
    }

    public boolean isGroup() {
        return type != EMConversationType.Chat;
    }

    public EMConversationType getType() {
        return type;
    }

    synchronized void clear() {
        stored.clear();
        loaded.clear();
    }

    synchronized EMMessage find(String msgId) {
        for (EMMessage m : stored) {
            if (m.getMsgId().equals(msgId)) return m;
        }
        return null;
    }
}
