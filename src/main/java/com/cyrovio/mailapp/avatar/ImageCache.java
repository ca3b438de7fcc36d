/*
 * Keeps image files in the app's image cache directory, naming each by the UTF-8 MD5 hex of a
 * caller's key, so one key always maps to one file. saveBitmap writes a JPEG to a temporary file
 * and renames it onto that name, while saveFile copies an existing file in and then deletes the
 * source. getFile and isCached look the name up, and getBitmap decodes the file and rounds its
 * corners. cleanCache and cleanTempCache delete expired plain files from the cache or temp
 * directory through one shared helper.
 */
package com.cyrovio.mailapp.avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.HashUtils;
import com.cyrovio.mailapp.AppStorage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;

public class ImageCache {
	private static ImageCache instance = null;

	private ImageCache() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same moment still get the same
	 * instance; the class keeps no other state.
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Returns 1 if a file for the hashed key exists and 0 otherwise, including when the directory
	 * is missing; unlike getFile it never creates the directory.
	 */
	public int isCached(String fileName) {
		File path = AppStorage.getImageCacheDir();
		if (!path.exists()) {
			return 0;
		} else {
			File file = new File(path.getPath(),
					HashUtils.md5Hex(fileName, "UTF-8"));
			if (file.exists()) {
				return 1;
			}
		}

		return 0;
	}

	public Bitmap getBitmap(String fileName) {
		File file = getFile(fileName);
		if (file != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.get(Calendar.YEAR);
			calendar.get(Calendar.MONTH);
			calendar.get(Calendar.DAY_OF_YEAR);
			calendar.setTimeInMillis(file.lastModified());
			
			calendar.get(Calendar.YEAR);
			calendar.get(Calendar.MONTH);
			calendar.get(Calendar.DAY_OF_YEAR);

			// A zero-length cache file gives null without an attempt to decode it. A file that
			// decodes to null also gives null, and any other bitmap goes through
			// AvatarUtils.toRoundedBitmap with radius 10.
			if (file.length() == 0) {
				return null;
			}
			Bitmap originBitmap = BitmapFactory.decodeFile(file.getPath());
			Bitmap bitmap = null;
			if (originBitmap != null) {
				bitmap = AvatarUtils.toRoundedBitmap(originBitmap, 10.0F);
			} else {
				bitmap = originBitmap;
			}
			return bitmap;
		}

		return null;
	}
	
	/**
	 * Creates the cache directory as a side effect, then returns the hashed file only if it
	 * exists, else null.
	 */
	public File getFile(String fileName) {
		File path = AppStorage.getImageCacheDir();
		if (!path.exists()) {
			path.mkdirs();
		}
		
		File file = new File(path.getPath(), HashUtils.md5Hex(fileName, "UTF-8"));
		if (file.exists()) {
			return file;
		}
		
		return null;
	}
	
	/**
	 * A null source is ignored. The source is deleted only after it has been read to the end.
	 * createNewFile can throw IOException to the caller, while failures during the copy are
	 * printed and swallowed.
	 */
	public void saveFile(String fileName, File file) throws IOException {
		if(file != null) {
			File path = AppStorage.getImageCacheDir();
			if(!path.exists()) {
				path.mkdirs();
			}
			String pathString = path.getAbsolutePath();
			File pictureFile = new File(pathString, HashUtils.md5Hex(fileName, "UTF-8"));
			if (!pictureFile.exists()) {
				pictureFile.createNewFile();
			}
			
			FileInputStream fileInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				fileInputStream = new FileInputStream(file);
				fileOutputStream = new FileOutputStream(pictureFile);
				byte[] buffer = new byte[8*1024];
				int len = 0;
				while ((len = fileInputStream.read(buffer)) != -1){  
					fileOutputStream.write(buffer, 0, len);
				}   
				
				// The input is closed before delete so the source file is no longer held open; the
				// close in finally then repeats quietly.
				fileInputStream.close();
				file.delete();
			} catch (Exception e) {
				// On failure the partly written copy is removed and the source is kept.
				if (pictureFile.exists()) {
					pictureFile.delete();
				}
				e.printStackTrace();
			}finally{
				IOUtils.closeQuietly(fileInputStream);
				IOUtils.closeQuietly(fileOutputStream);
			}
			
		}
	}
	
	public int cleanCache() {
		File file = AppStorage.getImageCacheDir();
		return deleteExpiredFiles(file);
	}

	public boolean saveBitmap(String fileName, Bitmap bitmap) {
		File path = AppStorage.getImageCacheDir();
		boolean result = false;
		boolean transferResult = false;
		if (!path.exists()) {
			path.mkdirs();
		}
		String pathString = path.getAbsolutePath();
		// The temporary file, named by the current time in milliseconds with a .temporary suffix,
		// sits in the same directory as the target, so the rename stays within one directory.
		String tempFileName = System.currentTimeMillis() + ".temporary";
		File tempFile = new File(pathString, tempFileName);
		FileOutputStream pictureFos = null;

		try {
			pictureFos = new FileOutputStream(tempFile);
			result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, pictureFos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Flushed and closed before the rename so the JPEG is complete on disk when it
				// takes the final name.
				if (pictureFos != null) {
					pictureFos.flush();
					pictureFos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The method returns true only when both compress and rename succeed; a failed compress
		// deletes the temporary file.
		if (result) {
			transferResult = tempFile.renameTo(new File(pathString, HashUtils
					.md5Hex(fileName, "UTF-8")));
		} else {
			File temporaryFile = new File(pathString, tempFileName);
			if (temporaryFile.exists()) {
				temporaryFile.delete();
			}
		}

		return transferResult;
	}

	/**
	 * Counts only plain files that delete() actually removed. A missing directory or a null
	 * listing gives 0, and a SecurityException on one file skips just that file.
	 */
	private int deleteExpiredFiles(File path) {
		if (!path.exists()) {
			return 0;
		}

		File[] files = path.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});

		if (files != null) {
			long currentTime = System.currentTimeMillis();
			int count = 0;
			for (File file : files) {
				try {
					// For example, a file modified at T is kept at T + 86,399,999 ms and deleted
					// from T + 86,400,000 ms on, since the one-day test uses >=.
					long lastModified = file.lastModified();
					// Files dated in the future or older than one day count as expired
					if (currentTime < lastModified || currentTime >= lastModified + 24 * 60 * 60 * 1000) {
						boolean deleted = file.delete();
						if(deleted){
							count ++;
						}
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			return count;
		}
		return 0;
	}

	public int cleanTempCache() {
		File file = AppStorage.getTempDir();
		return deleteExpiredFiles(file);
	}

}
