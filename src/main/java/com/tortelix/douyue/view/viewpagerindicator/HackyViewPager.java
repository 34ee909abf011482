/*
 * Wraps ViewPager's interception check so that an IllegalArgumentException from it is swallowed
 * and the event is simply not intercepted.
 */
package com.tortelix.douyue.view.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager that ignores the pointer-index IllegalArgumentException a pinch inside a page can raise. */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Not intercepting leaves the event with the child view.
            return false;
        }
    }
}
