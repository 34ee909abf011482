/*
 * The single chat listener, which decides who hears about new messages. Screens register while in
 * front and handle events themselves; otherwise, while online, the message goes to MessageStore.
 * The screens set holds weak keys, so a screen that is collected without unregistering drops out
 * by itself. init must run for any event to arrive, and setOnline can then turn the forwarding off
 * and on.
 */
package com.tortelix.douyue.event;

import android.content.Context;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.tortelix.douyue.data.MessageStore;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Joins the chat events to the screens. The screens in front register here (onResume to onStop) and take the events
 * themselves; a new message that comes while a user is online and no screen is in front goes to the MessageStore,
 * which tells the user with a notification.
 */
public class EventBridge implements EMEventListener {
    private static EventBridge instance;
    private final Context context;
    private final Set<Object> screens = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private boolean online;

    private EventBridge(Context context) {
        this.context = context;
    }

    public static synchronized EventBridge getInstance(Context context) {
        if (instance == null) instance = new EventBridge(context.getApplicationContext());
        return instance;
    }

    /** From now on listens to the chat, with the user online. */
    public synchronized void init() {
        // Only new and offline messages are subscribed, so no other chat event reaches onEvent.
        EMChatManager.getInstance().registerEventListener(this, new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
        online = true;
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    /** Registering twice keeps one; unregistering what is not registered does nothing. */
    public synchronized void register(Object screen) {
        screens.add(screen);
    }

    public synchronized void unregister(Object screen) {
        screens.remove(screen);
    }

    public synchronized boolean hasScreenInFront() {
        return !screens.isEmpty();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        boolean tell;
        // The state is read under this lock, but MessageStore is called outside it, so its own
        // lock is never taken while this one is held.
        synchronized (this) {
            tell = online && screens.isEmpty();
        }
        // Events whose data is not a single EMMessage are ignored.
        if (tell && event.getData() instanceof EMMessage) {
            MessageStore.getInstance(context).addMessage((EMMessage) event.getData());
        }
    }
}
