/*
 * Draws dots from its own count and selection instead of from a ViewPager, so only the pages of
 * the current emoticon set are shown. The init, count, select and move calls each update that
 * state and redraw.
 */
package com.tortelix.douyue.view.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.tortelix.douyue.view.viewpagerindicator.CirclePageIndicator;

/** Dots for the pages of the emoticon set shown, the current one darker. */
public class EmoticonsIndicatorView extends CirclePageIndicator {

    private int mCount, mSelected;

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initIndicator(int count) {
        mCount = count;
        selectIndicator(0);
    }

    public void setIndicatorCount(int count) {
        mCount = count;
        invalidate();
    }

    public void selectIndicator(int position) {
        mSelected = position;
        invalidate();
    }

    public void moveIndicator(int from, int to) {
        // Only the destination is used; the dot jumps with no animation.
        selectIndicator(to);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDots(canvas, mCount, mSelected, 0xFF888888, 0xFFD8D8D8);
    }
}
