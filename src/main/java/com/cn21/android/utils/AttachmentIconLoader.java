/*
 * Loads attachment icons on a caller-supplied executor and keeps decoded bitmaps in a bounded
 * in-memory cache keyed by the configured prefix plus the id. Each of the three load methods first
 * asks getCache for a live bitmap. On a miss it decodes through a different CommonUtils routine,
 * stores the result with putCache and reports it through the listener proxy. A null decode is
 * turned into an IOException and reported to onError. configure must run before any load because
 * the executor starts out null, and every callback arrives on the executor's thread.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class AttachmentIconLoader {
	private String keyPrefix;		// 标识此loader的应用prefix
	/**
	 * Always non-null, so loads can report without checks; setListener only swaps the delegate,
	 * and while the delegate is null, results are dropped.
	 */
	private ListenerProxy listenerProxy = new ListenerProxy();		// 监听器
	private Executor executor = null; 
	/**
	 * Keyed by keyPrefix + id, so loaders with different prefixes keep equal ids apart; every
	 * access synchronizes on the map itself.
	 */
	private HashMap<String, CacheEntry> memoryCache = new HashMap<String, CacheEntry>();
	/**
	 * Also gates storage: evictIfFull returns false at 0, so putCache stores nothing until a
	 * positive size is set.
	 */
	private int maxCacheSize = 0; //最大cache数，为0时不进行自动管理
	
	// 监听器定义
	public interface LoadListener {
		public void onLoaded(long id, Bitmap bitmap);
		public void onError(long id, Throwable e);
	}

	public void setListener(LoadListener mListener) {
		listenerProxy.setDelegate(mListener);
	}
	
	/**
	 * 下载器设置。
	 */
	public synchronized void configure(String keyPrefix, Executor executor) {
		this.keyPrefix = keyPrefix;
		this.executor = executor;
	}

	/**
	 * 异步加载指定的附件图标。
	 * 
	 * @param id
	 * @param width
	 * @param height
	 */
	public void loadIcon(Context context, final long id, int width, int height) {

		// 异步加载
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = null;
				
				// A hit skips decoding; getCache has already dropped entries whose bitmap was
				// cleared or recycled.
				CachedBitmap cachedBitmap = getCache(keyPrefix + id);
				if (cachedBitmap != null) {
					bitmap = cachedBitmap.bitmap;
				}
				
				try {
					if (bitmap == null) {
						bitmap = CommonUtils.decodeAttachmentBitmap(context, keyPrefix, id, width, height);
						if (bitmap == null) {
							// Turning a null decode into an exception sends it down the same
							// onError path as exceptions thrown by the decoder.
							throw new IOException("Load Attachment icon fail!");
						}
						// 缓存
						putCache(keyPrefix + id, bitmap);
					}
					
					// 成功
					listenerProxy.onLoaded(id, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					listenerProxy.onError(id, e);
				}
			}
		});
	}

	public void loadIconFromFile(Context context, final long id, final File iconFile, int width, int height) {

		executor.execute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;

				CachedBitmap cachedBitmap = getCache(keyPrefix + id);
				if (cachedBitmap != null) {
					bitmap = cachedBitmap.bitmap;
				}

				try {
					if (bitmap == null) {
						// Same flow as loadIcon, but decodes the given file; the cache key ignores
						// the file, so an id that is already cached returns its earlier bitmap.
						bitmap = CommonUtils.decodeFileBitmap(context, iconFile, width, height);
						if (bitmap == null) {
							throw new IOException("Load Attachment icon fail!");
						}
						// 缓存
						putCache(keyPrefix + id, bitmap);
					}

					// 成功
					listenerProxy.onLoaded(id, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					listenerProxy.onError(id, e);
				}
			}
		});
	}
	
	/**
	 * 异步加载指定的附件图标。
	 * 
	 * @param id
	 * @param width
	 * @param height
	 */
	public void loadIconFromUri(Context context, final long id, int width, int height, final Uri uri) {

		// 异步加载
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bitmap = null;
				
				CachedBitmap cachedBitmap = getCache(keyPrefix + id);
				if (cachedBitmap != null) {
					bitmap = cachedBitmap.bitmap;
				}
				
				try {
					if (bitmap == null) {
						// The uri is passed to CommonUtils as an extra argument; the cache key
						// still uses only the id.
						bitmap = CommonUtils.decodeAttachmentBitmapWithFallback(context, keyPrefix, id, width, height, uri);
						if (bitmap == null) {
							throw new IOException("Load Attachment icon fail!");
						}
						// 缓存
						putCache(keyPrefix + id, bitmap);
					}
					
					// 成功
					listenerProxy.onLoaded(id, bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					listenerProxy.onError(id, e);
				}
			}
		});
	}
	
	/**
	 * 设定最大容纳数目
	 * 
	 * @param maxCacheSize
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}
	
	/**
	 * 设定cache bitmap
	 * 
	 * @param key
	 * @param bitmap
	 */
	private void putCache(String key, Bitmap bitmap) {
		synchronized (memoryCache) {
			// When no room can be made, the bitmap is still delivered to the listener but is not
			// cached.
			if (!evictIfFull()) return;
			CacheEntry cacheEntry = new CacheEntry();
			// A soft reference lets the runtime reclaim the bitmap under memory pressure; getCache
			// and evictIfFull then discard the emptied entry.
			cacheEntry.bitmapRef = new SoftReference<Bitmap>(bitmap);
			cacheEntry.lastAccessTime = System.currentTimeMillis();
			memoryCache.put(key, cacheEntry);
		}
	}
	
	/**
	 * 检测cache是否已达到最大，若达到最大回收掉一个最近最少使用且软引用已经空的cache
	 */
	private boolean evictIfFull() {
		if (maxCacheSize == 0) return false;		// 为0时不进行自动管理
		if (memoryCache.size() < maxCacheSize) {
			// cache没满，允许继续设定
			return true;
		}
		
		String evictKey = null;
		// Starting one past now makes the first live entry the initial oldest candidate. Example:
		// with max 2 and live entries a at 100 ms and b at 50 ms, b is removed.
		long firstLastAccessTime = System.currentTimeMillis() + 1;
		for (Map.Entry<String, CacheEntry> e : memoryCache.entrySet()) {
			CacheEntry entry = e.getValue();
			
			// 如果bitmap的软引用为空，直接回收
			if (entry.bitmapRef != null && entry.bitmapRef.get() == null) {
				evictKey = e.getKey();
				break;
			}
			
			// 记录最近最少使用的entry
			if (entry.lastAccessTime < firstLastAccessTime) {
				firstLastAccessTime = entry.lastAccessTime;
				evictKey = e.getKey();
			}
		}
		
		if (evictKey != null) {
			// cache满，但找到可回收的entry
			memoryCache.remove(evictKey);
			return true;
		} else {
			// cache满，无法插入新cache
			return false;
		}
	}


	public static class CacheEntry {
		public SoftReference<Bitmap> bitmapRef; 
		public long lastAccessTime;				
	}
	
	
	/**
	 * 从cache中取bitmap
	 * 
	 * @param key
	 */
	public CachedBitmap getCache(String key) {
		CacheEntry cacheEntry; 
		synchronized (memoryCache) {
			cacheEntry = memoryCache.get(key);
			if (cacheEntry == null) {
				return null;
			}
			
			// 更新最后访问时间
			cacheEntry.lastAccessTime = System.currentTimeMillis();
			
			// 验证cache
			if (cacheEntry.bitmapRef == null)
				return null;
			
			Bitmap bitmap = cacheEntry.bitmapRef.get();
			if (bitmap == null) {
				memoryCache.remove(key);
				return null;
			} else if (bitmap.isRecycled()) {
				memoryCache.remove(key);
				return null;
			} else {
				return new CachedBitmap(bitmap);
			}
		}
	}
	
	public static class CachedBitmap {
		public Bitmap bitmap;		
		
		public CachedBitmap(Bitmap bitmap) {
			super();
			this.bitmap = bitmap;
		}
	}
	
	private class ListenerProxy implements LoadListener {
		LoadListener listener = null;

		/**
		 * Synchronized together with both callbacks, so a delegate swap never interleaves with a
		 * delivery in progress.
		 */
		public synchronized void setDelegate(LoadListener mListener) {
			this.listener = mListener;
		}

		@Override
		public synchronized void onLoaded(long id, Bitmap bitmap) {
			if (listener != null) {
				listener.onLoaded(id, bitmap);
			}
		}

		@Override
		public synchronized void onError(long id, Throwable e) {
			if (listener != null) {
				listener.onError(id, e);
			}
		}
	}

}
