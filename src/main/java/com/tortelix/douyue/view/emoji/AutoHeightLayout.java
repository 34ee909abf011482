/*
 * Controls the height and visibility of one child view given by setAutoHeightLayoutView; every
 * method does nothing until that view is set.
 */
package com.tortelix.douyue.view.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tortelix.douyue.view.ResizeLayout;

/** A ResizeLayout holding a panel (the emoticons) that is shown, hidden and sized to the soft keyboard's height. */
public class AutoHeightLayout extends ResizeLayout {

    private View mAutoView;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoHeightLayoutView(View view) {
        mAutoView = view;
    }

    public void setAutoViewHeight(int height) {
        // Zero or negative heights are ignored, so the view keeps its current height;
        // requestLayout makes a new height take effect.
        if (mAutoView != null && height > 0) {
            mAutoView.getLayoutParams().height = height;
            mAutoView.requestLayout();
        }
    }

    public void showAutoView() {
        if (mAutoView != null) {
            mAutoView.setVisibility(VISIBLE);
        }
    }

    public void hideAutoView() {
        if (mAutoView != null) {
            mAutoView.setVisibility(GONE);
        }
    }
}
