package com.minenia.picturebbs.android;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for the Volley ImageLoader. It holds up to 1/8 of the heap the VM may
 * use, counted in bitmap bytes, and drops the least recently used bitmaps first.
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private final LruCache<String, Bitmap> mCache;

	public LruImageCache() {
		int maxBytes = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * The cached bitmap for url, or null.
	 */
	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
