package com.dravovex.KEF_Remote.GUI;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory image cache that ImageLoader uses: bitmaps by key, least recently used dropped
 * first once they pass an eighth of the heap.
 */
public class MemoryCache {
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}
}
