/*
 * Immutable value for one key of the emoticon panel, fixed by the constructor and read through
 * getters.
 */
package com.tortelix.douyue.bean;

/**
 * One key of the emoticon panel. eventType 1 is the delete key (content "del"); otherwise mName names the emoticon:
 * the SmileUtils field and the drawable. An empty iconSmallUri means the picture is that local drawable.
 */
public class EmoticonBean {
    private final long eventType;
    private final String iconSmallUri;
    private final String mName;
    private final String content;

    /**
     * Nothing is checked, so the fields keep whatever the constructor was given, null included.
     */
    public EmoticonBean(long eventType, String iconSmallUri, String mName, String content) {
        this.eventType = eventType;
        this.iconSmallUri = iconSmallUri;
        this.mName = mName;
        this.content = content;
    }

    public long getEventType() {
        return eventType;
    }

    /**
     * The class note gives an empty value, not a null one, as the sign of a local drawable, so
     * callers test for emptiness.
     */
    public String getIconSmallUri() {
        return iconSmallUri;
    }

    public String getmName() {
        return mName;
    }

    public String getContent() {
        return content;
    }
}
