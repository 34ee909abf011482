/*
 * Process-wide LRU cache of decoded bitmaps keyed by file path. It is sized in bytes, so one large
 * picture pushes out several small ones.
 */
package com.tortelix.douyue.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/** Decoded pictures by path, up to an eighth of the process's memory; the least recently used go first. */
public class BitmapCache {

	private static final BitmapCache instance = new BitmapCache();

	/**
	 * The limit is maxMemory/8 in bytes, so a 256 MB heap gives a cache of about 32 MB.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Each entry is counted as row bytes times height, which is the bitmap's pixel memory.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public static BitmapCache getInstance() {
		return instance;
	}

	public Bitmap getBitmap(String path) {
		return cache.get(path);
	}

	public void putBitmap(String path, Bitmap bitmap) {
		cache.put(path, bitmap);
	}
}
