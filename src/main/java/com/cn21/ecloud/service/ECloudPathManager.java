/*
 * Keeps one process-wide set of local storage directories. setAppPath fixes the root and collect
 * directories, and each other getter builds a subdirectory of the root on its first call and
 * caches it. Because those subdirectories are cached, setAppPath has to run before any getter is
 * used. A later call changes the root and collect paths but not subdirectories already computed.
 */
package com.cn21.ecloud.service;

import android.text.TextUtils;

public class ECloudPathManager {
	/**
	 * Created eagerly when the class loads, so get never returns null.
	 */
	private static ECloudPathManager pathManager = new ECloudPathManager();

	private String ContactsCache_path;
	private String collectPath;
	private String finishedPath;
	private String imageCache_path;
	private String musicCache_path;
	private String rootPath;
	private String transfer_tmp_dir;
	private String unfinishedPath;
	private String upload_finish_Path;
	private String upload_unfinish_Path;

	public static ECloudPathManager get() {
		return pathManager;
	}

	public String getCollectedPath() {
		return collectPath;
	}

	public String getContactsCachePath() {
		// Computed only while the cached value is empty. For example, a root of
		// "/sdcard/com/cn21/ecloud/" gives "/sdcard/com/cn21/ecloud/file/contacts/", and that
		// value is reused from then on.
		if (TextUtils.isEmpty(ContactsCache_path))
			ContactsCache_path = rootPath + "file/contacts/";
		return ContactsCache_path;
	}

	public String getFinishedPath() {
		if (TextUtils.isEmpty(finishedPath))
			finishedPath = rootPath + "file/download/finished/";
		return finishedPath;
	}

	public String getImgCachePath() {
		if (TextUtils.isEmpty(imageCache_path))
			imageCache_path = rootPath + "file/cache/images/"; // 图片缓存文件
		return imageCache_path;
	}

	public String getMusicCachePath() {
		if (TextUtils.isEmpty(musicCache_path))
			musicCache_path = rootPath + "file/cache/music/";
		return musicCache_path;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getTransferTmpdir() {
		if (TextUtils.isEmpty(transfer_tmp_dir))
			transfer_tmp_dir = rootPath + "txtemp/";
		return transfer_tmp_dir;
	}

	public String getUnfinishedPath() {
		if (TextUtils.isEmpty(unfinishedPath))
			unfinishedPath = rootPath + "file/download/unfinished/";
		return unfinishedPath;
	}

	public String getUplaodFinishedPath() {
		if (TextUtils.isEmpty(upload_finish_Path))
			upload_finish_Path = rootPath + "file/upload/finished/";
		return upload_finish_Path;
	}

	public String getUplaodUnfinishedPath() {
		if (TextUtils.isEmpty(upload_unfinish_Path))
			upload_unfinish_Path = rootPath + "file/upload/unfinished/";
		return upload_unfinish_Path;
	}

	/**
	 * Both paths are set together. For example, "/sdcard" gives the root
	 * "/sdcard/com/cn21/ecloud/" and the collect path "/sdcard/ecloud/". A null or empty argument
	 * selects the fixed internal-storage paths instead.
	 */
	public void setAppPath(String sdcardPath) {
		if (TextUtils.isEmpty(sdcardPath)) {
			rootPath = "/data/data/com/cn21/ecloud/";
			collectPath = "/data/data/ecloud/";
		} else {
			rootPath = sdcardPath + "/com/cn21/ecloud/";
			collectPath = sdcardPath + "/ecloud/";
		}
	}
}
