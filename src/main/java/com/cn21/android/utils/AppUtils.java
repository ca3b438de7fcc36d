package com.cn21.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * Small helpers the screens share: toasts, sizes, network state, phone numbers, flags kept in
 * the preferences, and account facts. Most of them hand over to {@link CommonUtils} and
 * {@link AccountUtils}.
 */
public final class AppUtils {
    private static final String PREFS = "app_utils";
    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    // ---- sizes

    public static int dpToPx(Context context, float dp) {
        return CommonUtils.dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return CommonUtils.dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return CommonUtils.dpToPx(context, dp);
    }

    // ---- toasts

    public static void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showTextToast(Context context, String msg) {
        showToast(context, msg);
    }

    /** A toast that stays longer, for a limit or a failure the user must read. */
    public static void showAlertToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showWarning(Context context, String msg) {
        showAlertToast(context, msg);
    }

    // ---- network

    /** The active network when it is connected, else null. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        return CommonUtils.getActiveConnectedNetwork(context);
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetworkInfo(context) != null;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The quality-of-service switch works over the mobile data network only. */
    public static boolean isQosSupported(Context context) {
        return isMobileNetwork(context);
    }

    public static boolean isHttpUrl(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        String l = s.trim().toLowerCase();
        return l.startsWith("http://") || l.startsWith("https://");
    }

    // ---- phone numbers and addresses

    public static boolean isPhoneNumber(String s) {
        return CommonUtils.isMobileNumber(s);
    }

    public static boolean isMobileNumber(String s) {
        return CommonUtils.isMobileNumber(s);
    }

    public static String normalizePhoneNumber(String s) {
        return CommonUtils.normalizePhoneNumber(s);
    }

    public static String formatMobileNumber(String s) {
        return CommonUtils.normalizePhoneNumber(s);
    }

    /** The mail address a mobile number has at its carrier. */
    public static String toMailAddress(String mobile) {
        return CommonUtils.buildEmailAddress(mobile);
    }

    // ---- files

    public static boolean isImageFile(String name) {
        return CommonUtils.isImageFile(name);
    }

    public static int getFileIconResId(String name) {
        return CommonUtils.getFileIconRes(name);
    }

    public static void setFileIcon(ImageView iv, String name) {
        CommonUtils.setFileIcon(iv, name);
    }

    public static void setFileTypeIcon(ImageView iv, String name) {
        CommonUtils.setFileIcon(iv, name);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** A unique transaction id for a share request, e.g. "img1700000000000". */
    public static String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // ---- flags kept in the preferences

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getPrefFlag(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static boolean isFlagSet(Context context, String key) {
        return getPrefFlag(context, key);
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getPrefFlag(context, key);
    }

    public static void setPrefFlag(Context context, String key) {
        prefs(context).edit().putBoolean(key, true).commit();
    }

    /** The main account chosen for an address (a campus or child account), or null. */
    public static String getMajorAccount(Context context, String email) {
        return prefs(context).getString("major_" + email, null);
    }

    public static void saveMajorAccount(Context context, String email, String majorAccount) {
        prefs(context).edit().putString("major_" + email, majorAccount).commit();
    }

    /** The local part of the address's main account, when one is saved; else null. */
    public static String getAccountAlias(Context context, String email) {
        String major = getMajorAccount(context, email);
        if (TextUtils.isEmpty(major)) {
            return null;
        }
        int at = major.indexOf('@');
        return at > 0 ? major.substring(0, at) : major;
    }

    // ---- prompts

    /** The sync prompt is offered while the user has not answered it yet. */
    public static boolean isPromptSupported(Context context) {
        return !getPrefFlag(context, "sync_prompt_answered");
    }

    public static boolean isPromptPending(Context context) {
        return isPromptSupported(context) && isNetworkAvailable(context);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void logAction(Context context, String action) {
        Log.i(TAG, action);
        AppStatistic.trackEvent(context, action);
    }

    /** Tells the user what a failed request's error code means. */
    public static void handleErrorCode(Context context, int errorCode) {
        if (errorCode == 0) {
            return;
        }
        if (!isNetworkAvailable(context)) {
            showToast(context, "网络不可用");
        } else {
            showToast(context, "操作失败(" + errorCode + ")");
        }
    }

    // ---- accounts

    public static String getToken(Account account) {
        return account == null ? "" : AccountUtils.getWgtkToken(account);
    }

    public static String getAccountToken(Account account) {
        return getToken(account);
    }

    public static String getAvatarKey(Account account) {
        return getToken(account);
    }

    public static String getAccountInfo(Account account) {
        return getToken(account);
    }

    /** The account the user signed in with (a usable 189 account), or null. */
    public static Account getLoginUser(Context context) {
        return Account189Helper.findUsable189Account();
    }

    public static String getAccountName(Context context, String email) {
        return CommonUtils.getLocalPart(email);
    }

    /** Recent contacts are kept per phone number: the one of the account with this uuid. */
    public static String getRecentContactDbName(Context context, String accountUuid) {
        Account account = Preferences.getPreferences(context).getAccount(accountUuid);
        if (account == null) {
            return accountUuid;
        }
        String email = account.getEmail();
        return AccountUtils.is189Address(email) ? AccountUtils.getPhoneNumber(email) : accountUuid;
    }

    /** Messages can be moved between folders on the accounts isPopAccount accepts (no POP server), as the list's move does. */
    public static boolean canMoveMessages(Account account) {
        return account != null && CommonUtils.isPopAccount(account);
    }

    public static boolean isFolderMoveSupported(Account account) {
        return canMoveMessages(account);
    }

    public static int getDefaultAvatarRes(String email) {
        return AvatarUtils.getIconForEmail(email);
    }

    /** Same subject once reply and forward prefixes are left out. */
    public static boolean isSameSubject(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return CommonUtils.stripReplyPrefix(a).trim().equals(CommonUtils.stripReplyPrefix(b).trim());
    }
}
