/*
 * Maps each URL to its decoded bitmap in memory, evicting the least recently used entry when over
 * the byte budget.
 */
package com.evbenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

// 图片的内存缓存, 最多占可用内存的八分之一
public class ImageMemoryCache {

	private LruCache<String, Bitmap> cache;

	public ImageMemoryCache(Context context) {
		// Since sizeOf counts bytes, the budget is in bytes: a 256 MB heap limit gives 32 MB.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromCache(String url) {
		return cache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(url, bitmap);
		}
	}
}
