/*
 * Callback that WheelView calls with the old and new index whenever its position changes.
 */
package com.tortelix.douyue.view.wheel;

/**
 * Told each time a WheelView's current item changes.
 */
public interface WheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
