/*
 * Static image helpers: listing recent camera photos from MediaStore, decoding a Base64 string
 * into a bitmap, choosing a mail icon resource from an address, and loading numbered thumbnail
 * files into an array by their sequence digit. The decoding helpers catch and log failures and
 * leave null in their result instead of throwing.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.cyrovio.mailapp.DrawableRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageUtils {
	
	/**
	 * 查询相机照片，返回列表长度最多为20;
	 * @param context
	 */
	public static List<String> queryCameraPhotoPaths(Context context) {
		List<String> cameraPaths = new ArrayList<String>();

		Cursor cursor = null;
		String path = null;
		try {
			// Newest first by DATE_ADDED and limited to JPEG and PNG, so the first 20 matches are
			// the most recent camera shots.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.ImageColumns._ID , MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED },
					MediaStore.Images.ImageColumns.MIME_TYPE + "=? OR " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?",
					new String[]{"image/jpeg", "image/png"},
					MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					// The path's parent directory, or the whole path when it has no slash beyond
					// index 0.
					String storeDir = !TextUtils.isEmpty(path) ? (path.lastIndexOf("/") > 0 ? path.substring(0, path.lastIndexOf("/")) : path) : "";
					// Only files directly inside one of these camera folder names count; all
					// others are skipped.
					if (!TextUtils.isEmpty(storeDir) && (storeDir.endsWith("/DCIM/100MEDIA") || storeDir.endsWith("/DCIM/Camera") || storeDir.endsWith("DCIM/100Andro"))) {
						cameraPaths.add(path);
						if (cameraPaths.size() >= 20)
							break;
					}      
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return cameraPaths;
	}
	
	public static Bitmap decodeBase64(String bit64Field) {
		Bitmap bitmap = null;
		try {
			// An invalid string or unreadable image ends in a logged exception or a null decode,
			// so the result may be null.
			byte[] buffer = Base64.decode(bit64Field, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static int getProviderIconRes(String url) {
		// Default when no substring matches; checks run in order and the first match wins.
		int drawable = DrawableRes.mail_icon_default;
		if (!TextUtils.isEmpty(url)) {
			if (url.contains("@189.cn")) {
				drawable = DrawableRes.mail_icon_primary;
			} else if (url.contains("@126")) {
				drawable = DrawableRes.mail_icon_126;
			} else if (url.contains("@outlook")) {
				drawable = DrawableRes.mail_icon_outlook;
			} else if (url.contains("@163")) {
				drawable = DrawableRes.mail_icon_163;
			} else if (url.contains("@21cn")) {
				drawable = DrawableRes.mail_icon_affiliate;
			} else if (url.contains("@gmail")) {
				drawable = DrawableRes.mail_icon_gmail;
			} else if (url.contains("@yeah")) {
				drawable = DrawableRes.mail_icon_yeah;
			} else if (url.contains("@qq")) {
				drawable = DrawableRes.mail_icon_qq;
			} 
		}
		return drawable;
	}
	
	public static Bitmap[] loadThumbnails(Context context, File[] files) {
		if (files != null) {
			Bitmap[] bitmaps = new Bitmap[files.length];
			BitmapFactory.Options options = new BitmapFactory.Options();
			for (int i = 0; i < files.length; i++) {
				try {
					File imgFile = files[i];
					String fileName = imgFile.getName();
					// The single character just before a four-character extension gives a 1-based
					// slot. Example: thumb3.jpg yields 3 and lands at index 2; a non-digit or
					// out-of-range slot is caught and leaves that entry null.
					String seq = fileName.substring(fileName.length()-5, fileName.length()-4);
					Uri uri = Uri.fromFile(imgFile);
					bitmaps[Integer.parseInt(seq) -1] = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			return bitmaps;
		}
		return new Bitmap[0];
	}
}
