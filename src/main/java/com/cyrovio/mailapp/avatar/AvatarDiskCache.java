/*
 * Keeps one avatar image file per account in the directory from AppStorage.getAvatarDirectory(),
 * named by HashUtils.md5Hex of the account. It also keeps a badge id string per account in the
 * private "AVATAR_BADGE_ID" shared preferences. saveAvatarFile copies a downloaded temporary file
 * into the account's slot and then deletes the temporary file. getBitmap and hasCachedBitmap read
 * that slot back, and both treat a zero-length file as having no avatar.
 */
package com.cyrovio.mailapp.avatar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cn21.android.utils.HashUtils;
import com.cyrovio.mailapp.AppStorage;
import com.fsck.k9.K9;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class AvatarDiskCache {

	
	private static AvatarDiskCache instance;
	
	public static synchronized AvatarDiskCache getInstance() {
		if (instance == null) {
			instance = new AvatarDiskCache();
		}
		return instance;
	}
	
	private AvatarDiskCache() {
		super();
	}
	
	public Bitmap getBitmap(final String account) {
		Bitmap result = null;
		File avatarFile = getCacheFile(account);
		if (avatarFile != null) {
			// An empty file is not decoded. A missing file leaves result null, and so does a file
			// that BitmapFactory cannot decode.
			if (avatarFile.length() == 0l) {
				return null;
			}
			result = BitmapFactory.decodeFile(avatarFile.getPath());
		}
		return result;
	}
	
	public String getBadgeId(final String account) {
		SharedPreferences sharedPreferences = K9.app.getSharedPreferences("AVATAR_BADGE_ID", Context.MODE_PRIVATE);
		// Uses the same preferences lock as putBadgeId. An account with no stored id gets the
		// empty string.
		synchronized (sharedPreferences) {
			return sharedPreferences.getString(account, "");
		}
		
	}

	public File getCacheFile(final String account){
		File result = null;
		File storage = AppStorage.getAvatarDirectory();
		File imageFile = new File(storage.getPath(), HashUtils.md5Hex(account, "UTF-8"));
		// Only existence is checked here, so an empty file is still returned to callers.
		if (imageFile.exists())
			result = imageFile;
		return result;
	}

	public int hasCachedBitmap(final String account) {
		File storage = AppStorage.getAvatarDirectory();
		if (!storage.exists()) {
			return 0;
		}
		File imageFile = new File(storage.getPath(), HashUtils.md5Hex(account, "UTF-8"));
		// Returns 1 only when the directory exists and the file exists and is non-empty. Every
		// other case returns 0.
		if (imageFile.exists() && (imageFile.length() != 0l)) {
			return 1;
		}
		return 0;
	}

	public void saveAvatarFile(final String account, final File temporaryFile) throws IOException {
		// A null or empty temporary file is ignored, and the account's existing avatar is left
		// unchanged.
		if (temporaryFile != null && temporaryFile.length() > 0l) {
			String avatarFileDir = AppStorage.getAvatarDirectory().getAbsolutePath();
			File target = new File(avatarFileDir, HashUtils.md5Hex(account, "UTF-8"));
			if(!target.exists()){
				target.createNewFile();
			}
			FileInputStream input = null;
			FileOutputStream output = null;
			try {
				input = new FileInputStream(temporaryFile);
				output = new FileOutputStream(target);
				byte[] buffer = new byte[8 * 1024];
				int readed = -1;
				while ((readed = input.read(buffer)) != -1) {
					output.write(buffer, 0, readed);
				}
				input.close();
				// The temporary file is deleted only after a full copy. If the copy throws, the
				// catch deletes the half-written target and prints the error instead of rethrowing
				// it.
				temporaryFile.delete();
			} catch(Exception ex) {
				// 保存图片失败，删除目标图片文件
				if (target.exists())
					target.delete();
				// 打印异常信息
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
			}
		}
	}

	public void putBadgeId(final String account, final String badgeId) {
		SharedPreferences sharedPreferences = K9.app.getSharedPreferences("AVATAR_BADGE_ID", Context.MODE_PRIVATE);
		synchronized (sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(account, badgeId);
			editor.commit();
		}
	}
}
