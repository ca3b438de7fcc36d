/*
 * Process-wide in-memory cache for decoded bitmaps and raw GIF bytes, keyed by strings.
 * getInstance creates the single instance on first call and sizes both LRU caches from the app's
 * memory class; later calls ignore their context argument. Null keys are ignored on put and return
 * null on get.
 */
package com.cyrovio.ads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.cyrovio.ads.log.LogUtil;

public class ImageCache {
	private static ImageCache instance = null;
	private Context context = null;
	private LruCache<String, Bitmap> bitmapCache;//bitmap缓存
	private LruCache<String, byte[]> gifCache;//gif流缓存
	private ImageCache(Context context) {
		this.context = context;
	}
	public static ImageCache getInstance(Context context) {
		// Only the first call's context is kept, and initCaches must run before any get or put
		// touches the caches.
		if (instance == null) {
			instance = new ImageCache(context);
			instance.initCaches();
		}
		return instance;
	}
	/**
	 * 添加bitmap到内存缓存
	 * 
	 * @param key 欲添加的key
	 * @param bitmap 欲添加的Bitmap的bitmap引用
	 */
	private void writeBitmap(String key, Bitmap bitmap) {
		if (key != null) {
			LogUtil.log("添加bitmap到内存缓存");
			bitmapCache.put(key, bitmap);
		}
	}
	/**
	 * 从内存缓存中获取bitmap
	 * 
	 * @param key 图片的key
	 */
	private Bitmap readBitmap(String key) {
		if (key != null) {
			LogUtil.log("从内存缓存获取bitmap");
			return bitmapCache.get(key);
		}
		return null;
	}
	/**
	 * 从内存缓存中获取gif的数据
	 * 
	 * @param key 图片的key
	 */
	public byte[] getGif(String key) {
		if (key != null) {
			LogUtil.log("从内存缓存当中获取Gif的InputStream");
			return gifCache.get(key);
		}
		return null;
	}
	/**
	 * 创建缓存操作对象
	 */
	private void initCaches() {
		LogUtil.log("初始化内存缓存");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}
		//获取分配给每个应用程序的内存 默认单位为兆
		int cacheSize = am.getMemoryClass() * 1024 * 1024 / 8;//我们的缓存大小分配为整个系统分配给应用程序内存的1/8
		//创建bitmap缓存
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// A bitmap costs row bytes times height, which matches the byte-based limit.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		//创建gif缓存
		gifCache = new LruCache<String, byte[]>(cacheSize) {
			@Override
			protected int sizeOf(String key, byte[] gif) {
				// A GIF entry costs its array length in bytes.
				return gif.length;
			}
		};
	}
	/**
	 * 从内存缓存中获取bitmap
	 * @param key 图片的key
	 */
	public Bitmap getBitmap(String key) {
		return readBitmap(key);
	}
	/**
	 * 添加bitmap的数据到缓存中
	 * @param key 欲添加的key
	 * @param bitmap 欲添加的Bitmap的bitmap引用
	 */
	public void putBitmap(String key, Bitmap bitmap) {
		writeBitmap(key, bitmap);
	}
	/**
	 * 添加gif的数据到缓存
	 * @param key 图片的key
	 * @param gif 欲添加的gif数据
	 */
	public void putGif(String key, byte[] gif) {
		if (key != null) {
			LogUtil.log("添加Gif流到缓存中");
			gifCache.put(key, gif);
		}
	}
}
