/*
 * Lets the user pick a region of a drawable at a fixed aspect ratio and renders that region to a
 * bitmap. setDrawable stores the drawable and ratio, and layoutImage, which also runs from
 * onSizeChanged, fits the drawable centred in the view and records its on-screen rect in
 * mImageRect. Every frame change, whether from layout, a one-finger drag or a pinch, goes through
 * setFrame, which clamps size and position to mImageRect. onDraw dims everything outside mFrame,
 * and getCropImage redraws the drawable through a canvas that maps mFrame to the output size.
 * getCropImage needs setDrawable and a laid-out view first, since it reads mImageRect and the
 * bounds set by layoutImage.
 */
package com.tortelix.douyue.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a drawable fitted to the view under a crop frame of a fixed aspect (cropW:cropH). The frame starts as large
 * as the image allows; a drag moves it and a pinch resizes it, always inside the image. getCropImage() returns the
 * image under the frame, at most cropW wide.
 */
public class CropImageView extends View {

    private Drawable mDrawable;
    private int mCropWidth, mCropHeight;
    /**
     * Where the fitted drawable sits in view coordinates; setFrame always keeps mFrame inside it.
     */
    private final RectF mImageRect = new RectF();
    private final RectF mFrame = new RectF();
    private final Paint mPaint = new Paint();
    /**
     * Last pointer position, used to turn each ACTION_MOVE into a delta.
     */
    private float mLastX, mLastY;
    private final ScaleGestureDetector mScaleDetector;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales the width around the current centre; setFrame keeps the ratio and clamps,
                // so pinching past the image stops at the largest frame that fits.
                setFrame(mFrame.centerX(), mFrame.centerY(), mFrame.width() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        mDrawable = drawable;
        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        layoutImage();
        invalidate();
    }

    /** The image under the frame, in the drawable's own pixels, scaled down to cropWidth wide if larger. */
    public Bitmap getCropImage() {
        // View pixels per drawable pixel, e.g. a 1000-wide drawable fitted into 500 view pixels
        // gives 0.5.
        float scale = mImageRect.width() / mDrawable.getIntrinsicWidth();
        // The frame's width in drawable pixels, capped at mCropWidth: a 300 px frame at scale 0.5
        // covers 600 drawable pixels, so with cropWidth 400 the bitmap is 400 wide. The floor of 1
        // keeps createBitmap from getting a zero size.
        int width = Math.max(1, Math.min(mCropWidth, Math.round(mFrame.width() / scale)));
        // The height follows the crop ratio, e.g. width 400 at 4:3 gives 300.
        int height = Math.max(1, Math.round(width * (float) mCropHeight / mCropWidth));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The later translate is applied to drawn points first, moving the frame's top-left to the
        // origin; the scale then stretches the frame's size to the bitmap's. The drawable draws at
        // the view bounds set in layoutImage.
        canvas.scale(width / mFrame.width(), height / mFrame.height());
        canvas.translate(-mFrame.left, -mFrame.top);
        mDrawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        // Needs both a drawable and a size, so whichever of setDrawable and onSizeChanged comes
        // second does the layout.
        if (mDrawable == null || getWidth() == 0) {
            return;
        }
        int dw = mDrawable.getIntrinsicWidth(), dh = mDrawable.getIntrinsicHeight();
        // Fit-centre uses the smaller ratio so the whole drawable shows, e.g. 1000x500 in a
        // 500x800 view gives 0.5, an image of 500x250 with top at (800 - 250) / 2 = 275.
        float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        float left = (getWidth() - dw * scale) / 2, top = (getHeight() - dh * scale) / 2;
        mImageRect.set(left, top, left + dw * scale, top + dh * scale);
        mDrawable.setBounds(Math.round(mImageRect.left), Math.round(mImageRect.top), Math.round(mImageRect.right), Math.round(mImageRect.bottom));
        // Starts the frame as wide as the image; setFrame shrinks it when the ratio needs more
        // height than the image has.
        setFrame(mImageRect.centerX(), mImageRect.centerY(), mImageRect.width());
    }

    /** Places the frame at a centre with a width, both limited so the frame stays inside the image. */
    private void setFrame(float centerX, float centerY, float width) {
        float ratio = (float) mCropHeight / mCropWidth;
        // The width stays between 48 dp and the largest width that fits both image dimensions at
        // the ratio; the outer min wins, so an image narrower than 48 dp still bounds the frame.
        // E.g. a 500x250 image at ratio 1 caps the width at 250.
        width = Math.min(Math.min(mImageRect.width(), mImageRect.height() / ratio), Math.max(getResources().getDisplayMetrics().density * 48, width));
        float height = width * ratio;
        // Shifts the frame back inside the image horizontally without changing its size; the top
        // is clamped the same way.
        float left = Math.max(mImageRect.left, Math.min(centerX - width / 2, mImageRect.right - width));
        float top = Math.max(mImageRect.top, Math.min(centerY - height / 2, mImageRect.bottom - height));
        mFrame.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can track pinches, while dragging needs
        // exactly one pointer so a pinch does not also move the frame.
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            setFrame(mFrame.centerX() + event.getX() - mLastX, mFrame.centerY() + event.getY() - mLastY, mFrame.width());
        }
        // after a finger of a pinch lifts, the drag goes on from the one that stays
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Recorded on every event, including ACTION_DOWN, so the next move's delta starts from
        // here.
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable == null) {
            return;
        }
        mDrawable.draw(canvas);
        canvas.save();
        // Clipping out the frame lets drawColor darken only the surroundings; restore drops the
        // clip before the border is drawn.
        canvas.clipRect(mFrame, Region.Op.DIFFERENCE);
        canvas.drawColor(0x99000000);
        canvas.restore();
        canvas.drawRect(mFrame, mPaint);
    }
}
