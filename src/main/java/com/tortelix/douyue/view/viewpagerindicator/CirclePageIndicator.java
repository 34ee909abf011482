/*
 * Follows a ViewPager as its page-change listener, keeping mCurrentItem in step and reading the
 * page count from the adapter at each draw. drawDots does the drawing and is protected so
 * subclasses with their own count and selection, such as EmoticonsIndicatorView, can reuse it.
 */
package com.tortelix.douyue.view.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** One dot per page of a ViewPager, the current one filled white. */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius of 3 dp.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentItem;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        // Unhooks from a previous pager so it no longer drives this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        mCurrentItem = viewPager.getCurrentItem();
        invalidate();
    }

    public void setCurrentItem(int item) {
        // Requires setViewPager first, since mViewPager is used without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentItem = item;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One dot's diameter plus vertical padding and one pixel, e.g. a 6 px radius gives 12 +
        // padding + 1.
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter, no dots are drawn.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        drawDots(canvas, count, mCurrentItem, Color.WHITE, 0x80FFFFFF);
    }

    /** count dots in a centred row, the selected one in its own colour. */
    protected void drawDots(Canvas canvas, int count, int selected, int selectedColor, int color) {
        float gap = mRadius * 4;
        // Centres the row: dots are four radii apart, so with radius 6 and 5 dots the centres span
        // 96 px, starting at (width - 96) / 2.
        float x = (getWidth() - (count - 1) * gap) / 2;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == selected ? selectedColor : color);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, mRadius, mPaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentItem = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
