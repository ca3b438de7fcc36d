/*
 * Helpers for a named directory placed under external storage when it is mounted, or under the app
 * cache directory otherwise, plus recursive delete, recursive size and child lookup on File trees.
 */
package app.calendar.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtils {
	private static final String TAG = getClassName(DateUtils.class);

	public static String getClassName(Class<?> cls) {
		return cls.getName();
	}

	/** Logs that a class keeps files in the cache directories made here. */
	public static void register(Class<?> cls) {
		Log.i(TAG, getClassName(cls) + " uses the file cache.");
	}
	
	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A failed mkdirs is only logged, so the returned File may not exist on disk.
	 */
	public static File getOrCreateDir(Context context, String dirName) {
        String dir;
        if (isExternalStorageMounted()) {
            dir = Environment.getExternalStorageDirectory() + File.separator + dirName;
        } else {
            dir = context.getCacheDir().getPath() + File.separator + dirName;
        }

        File file = new File(dir);
        if (!file.exists()) {
            boolean rst = file.mkdirs();
            Log.i(TAG, dir + " has created. " + rst);
        }
        return file;
    }

	/**
	 * Deletes depth-first so each directory is empty before its own delete. Children are always
	 * removed, the given file only when deleteSelf is set, and a missing file is a no-op.
	 */
	public static void deleteFiles(File file, boolean deleteSelf) {
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFiles(f, true);
				}
			}
		}
		if (deleteSelf) {
			file.delete();
		}
	}

	/**
	 * Sums file lengths through all subdirectories; a missing file or a null directory listing
	 * counts as 0.
	 */
	public static long getFolderSize(File file) {
		if (!file.exists()) {
			return 0;
		}

		long size = 0;
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					size += getFolderSize(f);
				}
			}
		} else {
			size += file.length();
		}
		return size;
	}
	
	/**
	 * True when an entry of that name exists directly inside file.
	 */
	public static boolean hasChild(File file, String filename) {
		boolean has = false;
		File f = new File(file, filename);
		if (f.exists()) {
			has = true;
		}
		return has;
	}
}
