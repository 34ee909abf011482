/*
 * Displays a drawable through three matrices: mBaseMatrix fits it centred in the view, mSuppMatrix
 * holds the user's zoom and pan on top, and mDrawMatrix is their product given to setImageMatrix.
 * Gestures only change mSuppMatrix, and every change then goes through getDisplayRect, which
 * rebuilds the base matrix from the current sizes, shifts mSuppMatrix so the image stays in bounds
 * and applies the result. Touches go to the scale detector first and reach the gesture detector
 * only while no pinch is in progress.
 */
package com.tortelix.douyue.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.tortelix.douyue.view.photoview.listener.OnPhotoTapListener;

/**
 * An ImageView shown fitted to its centre that zooms by pinch and double tap (min, mid, max scale) and pans when
 * zoomed. A single confirmed tap goes to the OnPhotoTapListener. The zoom is kept when the image is replaced.
 */
public class PhotoView extends ImageView {

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();
    /**
     * Scratch array for reading mSuppMatrix.
     */
    private final float[] mValues = new float[9];
    /**
     * Double tap steps min to mid to max and back to min; a pinch is clamped to min through max.
     */
    private float mMinScale = 1f, mMidScale = 1.75f, mMaxScale = 3f;
    private OnPhotoTapListener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect in the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and taps for
                // this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) {
                    mListener.onExit();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // E.g. a double tap at scale 1 goes to 1.75, at 1.75 to 3 and at 3 back to 1,
                // zooming around the tap point.
                setScale(scale < mMidScale ? mMidScale : scale < mMaxScale ? mMaxScale : mMinScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The left edge before the move, to see afterwards whether getDisplayRect pushed
                // the image back.
                float left = getDisplayRect().left;
                mSuppMatrix.postTranslate(-dx, -dy);
                // at a horizontal edge the pager may take the drag
                if (getDisplayRect().left == left && Math.abs(dx) > Math.abs(dy) && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target is clamped before use, so pinching stops at min and max.
                float scale = Math.max(mMinScale, Math.min(mMaxScale, getScale() * detector.getScaleFactor()));
                setScale(scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnSingleTapConfirmed(OnPhotoTapListener listener) {
        mListener = listener;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMidScale(float midScale) {
        mMidScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /** The zoom over the fitted image. */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // mSuppMatrix only gets uniform scaling about points and translation, so its x scale is
        // the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    public void setScale(float scale, float focalX, float focalY) {
        // Turns the absolute target into a relative factor, e.g. going from 1.75 to 3 scales the
        // matrix by about 1.71 around the focal point.
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, focalX, focalY);
        // Called to clamp and apply the new matrix; the returned rect is not needed here.
        getDisplayRect();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A call made from the superclass constructor runs before this class's field initializers,
        // while mSuppMatrix is still null. mSuppMatrix is not reset here, so the zoom carries over
        // to the new image.
        if (mSuppMatrix != null) {
            getDisplayRect();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getDisplayRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the parent from taking the gesture from the start; onScroll hands it back at an
        // edge.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        // While pinching, the gesture detector is skipped so the fingers do not also scroll or
        // tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Keeps the image inside the view (centred where it is smaller), applies the matrix and returns the image rect. */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        // Without a drawable or a size there is nothing to fit, and the rect is returned
        // unchanged.
        if (d == null || w == 0) {
            return mRect;
        }
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Rebuilt on every call so a new drawable or view size refits the image; mRect is copied
        // because it is mapped in place below.
        mBaseMatrix.setRectToRect(new RectF(mRect), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDrawMatrix.mapRect(mRect);
        // The correction goes into mSuppMatrix itself, so the clamped position carries into later
        // gestures.
        mSuppMatrix.postTranslate(offset(mRect.left, mRect.right, w), offset(mRect.top, mRect.bottom, h));
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
        // Mapped again with the corrected matrix to return where the image now sits.
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        return mRect;
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // Smaller than the view: centre it, e.g. an image from 100 to 300 in a 600 view gets
            // (600 - 300 - 100) / 2 = 100 and moves to 200 to 400.
            return (size - end - start) / 2;
        }
        // Larger than the view: close a gap at either side, e.g. a start of 20 gives -20; when
        // both edges overhang nothing moves.
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
