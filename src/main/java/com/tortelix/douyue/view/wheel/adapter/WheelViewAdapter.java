/*
 * Source of the item count and per-index text, both of which WheelView reads on every draw.
 */
package com.tortelix.douyue.view.wheel.adapter;

/**
 * The items a WheelView shows: how many, and the text of each.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
