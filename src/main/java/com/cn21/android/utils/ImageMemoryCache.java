/*
 * Keeps decoded bitmaps in a two-level memory cache keyed by a string such as a URL. A
 * size-bounded LruCache holds strong references. Any entry it drops moves into a small
 * access-ordered map of SoftReferences, and get promotes a hit from that map back into the LRU.
 * Both caches are static, so every instance shares the pair built by the latest constructor call.
 */
package com.cn21.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片内存缓存。图片从LRU缓存中移除时，会自动将图片缓存到Soft缓存中。加大内存不被回收的可能性
 * 
 */
public class ImageMemoryCache {
	private static LruCache<String, Bitmap> lruCache;
	private static LinkedHashMap<String, SoftReference<Bitmap>> softCache;

	public ImageMemoryCache(Context context) {
		int maxMemory = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass reports megabytes, so a 64 MB app gets 64 * 1024 * 1024 / 8 = 8 MB of
		// bitmap bytes.
		int cacheSize = 1024 * 1024 * maxMemory / 8;
		lruCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// LruCache also calls entryRemoved for an explicit remove or a replacing put, so
				// those bitmaps land in the soft cache too.
				if (oldValue != null) {
					// 加入second cache ， soft cache.
					synchronized (softCache) {
						softCache.put(key, new SoftReference<Bitmap>(oldValue));
					}
				}
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				if (value != null) {
					// Measures entries in bytes, so the byte budget applies. For example, 400 row
					// bytes times 100 rows counts as 40000.
					return value.getRowBytes() * value.getHeight();
				} else {
					return 0;
				}
			}
		};

		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(15, 0.75f,
				true) {
			@Override
			protected boolean removeEldestEntry(
					Map.Entry<String, SoftReference<Bitmap>> eldest) {
				// The soft map is access-ordered and capped at 15 entries, so adding a 16th drops
				// the least recently used reference.
				int maxCache = 15;

				return size() > maxCache;
			};

		};
	}

	public boolean remove(String key) {
		boolean ret = false;
		synchronized (lruCache) {
			if (null != lruCache.remove(key)) {
				ret = true;
			}
		}
		// Must run after the LRU removal, because that removal's entryRemoved callback has just
		// copied the bitmap into the soft cache.
		synchronized (softCache) {
			if (null != softCache.remove(key)) {
				ret = true;
			}
		}

		return ret;
	}

	public Bitmap get(String url) {
		Bitmap bitmap;
		synchronized (lruCache) {
			bitmap = lruCache.get(url);
			if (bitmap != null) {
				// 如果找到的话，把元素移到LinkedHashMap的最前面，从而保证在LRU算法中是最后被删除
				lruCache.remove(url);
				lruCache.put(url, bitmap);
				return bitmap;
			}
		synchronized (softCache) {
			SoftReference<Bitmap> bitmapReference = softCache.get(url);
			if (bitmapReference != null) {
				bitmap = bitmapReference.get();
				if (bitmap != null) {
					// 将最近访问的元素放到最前面
					lruCache.put(url, bitmap);
					softCache.remove(url);
					return bitmap;
				} else {
					softCache.remove(url);// 如果软引用已经移除了，从map中删除
				}
			}
		}
		}
		return null;
	}

	public void put(String url, Bitmap bitmap) {
		if (bitmap != null) {
	    synchronized (lruCache) {
		    lruCache.put(url, bitmap);
	    }

    }
	}
}
