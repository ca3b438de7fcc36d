/*
 * Drives picking a user avatar: a choice dialog leads to camera capture or gallery selection, each
 * behind a one-time rationale dialog and a runtime permission request. Results return to the
 * activity through startActivityForResult with request codes 1 for camera, 2 for gallery and 3 for
 * crop. Two static fields carry state between calls: captureUri holds the MediaStore entry the
 * camera writes to on newer devices, and tempCropFile names the current crop output. Helpers
 * center a bitmap on a fixed square, locate the avatar file and map a file path to a MediaStore
 * uri. Activities passed to the permission paths must be K9Activity, since those calls cast to it.
 */
package com.cn21.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class AvatarImageUtils {

	/**
	 * Replaced on every cropImage call after the previous file is deleted, so only the latest crop
	 * output stays on disk.
	 */
	public static File tempCropFile;
	/**
	 * Created once on API 29 and later, then reused by every later capture.
	 */
	public static Uri captureUri;

	public static void openCamera(Activity activity, File file) {
        ((K9Activity)activity).requestPermissionsWithCallback(
				new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                // Clearing the old file leaves the target holding only what this capture writes.
                if(file.exists()){
                    file.delete();
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // API 29 and later writes through a MediaStore entry; 24 to 28 needs a
                // FileProvider content uri with a read grant because plain file uris cannot be
                // handed to other apps there; older versions pass the file uri directly.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    if (captureUri == null) {
                        ContentValues values = new ContentValues();
                        captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.cyrovio.mail189.fileprovider", file));
                    } else {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    }
                }
                activity.startActivityForResult(cameraIntent, 1);
            }

            @Override
            public void onFail() {
                super.onFail();
                // Denial opens a dialog that can be left only through its buttons; the positive
                // button opens the app settings.
                showPermissionDeniedDialog(activity);
            }
        });

	}
	
	public static void showAvatarPicker(final Activity activity, final File file) {

		List<String> itemsList = Arrays.asList(activity.getResources().getStringArray(ArrayIds.avatar_source_options));
		DialogUtils.showSingleChoiceDialog(activity,
				activity.getResources().getString(StringRes.avatar_dialog_title),  true, itemsList, new DialogUtils.ItemChosenCallback() {
			@Override
			public void onItemChosen(AdapterView<?> parent, View view, int position, long id, Dialog dialog) {

				// Position 0 is the camera and 1 the gallery, matching the order of the options
				// array; any other position does nothing.
				switch (position) {
					case 0:
						dialog.dismiss();
						// The rationale appears only until the user confirms it once; the pref
						// flag set in showPermissionRationale skips it afterwards.
						if(!CommonUtils.getPrefBoolean(activity, "take_permission_confirm")){
							showPermissionRationale(activity, file, 0);
						} else {
							openCamera(activity, file);
						}
						break;
					case 1:
						dialog.dismiss();
						if(!CommonUtils.getPrefBoolean(activity, "photo_permission_confirm")){
							showPermissionRationale(activity, file, 1);
						} else {
							openGallery(activity, file);
						}
						break;
					default:
						break;
				}
			}
		});
	}

	private static void showPermissionRationale(final Activity activity, final File file, final int source){
		String title = activity.getResources().getString(StringRes.permission_rationale_title);

		String photoMessage = activity.getResources().getString(StringRes.photo_permission_rationale);
		String cameraMessage = activity.getResources().getString(StringRes.camera_permission_rationale);

		// Callers pass 0 for the camera and 1 for the gallery. Cancelling records no flag, so the
		// rationale returns on the next attempt.
		DialogUtils.showCustomConfirmDialog(activity, title,
				source==0?cameraMessage:photoMessage,
				activity.getResources().getString(StringRes.permission_rationale_confirm), "", new DialogUtils.ConfirmCallback() {
					@Override
					public void yesClicked(TextView button, Dialog dialog) {
						dialog.dismiss();
						if(source == 1) {
							CommonUtils.markPrefFlag(activity, "photo_permission_confirm");
							openGallery(activity, file);
						} else {
							CommonUtils.markPrefFlag(activity, "take_permission_confirm");
							openCamera(activity, file);
						}
					}
					@Override
					public void cancelClicked(TextView button) {
					}
				}, true);
	}
	
	public static void openGallery(Activity activity, File file) {
        ((K9Activity)activity).requestPermissionsWithCallback(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                // Same cleanup as openCamera, leaving no earlier image at the target path.
                if(file.exists()){
                    file.delete();
                }
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, 2);
            }

            @Override
            public void onFail() {
                super.onFail();
                showPermissionDeniedDialog(activity);
            }
        });

	}
	
	public static void cropImage(Activity activity, Uri uri, int width, int height) {
		// Uses the platform crop intent with a 1:1 aspect and the requested output size. The JPEG
		// is written to a file instead of being returned in the intent, and any failure, such as
		// no activity handling the action, ends in a toast.
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("return-data", false);
			if(tempCropFile!=null){
			    if(tempCropFile.exists())
			        tempCropFile.delete();
			}
			// The timestamp in the name gives each crop its own file.
			tempCropFile =  new File(AppStorage.getTempDir(), System.currentTimeMillis() + "_mailcroptmp.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempCropFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// 去除人脸识别功能
			intent.putExtra("noFaceDetection", true);
			activity.startActivityForResult(intent, 3);
		} catch (Exception e) {
			CommonUtils.showLongToast(activity, "获取头像失败");
		}
	}
	
    private static void showPermissionDeniedDialog(final Context context){
        Dialog dialog = DialogUtils.showYesNoDialog(context, false, true, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView button, Dialog dialog) {
                CommonUtils.openAppSettings(context);
            }
            @Override
            public void cancelClicked(TextView button) {

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public static Bitmap padToAvatarSize(Bitmap source) {
		if (source == null || source.isRecycled()) {
			return null;
		}
		// Fixed 140-pixel square; a smaller source is centered with a black border, and a larger
		// one is centered with its edges cut off. Example: a 100x120 source gets offsets cx 20 and
		// cy 10.
		int targetSize = 140; 
		Bitmap avatar = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
		float cx = ((float)(targetSize-source.getWidth())) * 0.5f;
		float cy = ((float)(targetSize-source.getHeight())) * 0.5f; 
		Canvas canvas = new Canvas(avatar);
		// 使用黑色填充超出头像原始尺寸的区域
		canvas.drawRGB(0, 0, 0);
		canvas.drawBitmap(source, cx, cy, null);
		// The source is recycled here, so callers must not use it after this call.
		source.recycle();
		return avatar;
	}
	
	public static File getAvatarFile() {
		File tmpdir = AppStorage.getAvatarDir();
		if (!tmpdir.exists()) {
			tmpdir.mkdirs();
		}
		// The directory is created first, so writing to the returned path does not fail on a
		// missing folder; the leading dot hides the file from ordinary listings.
		return new File(tmpdir.getAbsoluteFile(), ".cameravatar");
	}

	/**
	 * 将File转换成Uri
	 * @param path
	 */
	public static Uri toMediaStoreUri(Context context, File path) {
		Uri mImageCaptureUri = null;
		String filePath = path.getAbsolutePath();
		// Looks up an existing MediaStore row by its stored file path; the first match's _ID is
		// appended to the external images uri.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA+"=? ", new String[]{filePath}, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			mImageCaptureUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+id);
			return mImageCaptureUri;
		} else {
			// With no matching row, an existing file is registered as a new row, in internal
			// storage when external storage is not mounted; a missing file yields null.
			if (path.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					mImageCaptureUri = context.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
				} else {
					mImageCaptureUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				return mImageCaptureUri;
			}
		}
		return null;
	}
}
