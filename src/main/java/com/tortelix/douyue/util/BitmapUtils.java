/*
 * Decodes image files at reduced size and saves bitmaps as JPEG. loadBitmapScaled reads only the
 * bounds first, picks a power-of-two sample size and then decodes. The screen-sized and
 * width-limited loaders build on it.
 */
package com.tortelix.douyue.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.tortelix.douyue.application.AppConfig;

import java.io.File;
import java.io.FileOutputStream;

/** Pictures decoded from files no larger than needed; null (never an exception) for a missing file or no picture. */
public class BitmapUtils {

	/** Sampled down by powers of two while both sides stay at least width x height. */
	public static Bitmap loadBitmapScaled(String path, int width, int height) {
		if (path == null || !new File(path).isFile()) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubling stops before either side would fall below its target. For example, 4000x3000
		// with a 1000x1000 target: sample 2 gives 2000x1500, sample 4 would give 1000x750, so 2 is
		// used.
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		// For a file that is not an image the bounds stay unset, the loop never runs and this
		// decode returns null.
		return BitmapFactory.decodeFile(path, options);
	}

	/** Sampled down to about the screen's size. */
	public static Bitmap decodeSampledBitmap(String path) {
		DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
		return loadBitmapScaled(path, screen.widthPixels, screen.heightPixels);
	}

	/** At most width pixels wide, the proportions kept. */
	public static Bitmap loadBitmapByWidth(String path, int width) {
		// A target height of 1 makes the sampling depend on the width alone.
		Bitmap bitmap = loadBitmapScaled(path, width, 1);
		if (bitmap == null || bitmap.getWidth() <= width) return bitmap;
		// For example, a 1500x1000 file with width 600 decodes at sample 2 as 750x500, then scales
		// to 600x400. Math.max keeps at least one row for very wide pictures.
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
	}

	/** Saves a JPEG under AppConfig.IMAGE_PATH and returns its path, or null when that fails. */
	public static String saveBitmap(Bitmap bitmap, String fileName) {
		File file = new File(AppConfig.IMAGE_PATH, fileName);
		// The mkdirs result is not checked, so a folder that cannot be made shows up as an
		// exception when the stream opens.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Written at quality 100; the path is returned only when compress reports success.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? file.getPath() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Closed in finally on every path, including after a failed compress.
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
