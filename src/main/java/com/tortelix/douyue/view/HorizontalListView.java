/*
 * Builds one child per adapter item whenever the adapter is set or its data changes. It measures
 * each child at its natural width and lays them out in a row, shifted left by mOffset. Drags move
 * mOffset within 0 to mMaxOffset and ask for a new layout, and each layout recomputes mMaxOffset
 * from the children's total width. No views are recycled, so every item exists as a child at once.
 * Taps are matched to a child by its hit rectangle and reported through performItemClick.
 */
package com.tortelix.douyue.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views, side by side, scrolled sideways by dragging; a tap reports the item clicked.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the row is scrolled left; at 0, the first item sits at the left edge.
     */
    private int mOffset;
    /**
     * Largest allowed offset, set on each layout: the total child width minus the view's width,
     * never below 0.
     */
    private int mMaxOffset;
    private final GestureDetector mGesture;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset();
        }

        @Override
        public void onInvalidated() {
            reset();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what makes the detector report the scroll and tap
                // events that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is how far the finger moved left since the last event. With mMaxOffset 200
                // and mOffset 190, a 30 px drag stops at 200.
                mOffset = Math.max(0, Math.min(mMaxOffset, mOffset + (int) dx));
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                // A child's index equals its adapter position, because reset adds one child per
                // item in order.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        reset();
    }

    private void reset() {
        // Every change rebuilds all children with no convertView, so each item's view is made new.
        removeAllViewsInLayout();
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            // addViewInLayout avoids a layout request per child; a single requestLayout follows
            // the loop.
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // Children may be as tall as the given height but no taller, or any height when the height
        // is unspecified.
        int childHeightSpec = mode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An UNSPECIFIED width lets each child take its natural width, however wide the row
            // gets.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The height wraps the tallest child unless the parent sets it exactly.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                mode == MeasureSpec.EXACTLY ? size : height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = -mOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // After the loop, x is the total width minus mOffset, so adding mOffset back gives the
        // total. Children 500 px wide in a 300 px view give 200.
        mMaxOffset = Math.max(0, x + mOffset - (right - left));
        // When the data or the view size changes so that the old offset is past the end, the
        // offset is clamped and the row is laid out again.
        if (mOffset > mMaxOffset) {
            mOffset = mMaxOffset;
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // Events go to the children first and then to the detector, so drags work even over child
        // views that consume touches.
        return mGesture.onTouchEvent(ev) || handled;
    }
}
