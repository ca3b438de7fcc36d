package com.cyrovio.mailapp;

import android.os.Environment;

import com.fsck.k9.K9;

import java.io.File;

/**
 * The app's folders on storage: one root (the app's folder on external storage, or its private
 * files folder when no external storage is mounted) with a sub-folder per kind of file. Each
 * getter creates its folder when missing.
 */
public final class AppStorage {
	private static final String APP_FOLDER = "mail189";
	private static File root;

	private AppStorage() {
	}

	/** Works out the root and creates the folders. Called when the application starts. */
	public static synchronized void init() {
		root = null;
		File r = getRootDir();
		dir(r, "cache");
		dir(r, "temp");
		dir(r, "avatar");
		dir(r, "attachment");
		dir(r, "download");
		dir(r, "image");
	}

	public static synchronized File getRootDir() {
		if (root == null) {
			File base = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				base = Environment.getExternalStorageDirectory();
			}
			if (base == null && K9.app != null) {
				base = K9.app.getFilesDir();
			}
			root = new File(base, APP_FOLDER);
		}
		if (!root.exists()) {
			root.mkdirs();
		}
		return root;
	}

	private static File dir(File parent, String name) {
		File f = new File(parent, name);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	public static File getAppDirectory() {
		return getRootDir();
	}

	/** The storage the app's files live on (for free-space checks and camera files). */
	public static File getStorageDir() {
		return getRootDir();
	}

	public static File getStorageDirectory() {
		return getStorageDir();
	}

	public static File getCacheDir() {
		return dir(getRootDir(), "cache");
	}

	public static File getCacheBaseDir() {
		return getCacheDir();
	}

	public static File getImageCacheDir() {
		return dir(getCacheDir(), "image");
	}

	public static File getTempDir() {
		return dir(getRootDir(), "temp");
	}

	public static File getTemporaryDirectory() {
		return getTempDir();
	}

	public static File getAvatarDir() {
		return dir(getRootDir(), "avatar");
	}

	public static File getAvatarDirectory() {
		return getAvatarDir();
	}

	/** Where attachments are kept while they are handled (compose, cloud, backup). */
	public static File getAttachmentDir() {
		return dir(getRootDir(), "attachment");
	}

	/** Where downloaded attachments are saved. */
	public static File getDownloadDir() {
		return dir(getRootDir(), "download");
	}

	public static File getDefaultAttachmentDirectory() {
		return getDownloadDir();
	}

	/** Pictures the app makes: hand drawings, photos, saved web images. */
	public static File getImageDir() {
		return dir(getRootDir(), "image");
	}

	public static File getPhotoDirectory() {
		return getImageDir();
	}

	public static File getUpgradeDir() {
		return dir(getRootDir(), "upgrade");
	}

	public static File getUpdateDir() {
		return getUpgradeDir();
	}

	public static File getStartFigureDir() {
		return dir(getRootDir(), "startfigure");
	}

	public static File getBottomIconDir() {
		return dir(dir(getRootDir(), "bottomicon"), "normal");
	}

	public static File getNormalIconDir() {
		return getBottomIconDir();
	}

	public static File getBottomSelectedIconDir() {
		return dir(dir(getRootDir(), "bottomicon"), "selected");
	}

	public static File getSelectedIconDir() {
		return getBottomSelectedIconDir();
	}
}
