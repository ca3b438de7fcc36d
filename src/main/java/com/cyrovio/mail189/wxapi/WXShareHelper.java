/*
 * Static helpers that build WeChat messages and send them through an IWXAPI supplied by the
 * caller. checkWXInstalled reports a problem three ways: a return value, a toast, and an
 * "err_code" local broadcast whose ERR_NUMBER is 1 for not installed and -1 for a version that is
 * too old. This is the same action and extra that WXEntryActivity uses for share results. The
 * share methods pick the timeline or session scene from isToTimeline and attach a thumbnail. Each
 * tags its request with a transaction built by appending a timestamp to a per-kind prefix.
 */
package com.cyrovio.mail189.wxapi;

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
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import im.yixin.sdk.util.BitmapUtil;

public class WXShareHelper {
	
	/**
	 * Checks in order: the SDK's installed flag first, then the package version of com.tencent.mm
	 * against 400. Every failure path sets checkResult to false and sends exactly one broadcast.
	 */
	public static boolean checkWXInstalled(Context context, IWXAPI api) {
		boolean checkResult = true;
		// One intent serves all branches, since at most one of them fires per call.
		Intent intent = new Intent("err_code");
		boolean installed = api.isWXAppInstalled();
		if (!installed) {
			CommonUtils.showShortToast(context, context.getResources().getString(StringRes.wechatNotInstalled));
			intent.putExtra(ShareDialog.ERR_NUMBER, 1);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			checkResult = false;
		} else {
			try {
				// The installed flag is reused to hold the version result.
				installed = CommonUtils.isVersionAtLeast(context, "com.tencent.mm", 400);
				if (!installed) {
					checkResult = false;
					CommonUtils.showShortToast(context, context.getResources().getString(StringRes.wechatVersionTooLow));
					intent.putExtra(ShareDialog.ERR_NUMBER, -1);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// The package vanishing between the two checks is treated the same as not
				// installed, with code 1.
				CommonUtils.showShortToast(context, context.getResources().getString(StringRes.wechatNotInstalled));
				intent.putExtra(ShareDialog.ERR_NUMBER, 1);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				checkResult = false;
			}
		}
		
		return checkResult;
	}

	/** Same as checkWXInstalled. */
	public static boolean isAvailable(Context context, IWXAPI api) {
		return checkWXInstalled(context, api);
	}

	/** Same as shareWebpage. */
	public static void share(IWXAPI api, Context context, String webPageUrl, String title, String description, Bitmap thumb, boolean isToTimeline) {
		shareWebpage(api, context, webPageUrl, title, description, thumb, isToTimeline);
	}
	
	/**
	 * Builds a webpage message with a thumbnail and a title/description pair, then sends it
	 * without waiting for a result. The outcome arrives later through WXEntryActivity.
	 */
	public static void shareWebpage(IWXAPI api, Context context, String webPageUrl, String title, String description, Bitmap thumb, boolean isToTimeline){
		
		WXMediaMessage msg = new WXMediaMessage();
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webPageUrl;
		// A null thumb falls back to the default share drawable. Otherwise the bitmap is scaled to
		// 140 pixels wide, keeping the aspect ratio with integer math: a 700x350 bitmap becomes
		// 140x(350*140/700) = 140x70.
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(context.getResources(), DrawableRes.shareDefaultThumb);
		} else {
			thumb = Bitmap.createScaledBitmap(thumb, 140, thumb.getHeight() * 140 / thumb.getWidth(), true);  
		}
		
		// Whichever bitmap results is JPEG-encoded into the message's thumbData.
		byte[] thumbData = AvatarUtils.toJpegBytes(thumb, true);
		msg.thumbData = thumbData;
		
		msg.mediaObject = webpage;
		
		// If description is empty, title fills both fields; if title is empty, description fills
		// both. When both are present they are crossed: title "A" with description "B" gives
		// msg.title "B" and msg.description "A".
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
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
		// Timeline posts publicly; session sends to a chat.
		req.scene = isToTimeline ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		req.message = msg;
		req.transaction = CommonUtils.appendTimestamp("ad_wx_webpage");
		api.sendReq(req);
	}
	
	/**
	 * Picture files go as an image message. Any other file goes as a file message, and only to a
	 * session; a non-picture file with isToTimeline true sends nothing.
	 */
	public static void shareImage(IWXAPI api, Context context, String filePath, String title, String descript, boolean isToTimeline) {
		if (CommonUtils.isPictureFile(filePath)) {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(filePath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			try {
				Bitmap bmp = CommonUtils.decodeForThumb(filePath, 80);
				// The thumbnail is forced to 80x80 regardless of aspect ratio, and the decoded
				// source is recycled once scaled.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
				bmp.recycle();
				msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-empty title fills both fields; otherwise descript does.
			if (!TextUtils.isEmpty(title)) {
				msg.title = title;
				msg.description = title;
			} else {
				msg.title = descript;
				msg.description = descript;
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = CommonUtils.appendTimestamp("img");
			req.message = msg;
			req.scene = isToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		} else if (!isToTimeline) {
			WXFileObject fileObj = new WXFileObject(filePath);
			WXMediaMessage msg = new WXMediaMessage();
			
			msg.mediaObject = fileObj;
			// The thumbnail is the app's icon for this file type, scaled to 80x80.
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),  CommonUtils.getFileIconRes(filePath));
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 80, 80, true);
			thumb.recycle();
			msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);
			msg.title = title;
			msg.description = descript;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = CommonUtils.appendTimestamp("fileObj");
			req.message = msg;
			// This branch is reached only when isToTimeline is false, so the scene here is always
			// session.
			req.scene = isToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
		}
	}
	
	/**
	 * Asks WeChat to open the url in its own web view. Any exception from building or sending the
	 * request is caught and ignored.
	 */
	public static void openWebview(IWXAPI api, String url) {
		try {
			OpenWebview.Req req = new OpenWebview.Req();
			req.url = url;
			api.sendReq(req);
		} catch (Exception e){
			
		}
	}
}
