/*
 * Static helpers that build Yixin messages and send them through a caller-supplied IYXAPI,
 * mirroring WXShareHelper. The availability check reports failure through a toast and an
 * "err_code" local broadcast (1 not installed, -1 too old) as well as its return value. Share
 * methods choose the scene as an int: 1 for timeline, 0 for session. Each tags its request with a
 * timestamped transaction prefix.
 */
package com.cyrovio.mail189.yxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.ShareDialog;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXImageMessageData;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;
import im.yixin.sdk.util.BitmapUtil;

public class YXShareHelper {
	
	/**
	 * Never consults the api argument. Availability rests only on whether package im.yixin exists
	 * with a version of at least 188.
	 */
	public static boolean checkYXInstalled(Context context, IYXAPI api) {
		boolean installed = false;
		Intent intent = new Intent("err_code");
			try {
				installed = CommonUtils.isVersionAtLeast(context, "im.yixin", 188);
				if (!installed) {
					CommonUtils.showShortToast(context, context.getResources().getString(StringRes.yixinVersionTooLow));
					intent.putExtra(ShareDialog.ERR_NUMBER, -1);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				CommonUtils.showShortToast(context, context.getResources().getString(StringRes.yixinNotInstalled));
				intent.putExtra(ShareDialog.ERR_NUMBER, 1);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		
		return installed;
	}

	/** Same as checkYXInstalled. */
	public static boolean isAvailable(Context context, IYXAPI api) {
		return checkYXInstalled(context, api);
	}

	/** Same as shareWebpage. */
	public static void share(IYXAPI api, Context context, String webPageUrl, String title, String description, Bitmap thumb, boolean isToTimeline) {
		shareWebpage(api, context, webPageUrl, title, description, thumb, isToTimeline);
	}
	
	/**
	 * Same thumbnail scaling and title/description rules as the WeChat version. For example, a
	 * 280x560 thumb becomes 140x(560*140/280) = 140x280.
	 */
	public static void shareWebpage(IYXAPI api, Context context, String webPageUrl, String title, String description, Bitmap thumb, boolean isToTimeline){
		
		YXMessage msg = new YXMessage();
		
		YXWebPageMessageData webPage = new YXWebPageMessageData();
		webPage.webPageUrl = webPageUrl;
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(context.getResources(), DrawableRes.shareDefaultThumb);
		} else {
			thumb = Bitmap.createScaledBitmap(thumb, 140, thumb.getHeight() * 140 / thumb.getWidth(), true);  
		}
		byte[] thumbData = AvatarUtils.toJpegBytes(thumb, true);
		msg.thumbData = thumbData;
		
		msg.messageData = webPage;
		
		// With both strings present, the fields are crossed: title goes into description and
		// description into title.
		if (TextUtils.isEmpty(description)) {
			msg.title = title;
			msg.description = title;
		} else if (TextUtils.isEmpty(title)) {
			msg.title = description;
			msg.description = description;
		} else {
			msg.title = description;
			msg.description = title;
		}
		
		SendMessageToYX.Req req = new SendMessageToYX.Req();
		// 1: timeline, 0: session
		req.scene = isToTimeline ? 1 : 0;
		req.message = msg;
		req.transaction = CommonUtils.appendTimestamp("ad_yx_webpage");
		// Fire-and-forget; the outcome arrives through YXEntryActivity.
		api.sendRequest(req);
	}
	
	/**
	 * Handles picture files only; any other file is silently ignored. Note that the parameter
	 * order differs from WXShareHelper.shareImage.
	 */
	public static void shareImage(IYXAPI api, Context context, String filePath, String descript, String fileName, boolean isToTimeline) {
		if (CommonUtils.isPictureFile(filePath)) {
			YXImageMessageData imgObj = new YXImageMessageData();
			imgObj.imagePath = filePath;
			YXMessage msg = new YXMessage();
			msg.messageData = imgObj;
			// The title is always the fixed string resource. Description uses descript, falling
			// back to fileName when descript is empty.
			msg.title = context.getResources().getString(StringRes.shareImageTitle);
			if (!TextUtils.isEmpty(descript)) {
				msg.description = descript;
			} else {
				msg.description = fileName;
			}

			// Decodes a small preview, squashes it to 80x80, and recycles the source. On any
			// failure the image is sent without a thumbnail.
			try {
				Bitmap bmp = CommonUtils.decodeForThumb(filePath, 80);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
				bmp.recycle();
				msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			SendMessageToYX.Req req = new SendMessageToYX.Req();
			req.transaction = CommonUtils.appendTimestamp("img");
			req.message = msg;
			req.scene = isToTimeline ? 1 : 0;
			api.sendRequest(req);
		}
	}
}
