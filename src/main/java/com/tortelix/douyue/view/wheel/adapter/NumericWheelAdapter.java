/*
 * Wheel adapter for a consecutive int range, inclusive at both ends, with an optional suffix after
 * each number; with no label set, the number stands alone.
 */
package com.tortelix.douyue.view.wheel.adapter;

import android.content.Context;

/**
 * The numbers from min to max, each followed by the label.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

    private final int mMin;
    private final int mMax;
    private String mLabel = "";

    public NumericWheelAdapter(Context context, int min, int max) {
        mMin = min;
        mMax = max;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public int getItemsCount() {
        // Example: min 18 and max 60 give 43 items, where index 0 is 18 and index 42 is 60.
        return mMax - mMin + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        return (mMin + index) + mLabel;
    }
}
