// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls, and
// signedInElsewhere(), a test's or a try's own call that plays a login of the signed-in account on another device.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMChatRoomChangeListener;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat service, run in this process: a static store of accounts (conversations, blacklist, groups) keyed by
 * user name, one signed-in account at a time. Sending delivers a copy to the receiver's account. Callbacks and
 * listeners run on the main thread.
 */
public class EMChatManager {
    /** Data of one account. Without a signed-in user the calls work on the account named "". */
    static class Account {
        final Hashtable<String, EMConversation> conversations = new Hashtable<>();
        final HashMap<String, EMConversation> stored = new HashMap<>();
        final HashMap<String, Boolean> blacklist = new HashMap<>();
        final List<EMGroup> groups = new ArrayList<>();
        final List<EMMessage> arrivedOffline = new ArrayList<>();
        String nick;

        /** The conversation with name, created if new, loaded into the conversation list if not there. */
        synchronized EMConversation conversation(String name, EMConversation.EMConversationType type, int load) {
            EMConversation c = stored.get(name);
            if (c == null) stored.put(name, c = new EMConversation(name, type));
            if (!conversations.containsKey(name)) {
                c.load(load);
                conversations.put(name, c);
            }
            return c;
        }

        synchronized EMMessage find(String msgId) {
            for (EMConversation c : stored.values()) {
                EMMessage m = c.find(msgId);
                if (m != null) return m;
            }
            return null;
        }
    }

    private static final EMChatManager instance = new EMChatManager();
    private final HashMap<String, Account> accounts = new HashMap<>();
    private volatile String user;
    private final EMChatOptions options = new EMChatOptions();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<ConnectionListener> oldConnectionListeners = new CopyOnWriteArrayList<>();
    private final Map<EMEventListener, List<Event>> eventListeners = new LinkedHashMap<>();
    private final List<EMChatRoomChangeListener> chatRoomListeners = new CopyOnWriteArrayList<>();

    public static EMChatManager getInstance() {
        return instance;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Account account(String name) {
        Account a = accounts.get(name);
        if (a == null) accounts.put(name, a = new Account());
        return a;
    }

    Account current() {
        String u = user;
        return account(u == null ? "" : u);
    }

    Account signedIn() throws EaseMobException {
        String u = user;
        if (u == null) throw new EaseMobException("not logged in");
        return account(u);
    }

    /** Signs the account in (user name and password must not be empty) and connects it. */
    public void login(final String userName, final String password, final EMCallBack callback) {
        // Callbacks run on the main thread in this stub, while the SDK calls them on its own
        // worker threads.
        post(new Runnable() {
            public void run() {
                // Any non-empty password signs in here and no server is asked, unlike the SDK,
                // which checks the password and fails on a wrong one.
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    callback.onError(-1, "user name or password is empty");
                    return;
                }
                user = userName;
                for (EMConnectionListener l : connectionListeners) l.onConnected();
                for (ConnectionListener l : oldConnectionListeners) l.onConnected();
                Account a = current();
                List<EMMessage> arrived;
                synchronized (a) {
                    arrived = new ArrayList<>(a.arrivedOffline);
                    a.arrivedOffline.clear();
                }
                for (EMMessage m : arrived) {
                    EMMessage sent = account(m.getFrom()).find(m.getMsgId());
                    if (sent != null) sent.isDelivered = true;
                    fire(Event.EventOfflineMessage, m);
                }
                callback.onSuccess();
            }
        });
    }

    /** Signs out and disconnects; the account's data stays for its next login. */
    public void logout() {
        disconnect(-1, "logged out");
    }

    /**
     * Only for a test's or a try's own call (nothing in the app calls it): the signed-in account has just signed in on
     * another device. This client is disconnected and the listeners are told as the service tells them.
     */
    public void signedInElsewhere() {
        disconnect(-1014, "conflict");
    }

    private void disconnect(final int error, final String text) {
        user = null;
        post(new Runnable() {
            public void run() {
                for (EMConnectionListener l : connectionListeners) l.onDisconnected(error);
                for (ConnectionListener l : oldConnectionListeners) l.onDisConnected(text);
            }
        });
    }

    public boolean isConnected() {
        return user != null;
    }

    public String getCurrentUser() {
        return user;
    }

    public void updateCurrentUserNick(String nick) {
        current().nick = nick;
    }

    public EMChatOptions getChatOptions() {
        return options;
    }

