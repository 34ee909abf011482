/*
 * Subclasses name a layout and the clickable view ids; the constructor inflates the layout as the
 * popup content, full width and wrapped height, and wires each id to the one listener.
 */
package com.tortelix.douyue.view.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The common part of the app's popups: a full-width panel from a layout, dismissed by back or a tap outside,
 * whose views with the given ids pass their clicks to the listener.
 */
public class BottomPopupWindow extends PopupWindow {

    public BottomPopupWindow(Context context, int layout, View.OnClickListener listener, int... ids) {
        // The final true makes the window focusable, so it takes back presses and outside taps.
        super(LayoutInflater.from(context).inflate(layout, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        for (int id : ids) {
            // Each id must be in the layout; with no ids the listener is never used.
            getContentView().findViewById(id).setOnClickListener(listener);
        }
    }
}
