/*
 * Keeps images as files in one cache directory and trims that directory when it grows too large or
 * the device runs low on space. Each new instance resolves the directory and trims it once in its
 * initializer. Lookups map a url to a file name and refresh the file's modification time on a hit.
 * Because trimming deletes the oldest-modified files first, it acts as least-recently-used
 * eviction.
 */
package com.cn21.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.cyrovio.mailapp.AppStorage;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片的磁盘缓存管理
 */
public class DiskImageCache{
	/**
	 * 磁盘缓存路径
	 */
	private String cacheDir = "";

	/**
	 * 磁盘缓存大小为10M
	 */
	private final int MAX_CACHE_SIZE =  10 * 1024 * 1024;
	/**
	 * 可用空间少于10M时也进行清理
	 */
	private final int MIN_FREE_SPACE_MB = 10;
	/**
	 * 实际缓存大小超过最大缓存后，删除最老的40%的缓存文件
	 * */
	private final double REMOVE_RATE = 0.4;

	/**
	 * 初始化构造函数
	 */
	{
		// Passing null selects the default ImgCach subdirectory.
		cacheDir = getCacheDirPath(null);
		try {
			trimCache(cacheDir);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * 得到cache图片名称
	 */
	private String getCacheFileName(String url) {
		// Only the last path segment is used, so urls ending in the same segment share one file.
		// Example: a/b/pic.png becomes pic.png.cash.
		String[] strs = url.split("/");
		return strs[strs.length - 1] + ".cash";
	}
	/**
	 * 得到缓存目录位置
	 * 
	 * 
	 * 目录/pathName ;若pathName为""则为getBaseDir()/ImgCach
	 */
	private String getCacheDirPath(String pathName) {
		String curCacheDir = getBaseDir();
		curCacheDir += "/";
		if (TextUtils.isEmpty(pathName)) {
			curCacheDir += "ImgCach";
		} else {
			curCacheDir += pathName;
		}
		return curCacheDir;
	}
	/**
	 * 检测缓存是否超过10M或可用空间不足10M,若是的话删除最老的REMOVE_RATE(40%)缓存
	 */
	private boolean trimCache(String curCacheDir) throws Exception {
		File dir = new File(curCacheDir);
		File[] files = dir.listFiles();
		if (files == null) {
			return true;
		}
		if (curCacheDir != null && curCacheDir.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())
				&& !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
			
		// Summed in an int, counting only files whose names contain .cash.
		int size = 0;
		int len = files.length;
		for (int i = 0; i < len; i++) {
			String file = files[i].getName();
			if (file.contains(".cash")) {
				size = (int) (size + files[i].length());
			}
		}
		if (size > MAX_CACHE_SIZE || MIN_FREE_SPACE_MB > getAvailableSizeMb()) {
			// The delete count is based on all files, not only cache files. Example: 10 files give
			// (int)(0.4*10+1) = 5, and the oldest five are deleted if they are cache files.
			int removeFactor = (int) (REMOVE_RATE * files.length + 1);
			Arrays.sort(files, new LastModifiedComparator());
			for (int i = 0; i < removeFactor; i++) {
				if (files[i].getName().contains(".cash"))
					files[i].delete();
			}
		}

		// True only when more than 10 MB stays free after any trimming.
		return getAvailableSizeMb() > MIN_FREE_SPACE_MB;
	}
	
	/**
	 * 从缓存中得到图片
	 */
	public Bitmap getCachedBitmap(final String url) {

		String filename = getCacheFileName(url);

		String filepath = cacheDir + "/" + filename;
		File file = new File(filepath);
		if (file.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(filepath);
			if (bmp == null) {
				// An undecodable file is deleted, so the next lookup misses instead of failing to
				// decode again.
				file.delete();
			} else {
				updateLastModified(filepath);
				return bmp;
			}
		}
		return null;
	}
	/**
	 * 更新文件的最后修改时间
	 */
	public void updateLastModified(final String filepath) {
		new File(filepath).setLastModified(System.currentTimeMillis());
	}
	/**
	 * 获取当前App路径
	 */
	private String getBaseDir() {
		File extCacheDir = AppStorage.getCacheBaseDir().getAbsoluteFile();
		if (extCacheDir != null) {
			return extCacheDir.toString();
		}
		return "";
	}
	/**
	 * 获取可用缓存，以Mb为单位
	 */
	private int getAvailableSizeMb() {
		// 获取缓存大小
		try {
			StatFs stat = new StatFs(AppStorage.getStorageDir().getPath());
			// Free bytes are converted to whole megabytes; any failure reports 0, which makes
			// trimCache clean up.
			double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / 1048576.0;
			return (int) sdFreeMB;
		} catch (Exception e) {
			return 0;
		}

	}
	/**
	 * 根据数据最后更新的时间判断新旧程度
	 */
	private class LastModifiedComparator implements Comparator<File> {
		@Override
		public int compare(File obj1, File obj2) {
			// Ascending order, so the oldest file sorts first for deletion.
			if (obj1.lastModified() > obj2.lastModified()) {
				return 1;
			} else if (obj1.lastModified() == obj2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
