package com.cyrovio.mailapp;

import java.io.File;

/**
 * Folder paths under the name some screens use; the folders are those of {@link AppStorage}.
 */
public final class AppPaths {
	private AppPaths() {
	}

	public static File getImageDir() {
		return AppStorage.getImageDir();
	}
}
