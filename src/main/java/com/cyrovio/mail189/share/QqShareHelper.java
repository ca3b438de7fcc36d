/*
 * Checks for an installed client among two fixed package names and builds share requests as
 * Bundles: a web page with req_type 1, or a local image with req_type 5. Both get cflag 1 when
 * hasQzone is set. doShare posts each request through h.b() and hands it to the given c_2 with a
 * QqShareListener, which reports the outcome by local broadcast. A missing client is reported on
 * the same "err_code" action with error number 1, so one receiver sees both kinds of result.
 */
package com.cyrovio.mail189.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.tencent.open.d.h;
import com.tencent.tauth.c_2;

import java.util.List;

public class QqShareHelper
{
    /**
     * When neither package is present, shows a toast, broadcasts error number 1, and returns false
     * so the caller can stop before building a share.
     */
    public static boolean ensureQqInstalled(Context context, c_2 mQQAuth) {
        Intent resultIntent = new Intent("err_code");
        if (!isQqInstalled(context)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.qq_not_installed));
            resultIntent.putExtra(ShareDialog.ERR_NUMBER, 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
            return false;
        }
        return true;
    }

    /** Same as ensureQqInstalled. */
    public static boolean checkQqInstalled(Context context, c_2 mQQAuth) {
        return ensureQqInstalled(context, mQQAuth);
    }

    /** Same as ensureQqInstalled. */
    public static boolean isAvailable(Context context, c_2 mQQAuth) {
        return ensureQqInstalled(context, mQQAuth);
    }

    public static boolean isQqInstalled(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Scans the full installed package list, fetched with flags 0, in order and returns on the
        // first match. A null list counts as not installed.
        List<PackageInfo> packageInfo = pm.getInstalledPackages(0);

        if (packageInfo != null)
        {
            for (int i = 0; i < packageInfo.size(); i++)
            {
                if (packageInfo.get(i).packageName.equals("com.tencent.mobileqq")
                        || packageInfo.get(i).packageName.equals("com.tencent.qqlite"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 分享网页图文消息
     */
    public static void shareWebPage(c_2 mQQAuth, Activity shareActivity, String url, String summary, String title, Bitmap imgBitmap, boolean hasQzone)
    {
        // Entries use the keys the share call reads. cflag is added only when hasQzone is true;
        // otherwise the key is absent.
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("appName", "189邮箱");
        if (hasQzone) {
            params.putInt("cflag", 1);
        }
        doShare(params, mQQAuth, shareActivity);
    }

    /** Same as shareWebPage. */
    public static void share(c_2 mQQAuth, Activity shareActivity, String url, String summary, String title, Bitmap imgBitmap, boolean hasQzone)
    {
        shareWebPage(mQQAuth, shareActivity, url, summary, title, imgBitmap, hasQzone);
    }

    /** Same as shareImage: QQ takes only local pictures, other files are not sent. */
    public static void shareFile(c_2 mQQAuth, Activity shareActivity, String filePath, String summary, String title, boolean hasQzone)
    {
        shareImage(mQQAuth, shareActivity, filePath, summary, title, hasQzone);
    }

    /**
     * 分享图片（走本地图片路径，不是网络图片路径）
     */
    public static void shareImage(c_2 mQQAuth, Activity shareActivity, String imagePath, String summary, String title, boolean hasQzone)
    {
        // Non-picture paths return here with no toast and no broadcast, so a receiver waiting on
        // "err_code" gets nothing for them.
        if (!CommonUtils.isPictureFile(imagePath)) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("imageLocalUrl", imagePath);
        params.putInt("req_type", 5);
        if (hasQzone) {
            params.putInt("cflag", 1);
        }
        doShare(params, mQQAuth, shareActivity);
    }

    private static void doShare(final Bundle params, final c_2 mQQAuth, final Activity shareActivity) {
        // The request is handed over only when mQQAuth is non-null. With null, the runnable still
        // runs but sends nothing, and no result is broadcast.
        h.b().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mQQAuth != null)
                {
                    mQQAuth.a(shareActivity, params, new QqShareListener(shareActivity));

                }
            }

        });
    }
}