    /** Nothing to reset: this stand-in posts no notifications of its own. */
    public void activityResumed() {
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        oldConnectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        oldConnectionListeners.remove(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Registers listener for events; registering it again replaces its events. */
    public void registerEventListener(EMEventListener listener, Event[] events) {
        synchronized (eventListeners) {
            eventListeners.put(listener, Arrays.asList(events));
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    void fire(final Event event, final Object data) {
        post(new Runnable() {
            public void run() {
                List<EMEventListener> listeners = new ArrayList<>();
                synchronized (eventListeners) {
                    for (Map.Entry<EMEventListener, List<Event>> e : eventListeners.entrySet()) {
                        if (e.getValue().contains(event)) listeners.add(e.getKey());
                    }
                }
                for (EMEventListener l : listeners) l.onEvent(new EMNotifierEvent(event, data));
            }
        });
    }

    /** Chat rooms are not kept in process, so no room events occur. */
    public void addChatRoomChangeListener(EMChatRoomChangeListener listener) {
        chatRoomListeners.add(listener);
    }

    public void removeChatRoomChangeListener(EMChatRoomChangeListener listener) {
        chatRoomListeners.remove(listener);
    }

    public void leaveChatRoom(String roomId) {
        // Leaving only takes the conversation off the local list; the SDK also asks the server to
        // leave the room.
        deleteConversation(roomId, true, options.deleteMessagesAsExitGroup);
    }

    public EMConversation getConversation(String userName) {
        return current().conversation(userName, EMConversation.EMConversationType.Chat, options.messagesLoaded);
    }

    public EMConversation getConversationByType(String userName, EMConversation.EMConversationType type) {
        return current().conversation(userName, type, options.messagesLoaded);
    }

    /** The conversation list of the signed-in account (synchronize on it to iterate). */
    public Hashtable<String, EMConversation> getAllConversations() {
        return current().conversations;
    }

    /** Puts every stored conversation with messages back into the conversation list. */
    public void loadAllConversations() {
        Account a = current();
        synchronized (a) {
            for (EMConversation c : a.stored.values()) {
                if (c.getAllMsgCount() > 0) a.conversation(c.getUserName(), c.getType(), options.messagesLoaded);
            }
        }
    }

    public int getUnreadMsgsCount() {
        Hashtable<String, EMConversation> conversations = getAllConversations();
        int n = 0;
        synchronized (conversations) {
            for (EMConversation c : conversations.values()) n += c.getUnreadMsgCount();
        }
        return n;
    }

    public EMMessage getMessage(String msgId) {
        return current().find(msgId);
    }

    public void clearConversation(String userName) {
        Account a = current();
        EMConversation c;
        synchronized (a) {
            c = a.stored.get(userName);
        }
        if (c != null) c.clear();
    }

    /** Takes the conversation off the list; its messages stay stored unless deleteMessages. */
    public void deleteConversation(String userName, boolean isGroup, boolean deleteMessages) {
        Account a = current();
        synchronized (a) {
            EMConversation c = a.conversations.remove(userName);
            if (c != null) c.markAllMessagesAsRead();
            if (deleteMessages) a.stored.remove(userName);
        }
        fire(Event.EventConversationListChanged, null);
    }

    /**
     * Sends: status INPROGRESS now; later on the main thread progress, delivery of a copy to the receiver's
     * account, status SUCCESS or FAIL, then the callback.
     */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.status = EMMessage.Status.INPROGRESS;
        message.progress = 0;
        post(new Runnable() {
            public void run() {
                message.progress = 100;
                callback.onProgress(100, null);
                String error = deliver(message);
                message.status = error == null ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
                if (error == null) callback.onSuccess();
                else callback.onError(-1, error);
            }
        });
    }

    private String deliver(EMMessage message) {
        String from = message.getFrom(), to = message.getTo();
        if (user == null || from == null) return "not connected";
        if (TextUtils.isEmpty(to)) return "no receiver";
        // Every group or chat room message fails in this stub, while the SDK sends those to the
        // members.
        if (message.getChatType() != EMMessage.ChatType.Chat) return "not a member of " + to;
        if (message.getBody() instanceof FileMessageBody) {
            FileMessageBody body = (FileMessageBody) message.getBody();
            if (body.localUrl == null || !new File(body.localUrl).isFile()) return "file not found";
            // The attachment is not uploaded: the remote URL becomes the local path, where the SDK
            // sets the address the server gives.
            body.remoteUrl = body.localUrl;
        }
        Account sender = account(from), receiver = account(to);
        synchronized (receiver) {
            if (receiver.blacklist.containsKey(from)) return "blocked by " + to;
        }
        synchronized (sender) {
            if (Boolean.TRUE.equals(sender.blacklist.get(to))) return to + " is blocked";
        }
        EMMessage copy = message.copy();
        copy.direct = EMMessage.Direct.RECEIVE;
        copy.status = EMMessage.Status.SUCCESS;
        copy.unread = true;
        copy.isAcked = false;
        copy.isDelivered = false;
        receiver.conversation(from, EMConversation.EMConversationType.Chat, options.messagesLoaded).addMessage(copy);
        if (to.equals(user)) {
            message.isDelivered = true;
            fire(Event.EventNewMessage, copy);
            if (from.equals(user)) fire(Event.EventDeliveryAck, message);
        } else {
            synchronized (receiver) {
                receiver.arrivedOffline.add(copy);
            }
        }
        return null;
    }

    /** Tells the sender (to) that its message msgId was read: isAcked, and EventReadAck if it is signed in. */
    public void ackMessageRead(String to, String msgId) throws EaseMobException {
        signedIn();
        EMMessage sent = account(to).find(msgId);
        if (sent != null) {
            // Sets the flag on the sender's stored message directly, while the SDK sends a read
            // receipt through the server.
            sent.isAcked = true;
            if (to.equals(user)) fire(Event.EventReadAck, sent);
        }
    }

    /** Fetches the attachment again from where sending put it, then tells the body's download callback. */
    public void asyncFetchMessage(EMMessage message) {
        // Despite its name, this runs at once on the calling thread and calls the download
        // callback before returning, while the SDK downloads on a background thread.
        FileMessageBody body = (FileMessageBody) message.getBody();
        boolean ok = body.remoteUrl != null && new File(body.remoteUrl).isFile();
        if (ok) body.localUrl = body.remoteUrl;
        message.status = ok ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
        EMCallBack callback = body.downloadCallback;
        if (callback == null) return;
        if (ok) callback.onSuccess();
        else callback.onError(-1, "file not found");
    }
}
