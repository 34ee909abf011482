/*
 * Recomputes the visibility of both shades after every scroll and every layout, from the scroll
 * offset and the tab row's width. setParam must be called first: until then mTabLayout is null and
 * updates do nothing.
 */
package com.tortelix.douyue.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A sideways strip of tabs that shows its left and right edge shades only where more tabs lie beyond that edge.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

    private LinearLayout mTabLayout;
    private ImageView mLeftShade;
    private ImageView mRightShade;

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParam(Activity activity, int screenWidth, LinearLayout tabLayout, ImageView leftShade,
                         ImageView rightShade, View column) {
        mTabLayout = tabLayout;
        mLeftShade = leftShade;
        mRightShade = rightShade;
        updateShades();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShades();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateShades();
    }

    private void updateShades() {
        // Layout can run before setParam, and then there is nothing to update yet.
        if (mTabLayout == null) {
            return;
        }
        // The left shade shows as soon as the strip has scrolled at all.
        mLeftShade.setVisibility(getScrollX() > 0 ? View.VISIBLE : View.GONE);
        // With a 300 px view over a 500 px row, the right shade shows until the scroll reaches
        // 200.
        mRightShade.setVisibility(getScrollX() + getWidth() < mTabLayout.getWidth() ? View.VISIBLE : View.GONE);
    }
}
