/*
 * Immutable description of one emoticon tab, fixed by the constructor and read through getters
 * when the panel builds its pages. Layout values pass through unchanged, in whatever unit the
 * caller used.
 */
package com.tortelix.douyue.bean;

import java.util.ArrayList;

/** One set (tab) of the emoticon panel: its icon, its page grid and spacing, and its emoticons (name and icon address unused). */
public class EmoticonSetBean {
    private final int line;
    private final int row;
    private final String iconName;
    private final boolean showDelBtn;
    private final int itemPadding;
    private final int horizontalSpacing;
    private final int verticalSpacing;
    /**
     * The list is stored as given, not copied, so later changes by the caller show up here.
     */
    private final ArrayList<EmoticonBean> emoticonList;

    public EmoticonSetBean(String name, int line, int row, String iconUri, String iconName, boolean showDelBtn,
                           int itemPadding, int horizontalSpacing, int verticalSpacing,
                           ArrayList<EmoticonBean> emoticonList) {
        // A page has line rows of row emoticons, so 3 rows of 7 give 21 slots per page.
        this.line = line;
        this.row = row;
        this.iconName = iconName;
        // Tells whether this set's pages include the delete key.
        this.showDelBtn = showDelBtn;
        this.itemPadding = itemPadding;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.emoticonList = emoticonList;
    }

    /** Rows per page. */
    public int getLine() {
        return line;
    }

    /** Emoticons per row. */
    public int getRow() {
        return row;
    }

    public String getIconName() {
        return iconName;
    }

    public boolean isShowDelBtn() {
        return showDelBtn;
    }

    public int getItemPadding() {
        return itemPadding;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public ArrayList<EmoticonBean> getEmoticonList() {
        return emoticonList;
    }
}
