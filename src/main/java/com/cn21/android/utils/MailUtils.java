/*
 * Helpers for the avatar, postcard and share screens: cropping a square avatar and scaling it to
 * 140 pixels, adding a server-side attachments header to a message, and checking for and sending
 * web-page shares to WeChat or Yixin. The share methods take the SDK api as an Object and act only
 * when it is the matching SDK type, so a null or wrong api sends nothing, and the WeChat check
 * answers false.
 */
package com.cn21.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mail189.yxapi.YXShareHelper;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.fsck.k9.mail.internet.MimeMessage;

import java.io.File;

/**
 * Helpers of the avatar, postcard and share screens.
 */
public final class MailUtils {
    /** Side of an avatar in pixels. */
    private static final int AVATAR_SIZE = 140;

    private MailUtils() {
    }

    /**
     * True for null, empty or whitespace-only text, such as "  ".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The file the camera writes an avatar picture to. */
    public static File getTempImageFile() {
        return AvatarImageUtils.getAvatarFile();
    }

    /** Opens the crop screen; the cropped picture comes back in the "data" extra (result code 3). */
    public static void startCropImage(Activity activity, Uri uri, int width, int height) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // The aspect is fixed at 1:1 whatever width and height are, so only the output size
            // follows them; return-data true sends the picture back inside the result intent, not
            // to a file.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("return-data", true);
            intent.putExtra("noFaceDetection", true);
            activity.startActivityForResult(intent, 3);
        } catch (Exception e) {
            CommonUtils.showLongToast(activity, "获取头像失败");
        }
    }

    /** The picture scaled to the avatar size; null stays null. */
    public static Bitmap scaleAvatar(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // A bitmap that is already 140 by 140 comes back as the same object, so the input and the
        // result may be one bitmap.
        if (bitmap.getWidth() == AVATAR_SIZE && bitmap.getHeight() == AVATAR_SIZE) {
            return bitmap;
        }
        // Other sizes are stretched to 140 by 140 with filtering and the aspect is not kept; for
        // example, 280 by 140 is squeezed to half its width.
        return Bitmap.createScaledBitmap(bitmap, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    public static void addServerSideAttachmentsHeader(MimeMessage message, ServerSideAttachmentsHeader header) {
        AttachmentHeaderUtils.attachHeader(message, header);
    }

    /** Whether WeChat can take a share (the api is the WeChat SDK's IWXAPI). */
    public static boolean isWechatAvailable(Context context, Object api) {
        return api instanceof com.tencent.mm.opensdk.openapi.IWXAPI
                && WXShareHelper.checkWXInstalled(context, (com.tencent.mm.opensdk.openapi.IWXAPI) api);
    }

    /** Whether the Yixin app is installed. */
    public static boolean isYixinAvailable(Context context) {
        // The app counts as installed when the package manager knows the im.yixin package;
        // NameNotFoundException means it is absent.
        try {
            context.getPackageManager().getPackageInfo("im.yixin", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void sendWechatWebPage(Object api, Context context, String title, String description, String url,
            String extInfo, boolean toTimeline) {
        if (api instanceof com.tencent.mm.opensdk.openapi.IWXAPI) {
            WXShareHelper.shareWebpage((com.tencent.mm.opensdk.openapi.IWXAPI) api, context, url, title, description,
                    null, toTimeline);
        }
    }

    public static void sendYixinWebPage(Object api, Context context, String title, String description, String url,
            String extInfo, boolean toTimeline) {
        if (api instanceof im.yixin.sdk.api.IYXAPI) {
            YXShareHelper.shareWebpage((im.yixin.sdk.api.IYXAPI) api, context, url, title, description, null,
                    toTimeline);
        }
    }
}
