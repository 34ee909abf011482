/*
 * Robolectric tests of the crop view and the zoomable photo view, each laid out at an exact size
 * by layout before use. The crop test paints a two-colour bitmap and checks the size and pixels
 * that getCropImage returns for two requested sizes. The photo test feeds raw touches through
 * touch, idles the main looper, then checks how many single taps reached the listener and what
 * scale a double tap left.
 */
package com.tortelix.douyue.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tortelix.douyue.view.cropper.CropImageView;
import com.tortelix.douyue.view.photoview.PhotoView;
import com.tortelix.douyue.view.photoview.listener.OnPhotoTapListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Native graphics mode makes Canvas really paint into the bitmap, and the pixel assertions in the
 * crop test depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Exact specs force the measured size to width by height whatever the view asks for; layout
     * then sets the bounds at the origin, since a view that is only measured still reports zero
     * width and height.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void cropTakesTheLargestFrameOfTheAspectUnderWhichTheImageLies() {
        // 400x300 image, red above y=150 and blue below, shown 1:1
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        // The clip limits the second fill to rows 150 to 299, so the top half stays red.
        canvas.clipRect(0, 150, 400, 300);
        canvas.drawColor(Color.BLUE);
        CropImageView crop = new CropImageView(context, null);
        layout(crop, 400, 300);

        // A 2:1 request: the largest 2:1 frame inside 400x300 is 400x200, and the result has that
        // size rather than 1200x600; rows 10 and 190 of it read red and blue, so it spans the
        // colour boundary.
        crop.setDrawable(new BitmapDrawable(image), 1200, 600);
        Bitmap wide = crop.getCropImage();
        assertEquals(400, wide.getWidth());
        assertEquals(200, wide.getHeight());
        assertEquals(Color.RED, wide.getPixel(200, 10));
        assertEquals(Color.BLUE, wide.getPixel(200, 190));

        // A square request comes back at the asked 100x100, smaller than the 300x300 square that
        // fits in the image.
        crop.setDrawable(new BitmapDrawable(image), 100, 100);
        Bitmap square = crop.getCropImage();
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
    }

    @Test
    public void photoSingleTapReachesTheListenerAndDoubleTapZooms() {
        PhotoView photo = new PhotoView(context, null);
        photo.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        layout(photo, 200, 200);
        final int[] taps = {0};
        photo.setOnSingleTapConfirmed(new OnPhotoTapListener() {
            @Override
            public void onExit() {
                taps[0]++;
            }
        });

        // Down and up 50 ms apart at one point make a tap; idling a second lets delayed
        // main-looper messages run, so a tap that is confirmed only after a wait is counted before
        // the check.
        long t = SystemClock.uptimeMillis();
        touch(photo, t, t, MotionEvent.ACTION_DOWN);
        touch(photo, t, t + 50, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, taps[0]);
        assertEquals(1f, photo.getScale(), 0.01f);

        // The second down comes 150 ms after the first, so the pair is a double tap: the count
        // stays at 1 and the scale goes from 1 to 1.75.
        t = SystemClock.uptimeMillis();
        touch(photo, t, t, MotionEvent.ACTION_DOWN);
        touch(photo, t, t + 50, MotionEvent.ACTION_UP);
        touch(photo, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(photo, t + 150, t + 200, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, taps[0]);
        assertEquals(1.75f, photo.getScale(), 0.01f);
    }

    /**
     * Calls onTouchEvent directly at (100,100), the centre of the 200x200 view, so dispatch and
     * any touch listener on the view are skipped.
     */
    private static void touch(View view, long downTime, long time, int action) {
        view.onTouchEvent(MotionEvent.obtain(downTime, time, action, 100, 100, 0));
    }
}
