// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob;

/** An event given to EMEventListener; data is the EMMessage concerned (null for a list change). */
public class EMNotifierEvent {
    public enum Event { EventNewMessage, EventOfflineMessage, EventDeliveryAck, EventReadAck, EventConversationListChanged }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
