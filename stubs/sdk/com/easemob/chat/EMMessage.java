// Stand-in for the Easemob IM SDK 2.x (no registry serves it); in-process, only the members the app calls.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.UUID;

/** A chat message. The stored object is the record itself: status and flags written here persist. */
public class EMMessage implements Parcelable {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public Direct direct;
    public Status status;
    public boolean isAcked;
    public boolean isDelivered;
    public int progress;
    boolean unread;
    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private String msgId, from, to;
    private long msgTime;
    private MessageBody body;
    private final HashMap<String, String> attributes = new HashMap<>();

    private EMMessage(Type type) {
        this.type = type;
    }

    /** A new outgoing message from the signed-in account: direct SEND, status CREATE, a unique id, time now. */
    public static EMMessage createSendMessage(Type type) {
        EMMessage m = new EMMessage(type);
        m.direct = Direct.SEND;
        m.status = Status.CREATE;
        m.from = EMChatManager.getInstance().getCurrentUser();
        m.msgTime = System.currentTimeMillis();
        m.msgId = UUID.randomUUID().toString();
        return m;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    /**
     * Only string values exist here; the SDK also has setAttribute overloads that take int,
     * boolean and JSON values.
     */
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    /** Sets the receiver: a user name, or a group id for a group message. */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    /** A full copy (through a Parcel), for the receiver's store. */
    EMMessage copy() {
        Parcel p = Parcel.obtain();
        try {
            writeToParcel(p, 0);
            p.setDataPosition(0);
            return CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    private EMMessage(Parcel in) {
        type = Type.values()[in.readInt()];
        chatType = ChatType.values()[in.readInt()];
        direct = Direct.values()[in.readInt()];
        status = Status.values()[in.readInt()];
        msgId = in.readString();
        from = in.readString();
        to = in.readString();
        msgTime = in.readLong();
        isAcked = in.readInt() != 0;
        isDelivered = in.readInt() != 0;
        unread = in.readInt() != 0;
        progress = in.readInt();
        in.readMap(attributes, String.class.getClassLoader());
        body = in.readParcelable(MessageBody.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeInt(chatType.ordinal());
        out.writeInt(direct.ordinal());
        out.writeInt(status.ordinal());
        out.writeString(msgId);
        out.writeString(from);
        out.writeString(to);
        out.writeLong(msgTime);
        out.writeInt(isAcked ? 1 : 0);
        out.writeInt(isDelivered ? 1 : 0);
        out.writeInt(unread ? 1 : 0);
        out.writeInt(progress);
        out.writeMap(attributes);
        out.writeParcelable(body, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        public EMMessage createFromParcel(Parcel in) {
            return new EMMessage(in);
        }

        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
