/*
 * Wheel adapter over an array, held by reference rather than copied. Each item's text is
 * String.valueOf of the element, so a null element reads as "null".
 */
package com.tortelix.douyue.view.wheel.adapter;

import android.content.Context;

/**
 * The items of an array, as text.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        return String.valueOf(mItems[index]);
    }
}
