/*
 * Holds bitmaps in an LruCache whose limit counts bytes: sizeOf charges each entry rowBytes ×
 * height. The size from ImageCacheParams, or 5 MB when no params are given or the size is not
 * positive, bounds pixel memory, and the least recently used entries are evicted once it is
 * passed.
 */
package com.galrebex.image_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the bitmaps ImageWorker loads, keyed by the string of their data (the url).
 */
public class ImageCache {

	// 默认内存缓存 5MB
	private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;

	private LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		if (cacheParams == null) {
			cacheParams = new ImageCacheParams("default");
		}
		// A memCacheSize of 0 or less falls back to 5 MB, that is 5,242,880 bytes.
		int size = cacheParams.memCacheSize > 0 ? cacheParams.memCacheSize : DEFAULT_MEM_CACHE_SIZE;
		mMemoryCache = new LruCache<String, Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 100×100 ARGB_8888 bitmap has 400 row bytes and costs 40,000 of
				// the budget.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		// An existing entry is kept, so a second add for the same key does not replace its bitmap.
		if (mMemoryCache.get(data) == null) {
			mMemoryCache.put(data, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		if (data == null) {
			return null;
		}
		return mMemoryCache.get(data);
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		public String uniqueName;
		public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}
}
