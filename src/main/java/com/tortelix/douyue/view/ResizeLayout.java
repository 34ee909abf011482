/*
 * Keeps the tallest height seen, and takes any shortfall of the current height below it as the
 * keyboard's height. The first size change, where oldh is 0, only records the height.
 */
package com.tortelix.douyue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells its listener when the soft keyboard opens, closes or changes height, judged from this layout's own
 * height against the tallest height it has had (the window resizes with adjustResize).
 */
public class ResizeLayout extends RelativeLayout {

    public interface OnResizeListener {
        void onKeyboardShown(int heightDiff);

        void onKeyboardHidden(int heightDiff);

        void onKeyboardHeightChanged(int heightDiff);
    }

    private OnResizeListener mListener;
    private int mMaxHeight;
    private boolean mKeyboardShown;

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaxHeight = Math.max(mMaxHeight, Math.max(h, oldh));
        int diff = mMaxHeight - h;
        // oldh of 0 means the first layout, which sets the baseline without a callback.
        if (mListener == null || oldh == 0) {
            return;
        }
        if (diff > 0 && !mKeyboardShown) {
            mKeyboardShown = true;
            mListener.onKeyboardShown(diff);
        } else if (diff > 0) {
            mListener.onKeyboardHeightChanged(diff);
        } else if (mKeyboardShown) {
            mKeyboardShown = false;
            // Hidden gets h - oldh, the growth in this step, because diff is 0 here: going from
            // 1000 back to 1800 gives 800.
            mListener.onKeyboardHidden(h - oldh);
        }
    }
}
