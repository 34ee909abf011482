/*
 * Draws a vertical list of adapter items centred on the current index, with two divider lines
 * framing the middle row, and turns vertical drags into one-row steps of that index. Touch
 * handling keeps a pixel offset for the drag. Each time the offset passes half a row, the index
 * moves and the offset shifts back by a whole row, and onDraw shifts every row by that offset.
 * Every index change goes through setCurrentItem, which clamps the index, notifies listeners and
 * redraws.
 */
package com.tortelix.douyue.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tortelix.douyue.view.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the current item in the middle between two lines, its neighbours above and below.
 * Dragging moves the current item one row at a time.
 */
public class WheelView extends View {

    /**
     * Rows the preferred height is sized for. onDraw paints one more row above and one below, so
     * rows sliding in during a drag are already drawn.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    private final List<WheelChangedListener> mChangingListeners = new ArrayList<WheelChangedListener>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row height in pixels, 40 scaled pixels. With scaledDensity 2 it is 80, which makes the
     * preferred height 400.
     */
    private final int mItemHeight;
    private float mLastY;
    /**
     * Drag distance not yet turned into an index step, kept within half a row either way. A
     * positive value means the rows are dragged down.
     */
    private float mOffset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().scaledDensity;
        mPaint.setTextSize(18 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(density);
        mItemHeight = (int) (40 * density);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        // With no items there is no valid index, so the call does nothing and the current index
        // keeps its value.
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        // Requests out of range are pinned to the ends: -1 becomes 0, and 12 with 10 items becomes
        // 9.
        index = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, index));
        // Listeners hear only real changes. Setting the same index again only redraws.
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (WheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    /** The wheel is drawn without animation, so this is setCurrentItem(index). */
    public void setCurrentItem(int index, boolean animated) {
        setCurrentItem(index);
    }

    public void addChangingListener(WheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is five rows when the parent lets the view choose, and otherwise whatever the
        // spec allows. The width simply follows the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        mPaint.setColor(0xFFDDDDDD);
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mPaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mPaint);
        if (mAdapter == null) {
            return;
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // With 5 visible rows, i runs from -3 to 3. Indexes outside the adapter are skipped, so
        // the first and last items leave blank rows beyond them.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= mAdapter.getItemsCount()) {
                continue;
            }
            mPaint.setColor(i == 0 ? 0xFF333333 : 0xFFAAAAAA);
            // Subtracting half of ascent plus descent moves the baseline so the glyphs are centred
            // on the row's centre line instead of sitting on it.
            float y = centerY + i * mItemHeight + mOffset - (fm.ascent + fm.descent) / 2;
            canvas.drawText(mAdapter.getItemText(index).toString(), getWidth() / 2f, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Stops a scrolling parent from taking over the gesture once it has started on the
                // wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
                // Example with 80-pixel rows: a drag of 50 down makes the offset 50, which is over
                // 40. The index moves back one and the offset becomes -30, so the text stays where
                // the finger put it.
                while (mOffset > mItemHeight / 2f && mCurrentItem > 0) {
                    mOffset -= mItemHeight;
                    setCurrentItem(mCurrentItem - 1);
                }
                while (mOffset < -mItemHeight / 2f && mCurrentItem < count - 1) {
                    mOffset += mItemHeight;
                    setCurrentItem(mCurrentItem + 1);
                }
                // At the first or last item the loops stop stepping, so this clamp keeps the rows
                // from being dragged more than half a row past the end.
                mOffset = Math.max(-mItemHeight / 2f, Math.min(mItemHeight / 2f, mOffset));
                break;
            default:
                // Up, cancel and any other action drop the leftover offset, so the rows snap back
                // onto the current index.
                mOffset = 0;
                break;
        }
        invalidate();
        return true;
    }
}
