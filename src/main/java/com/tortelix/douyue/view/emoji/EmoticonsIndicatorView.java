package com.tortelix.douyue.view.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Dots for the pages of the emoticon set shown, the current one darker. */
public class EmoticonsIndicatorView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private int mCount, mSelected;

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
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
        selectIndicator(to);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = mRadius * 4;
        float x = (getWidth() - (mCount - 1) * gap) / 2;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mSelected ? 0xFF888888 : 0xFFD8D8D8);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
