/*
 * Static helpers shared by the mail client's screens: toasts and dialogs, phone-number and address
 * cleanup, file-type checks, version and beta-update tracking, network and process queries, bitmap
 * decoding, scaling and compression, runtime permissions and account lookups. The class keeps no
 * fields. Its state lives in the app's default preferences (flags, stored version, beta launch
 * times) and in the "REPORT_INFO" and "LOGIN_INFO" preference files, which several methods read
 * and write in pairs. Phone helpers chain: normalizePhoneNumber cleans the input,
 * matchesMobilePattern checks it, and maskPhoneNumber hides its middle digits. Bitmap decoders
 * read the bounds in a first pass, pick inSampleSize from them, then decode again.
 */
package com.cn21.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cn21.android.k9ext.auth.CnAuthenticationException;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.ToastDialog;
import com.cyrovio.mailapp.handdraw.view.DrawableEditView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.provider.AttachmentProvider;
import app.crypto.Base64Codec;
import app.calendar.cache.DateUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

/**
 * Every method is static, and none of them touches an instance, so nothing is carried between
 * calls except what goes through SharedPreferences or system services.
 */
public class CommonUtils {
    /**
     * Resolves the string resource first and then delegates, so the ToastDialog gets duration code
     * 2; an unknown id makes getString throw Resources.NotFoundException before any dialog is
     * built.
     */
    public static void showLongDialogToastRes(final Context context, final int resId) {
        showLongDialogToast(context, context.getResources().getString(resId));
    }

    public static void showShortDialogToastRes(final Context context, final int resId) {
        showShortDialogToast(context, context.getResources().getString(resId));
    }

    /**
     * Reads a <meta-data> value from this app's own manifest entry; it returns null when the key
     * is absent or the package lookup throws NameNotFoundException, which is only printed.
     */
    public static String getMetaDataString(Context context, String metaKey) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            //通过一个包名获取应用程序结点,通过PackageManager.GET_META_DATA 标签可以获取meta-data标签中的内容
            ApplicationInfo appInfo =
                    pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            //获取meta-data标签中的内容
            value = appInfo.metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 在给定目录下创建cache子目录并返回其路径
     *
     * @param defaultCacheDirPath 父目录路径
     * @return 缓存路径
     */
    public static String getCacheDirPath(String defaultCacheDirPath) {
        String cacheDirPath;
        // The result of mkdirs is ignored, so the returned absolute path can name a directory that
        // could not be created; an existing directory is reused as is.
        File file = new File(defaultCacheDirPath + File.separator + "cache");
        file.mkdirs();
        cacheDirPath = file.getAbsolutePath();
        return cacheDirPath;
    }

    public static String getEmailDomain(String email) {
        if (!TextUtils.isEmpty(email)) {
            int i = email.lastIndexOf('@');
            // The pre-increment moves past the '@', and the bound check returns "" for an address
            // that ends in '@'. Because the last '@' is used, "a@b@host" gives "host".
            if (i >= 0 && ++i < email.length())
                return email.substring(i);
        }
        return "";
    }

    public static void showLongDialogToast(final Context context, final String message) {
        // Duration code 2 is handed to ToastDialog.setContent, while the short variant passes 1;
        // what each code means is up to ToastDialog.
        showDialogToast(context, message, 2);
    }

    public static void showLongToast(final Context context, final String message) {
        // Unlike the dialog variants, this uses a plain system Toast pinned to the screen centre
        // with Gravity.CENTER.
        showCenteredToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showShortDialogToast(final Context context, final String message) {
        showDialogToast(context, message, 1);
    }

    public static void showShortToast(final Context context, final String message) {
        showCenteredToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void hideKeyboard(Context mContext) {
        try {
            InputMethodManager imm = ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE));
            // Needs an Activity context with a focused view. A plain Context fails the cast and no
            // focus gives a null view, and both exceptions are swallowed, so the call then quietly
            // does nothing.
            imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    public static boolean isMobileNumber(String number) {
        // Normalizes before matching, so "+86 133-1234-5678" becomes "13312345678" and passes,
        // while the raw string would fail the anchored pattern.
        String workedNum = normalizePhoneNumber(number);
        return matchesMobilePattern(workedNum);
    }

    /**
     * 判断是否是beta版本
     *
     * @return 如果是beta版本,那么返回true
     */
    public static boolean isBetaVersion(Context context) {
        String version = getVersionName(context);
        // The suffix check is case-sensitive. When getVersionName fails it returns "", which gives
        // false here.
        if (version != null && version.endsWith("beta")) {
            return true;
        }
        return false;
    }

    public static boolean isDocumentFile(String name) {
        // A null name is treated as "", and the name is lower-cased and trimmed, so " Report.PDF "
        // counts as a document.
        if (name == null) {
            name = "";
        }
        name = name.toLowerCase().trim();

        return name.endsWith(".doc") || name.endsWith(".docx")
                || name.endsWith(".xls") || name.endsWith(".xlsx")
                || name.endsWith(".ppt") || name.endsWith(".pptx")
                || name.endsWith(".pdf") || name.endsWith(".txt");
    }

    public static boolean isValidFileName(String filename) {
        // matches() must cover the whole string, and "+" needs at least one character, so ""
        // fails, "a:b" fails on the colon and "report.txt" passes.
        Pattern filenamePattern = Pattern.compile("[^/\\\\<>*?:|\"]+"); //no forward or backward slashes, '\','<','>','*','?',':','|','"'
        Matcher filenameMatcher = filenamePattern.matcher(filename);
        return filenameMatcher.matches();
    }

    private static void showCenteredToast(Context context, String message, int type) {
        Toast toast = Toast.makeText(context, message, type);
        // Gravity.CENTER with zero offsets overrides the toast's default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static void showDialogToast(final Context context, final String message, final int duration) {
        // Builds a new ToastDialog with the MiscRes style on every call, so repeated calls stack
        // separate dialogs rather than reusing one.
        ToastDialog toastDialog = new ToastDialog(context, MiscRes.toastDialogStyle);
        toastDialog.setContent(message, duration);
        toastDialog.show();
    }

    public static boolean shouldShowBetaUpdate(Context context) {
        // The launch time is keyed per version name. The first call for a version stores the
        // current time and returns false. A later call returns true only when
        // DateUtils.isBeforeYesterday accepts the stored time, and it stores a fresh time at once,
        // so true comes back again only after another such period has passed.
        long launchTime = getBetaLaunchTime(context);
        if (launchTime == 0) {
            //不升级，保存当前时间
            saveBetaLaunchTime(context);
            return false;
        } else if (DateUtils.isBeforeYesterday(launchTime)) {
            //需要升级
            saveBetaLaunchTime(context);
            return true;
        }

        return false;
    }

    public static boolean isImageFile(String name) {
        if (name == null) {
            name = "";
        }
        name = name.toLowerCase().trim();

        // Unlike isPictureFile, this trims, accepts null and also counts ".tif".
        return name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".jpeg") || name.endsWith(".gif")
                || name.endsWith(".bmp") || name.endsWith(".tif");
    }

    /**
     * 电信手机号码
     *
     * @return boolean
     */
    public static boolean isTelecomMobile(String mobile) {
        // The pattern is anchored and applied without normalization, so "13312345678" matches but
        // "+8613312345678" or "133 1234 5678" do not; callers must clean the number first.
        Pattern p = Pattern.compile("^((133)|(177)|(153)|(18[0-1,9]))\\d{8}$");
        Matcher m = p.matcher(mobile);
        return m.matches();
    }

    public static boolean isUrl(String url) {
        Pattern p = Pattern.compile("(http|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
        Matcher m = p.matcher(url);
        return m.matches();
    }

    public static boolean isMediaFile(String name) {
        if (name == null) {
            name = "";
        }
        name = name.toLowerCase().trim();

        return name.endsWith(".avi") || name.endsWith(".mov") || name
                .endsWith(".wav") || name.endsWith(".mid")
                || name.endsWith(".mpeg") || name.endsWith(".mp3") || name
                .endsWith(".mp4");
    }

    private static boolean matchesMobilePattern(String number) {
        // Expects an already normalized number: the full 11 digits are a listed three-digit prefix
        // followed by 8 more digits. Under "15" any digit except 4 is allowed, so "15412345678"
        // fails and "15012345678" passes.
        Pattern p = Pattern.compile("^((13[0-9])|(14[5-9])|(15[^4,\\D])|(166)"
                + "|(17[013,5-8])|(18[0-9])|(19[89]))\\d{8}$");
        Matcher m = p.matcher(number);
        return m.matches();
    }

    /**
     * Keeps the three characters at length-11 to length-9 and the last four, and replaces every
     * other position with '*'. "13312345678" becomes "133****5678". "+8613312345678" (length 14)
     * keeps indexes 3 to 5, giving "***133****5678". Null input throws inside the try, so null is
     * returned.
     */
    public static String maskPhoneNumber(String mobile) {
        String str = "";
        try {
            for (int i = 0; i < mobile.length(); i++) {
                if (i == mobile.length() - 11) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 10) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 9) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 4) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 3) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 2) {
                    str += mobile.charAt(i);
                } else if (i == mobile.length() - 1) {
                    str += mobile.charAt(i);
                } else {
                    str += "*";
                }
            }
        } catch (Exception e) {
            return mobile;
        }
        return str;
    }

    /**
     * Empty or null input gives "". The steps run in order: spaces and dashes are removed, a
     * leading "+86" is removed, then one of the listed dial prefixes. "+86-17951 133 1234 5678"
     * becomes "+861795113312345678", then "1795113312345678", then "13312345678".
     */
    public static String normalizePhoneNumber(String number) {
        String workedNum = "";
        if (!TextUtils.isEmpty(number)) {
            workedNum = number.trim().replaceAll(" ", "").replaceAll("-", "");

            if (workedNum.startsWith("+86")) {
                workedNum = workedNum.replaceFirst("[+]{1}86", "");
            }
            if (workedNum.startsWith("12593") ||
                    workedNum.startsWith("17900") ||
                    workedNum.startsWith("17909") ||
                    workedNum.startsWith("17911") ||
                    workedNum.startsWith("17951")) {
                // The startsWith guard ensures the first regex occurrence is the one at index 0,
                // so only the leading prefix is removed.
                workedNum = workedNum.replaceFirst("12593|17900|17909|17911|17951", "");
            }
        }
        return workedNum;
    }

    /**
     * 清除手机自动上报的用户信息
     */
    public static void clearReportInfo(String realMainAddress) {
        // Uses the global K9.app context rather than a caller's one. It locks the same
        // SharedPreferences instance that getReportInfo and saveReportInfo lock, so the
        // remove-and-commit does not interleave with them.
        SharedPreferences sharedPreferences = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("Main" + realMainAddress);
            editor.commit();
        }
    }

    /**
     * Removes every occurrence, not only a leading one, in both ASCII and full-width colon forms.
     * Matching is case-sensitive, so "RE:" stays. "Re: Fw: hi" becomes "hi" after the final trim.
     */
    public static String stripReplyPrefix(String subject) {
        if (TextUtils.isEmpty(subject))
            return "";

        try {
            subject = subject.replaceAll("Re：", "");
            subject = subject.replaceAll("Re:", "");
            subject = subject.replaceAll("Fw：", "");
            subject = subject.replaceAll("Fw:", "");
            subject = subject.replaceAll("回复：", "");
            subject = subject.replaceAll("回复:", "");
            subject = subject.replaceAll("转发：", "");
            subject = subject.replaceAll("转发:", "");
            subject = subject.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subject;
    }

    public static String getLocalPart(String email) {
        if (!TextUtils.isEmpty(email)) {
            int i = email.lastIndexOf('@');
            // i > 0 rejects both a missing '@' and one at index 0, so "@host" and "plain" both
            // give ""; "a@b@host" gives "a@b".
            if (i > 0) {
                return email.substring(0, i);
            }
        }

        return "";
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system may return null here; isMainProcess checks for that before iterating.
        return am.getRunningAppProcesses();
    }

    public static String normalizeIfMobile(String address) {
        // Returns the cleaned form only when it is a mobile number, otherwise the original string
        // untouched: "133 1234 5678" gives "13312345678", while "010-1234" comes back with its
        // dash.
        String workedNum = normalizePhoneNumber(address);
        if (matchesMobilePattern(workedNum)) {
            return workedNum;
        }
        return address;
    }

    /**
     * 获取文件的后缀名
     */
    public static String getFileExtension(String fileName) {
        // Scans from the end for the last '.', so "a.tar.GZ" gives "gz" and "name." gives "". A
        // name without a dot gives "". fileName must be non-null.
        int dotPosition = -1;
        for (int i = fileName.length() - 1; i >= 0; i--) {
            if (String.valueOf(fileName.charAt(i)).equals(".")) {
                dotPosition = i;
                break;
            }
        }
        if (dotPosition == -1)
            return "";
        return fileName.substring(dotPosition + 1, fileName.length()).toLowerCase();
    }

    public static boolean deleteRecursively(File dir) {
        // Deletes depth-first and stops at the first child that cannot be deleted, leaving the
        // remaining children and the directory in place. A missing path returns whatever
        // dir.delete() reports for it.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * 判断用户当前网络是否为LTE网络
     *
     * @return 用户当前为LTE返回true,否则返回false
     */
    public static boolean isLteNetwork(Context context) {
        // Returns true only when the active network is mobile and the TelephonyManager reports
        // LTE; Wi-Fi or no network gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInf = cm.getActiveNetworkInfo();
        if (netInf != null) {
            if (netInf.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidMobile(String mobile) {
        // Uses matchesPattern (find), with the anchors inside the pattern itself. The untrimmed
        // string is tested, so " 13312345678" passes the empty check but fails the pattern. The
        // second branch accepts "1700" plus 7 more digits.
        if (mobile != null && !mobile.trim().equals(""))
            return matchesPattern("(^1(33|53|77|73|99|8[019])\\d{8}$)|(^1700\\d{7}$)", mobile);
        else
            return false;
    }

    public static int getFileIconRes(String name) {
        if (name == null) {
            return DrawableRes.fileIconDefault;
        }

        // The checks run in order and the first suffix that matches wins. A null name returns the
        // default icon before lower-casing.
        name = name.toLowerCase().trim();

        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return DrawableRes.fileIconWord;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return DrawableRes.fileIconExcel;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return DrawableRes.fileIconPpt;
        } else if (name.endsWith(".pdf")) {
            return DrawableRes.fileIconPdf;
        } else if (name.endsWith(".amr") || name.endsWith(".mp3")
                || name.endsWith(".wma")) {
            return DrawableRes.fileIconAudio;
        } else if (name.endsWith(".rmvb") || name.endsWith(".avi") || name.endsWith(".mp4")
                || name.endsWith(".3gp") || name.endsWith(".flv")) {
            return DrawableRes.fileIconVideo;
        } else if (name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".jpeg") || name.endsWith(".gif")
                || name.endsWith(".bmp")) {
            return DrawableRes.fileIconImage;
        } else if (name.endsWith(".zip") || name.endsWith(".iso")
                || name.endsWith(".rar")
                || name.endsWith(".dat")) {
            return DrawableRes.fileIconArchive;
        } else if (name.endsWith(".txt")) {
            return DrawableRes.fileIconText;
        } else if (name.endsWith(".html") || name.endsWith(".htm")
                || name.endsWith(".shtml")) {
            return DrawableRes.fileIconHtml;
        } else {
            return DrawableRes.fileIconDefault;
        }
    }

    public static boolean isPictureFile(String name) {
        // Neither trims nor handles null, and leaves out ".tif", unlike isImageFile.
        name = name.toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg")
                || name.endsWith(".jpeg") || name.endsWith(".gif")
                || name.endsWith(".bmp");
    }

    /**
     * 根据文件类型给予文件类型语义化表示
     */
    public static int getFileTypeCode(String name) {
        // Codes are 1 Word, 2 Excel, 3 PowerPoint, 4 PDF, 5 text, and 0 for anything else,
        // matching the suffixes isDocumentFile accepts.
        name = name.toLowerCase().trim();

        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return 1;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return 2;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return 3;
        } else if (name.endsWith(".pdf")) {
            return 4;
        } else if (name.endsWith(".txt")) {
            return 5;
        } else {
            return 0;
        }
    }

    public static boolean getPrefBoolean(Context context, String prefKey) {
        // A key that was never stored reads as false, which markPrefFlag turns to true.
        return Preferences.getPreferences(context).getPreferences().getBoolean(prefKey, false);
    }

    /**
     * 调用接口查询账号信息
     *
     * @return 调用接口查询返回的结果
     * @throws Exception 抛出的异常
     */
    public static String queryAccountInfo(String email) throws Exception {
        String user = "";
        // Any address with an '@' but without "@189" returns "" without a request; null or bare
        // numbers go on to the lookup.
        if (email != null && email.contains("@") && !email.contains("@189")) {
            return user;
        }

        try {

            List<NameValuePair> paras = new ArrayList<NameValuePair>();

            String account = email;
            if (account != null)
                account = account.substring(0, account.indexOf("@") > 0 ? account.indexOf("@") : account.trim().length());

            paras.add(new BasicNameValuePair("account", account));
            // The post goes through HttpUtils with a fixed Base64-encoded credential string and
            // the single "account" form field; network failures propagate to the caller unchanged.
            HttpPost request = HttpUtils.buildPost("http://api.mailhost.example:8300/service/find/findMainCountAndCheckPw.do",
                    Base64Codec.encode("USERNAME:PASSWORD".getBytes("UTF-8")), paras);
            HttpResponse resp;
            try {
                resp = HttpUtils.execute(request);
            } catch (Exception e) {
                throw e;
            }
            int statusCode = resp.getStatusLine().getStatusCode();
            // A status from 200 to 206 has its body parsed by XmlResultHandler.parseMajorName. A
            // 404 becomes CnAuthenticationException with code 1. Any other status returns "".
            if (statusCode >= 200 && statusCode <= 206) {
                String respStr = EntityUtils.toString(resp.getEntity());

                user = XmlResultHandler.parseMajorName(new InputSource(new StringReader(respStr)));
            } else if (statusCode == 404) {
                throw new CnAuthenticationException(1, null);
            }
        } catch (Exception e) {
            throw e;
        }
        return user;
    }

    public static int getVersionCode(Context context) {
        // 0 is returned when the package lookup fails; getVersionCodeSafe does the same.
        int version = 0;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInf = cm.getActiveNetworkInfo();
        if (netInf != null) {
            // Checks only the network type and not isConnected, so a mobile network that is still
            // connecting also counts.
            return netInf.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return false;
    }

    public static boolean isPostNotificationAllowed(Context context) {
        // Before API 19 there is no AppOpsManager, so notifications are assumed allowed.
        if (Build.VERSION.SDK_INT < 19) {
            return true;
        }
        try {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo myAppInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = myAppInfo.uid;
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection. The static
            // field's value is read with a dummy argument, then the op mode for this uid and
            // package is compared with MODE_ALLOWED.
            Class appOps = Class.forName(AppOpsManager.class.getName());
            Class<Integer> intType = Integer.class;
            Method checkOp = appOps.getMethod("checkOpNoThrow", Integer.TYPE,
                    Integer.TYPE, String.class);
            Field opPostNotificationValue = appOps.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (Integer) opPostNotificationValue.get(intType);
            if ((Integer) checkOp.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED) {
                return true;
            } else {
                return false;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when a reflective step throws, so a platform without these members reports
        // notifications as allowed.
        return true;
    }

    /**
     * 判断应用程序是否在后台运行
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> taskList = am.getRunningAppProcesses();
        // A null or empty process list gives false, which makes isAppInForeground report true.
        if (taskList == null || taskList.isEmpty()) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : taskList) {
            if (process.processName.equals(context.getPackageName())) {
                int status = process.importance;
                // Any importance other than FOREGROUND or VISIBLE counts as background, so
                // services and cached processes are background too. If no process carries the
                // package name, the loop ends and false is returned.
                return status == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND ||
                        (status != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && status != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
            }
        }
        return false;
    }

    public static void openNotificationSettings(Context context) {
        try {
            // API 21 and up open the app's notification page with package and uid extras. API 19
            // opens the app details page. API 20 and below 19 match neither branch and nothing
            // opens.
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
                context.startActivity(intent);
            } else if (Build.VERSION.SDK_INT == 19) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void markPrefFlag(Context context, String key) {
        // commit() writes synchronously. Only true is ever written here, so a flag set this way
        // stays set.
        SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    public static int getNetworkType(Context context) {
        // Returns 1 for Wi-Fi, 0 for mobile data and -1 for a null context, no active network, a
        // network that is not connected, or any other type.
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;

            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * 附件是不是支持上传或下载
     */
    public static boolean isSupportedAttachment(String name) {
        if (name == null)
            return false;

        boolean result = false;
        // The extension comes back lower-cased, so "A.DOCX" is supported. "html" is listed but
        // "htm" is not.
        String extension = getFileExtension(name);
        String[] attachments = new String[]{"doc", "docx", "ppt", "pptx", "xls",
                "xlsx", "jpg", "jpeg", "bmp", "png", "gif", "zip", "txt", "html"};

        // 被辅助类过滤的附件不支持
        if (com.fsck.k9.helper.StringHelper.isBlank(name))
            return false;

        for (int i = 0; i < attachments.length; i++) {
            if (extension.equals(attachments[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isMainProcess(Context context) {
        // True only when this process's pid and name both match an entry, so a secondary ":remote"
        // process of the same app gives false.
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> list = getRunningAppProcesses(context);
        if (list != null && !list.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo p : list) {
                if (pid == p.pid && p.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String buildEmailAddress(String mobile) {
        String userName = mobile;
        // Chooses one of three mail domains by the first three digits and falls back to a generic
        // domain; "13812345678" takes the first group and "18912345678" the third. No digit check
        // is made, and null throws.
        if (mobile.startsWith("134")
                || mobile.startsWith("135")
                || mobile.startsWith("136")
                || mobile.startsWith("137")
                || mobile.startsWith("138")
                || mobile.startsWith("139")
                || mobile.startsWith("150")
                || mobile.startsWith("151")
                || mobile.startsWith("152")
                || mobile.startsWith("158")
                || mobile.startsWith("159")
                || mobile.startsWith("157")
                || mobile.startsWith("188")
                || mobile.startsWith("147")
                || mobile.startsWith("182")
                || mobile.startsWith("183")) {
            userName += "@139.com";

        } else if (mobile.startsWith("130")
                || mobile.startsWith("131")
                || mobile.startsWith("132")
                || mobile.startsWith("155")
                || mobile.startsWith("156")
                || mobile.startsWith("185")
                || mobile.startsWith("186")) {
            userName += "@wo.com.cn";

        } else if (mobile.startsWith("133")
                || mobile.startsWith("153")
                || mobile.startsWith("180")
                || mobile.startsWith("181")
                || mobile.startsWith("189")) {
            userName += "@189.cn";

        } else {
            userName += "@email.com";
        }
        return userName;
    }

    public static String getLocalVersionInfo(Context context) {
        // Returns "" before saveLocalVersionInfo has ever run.
        SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
        return prefs.getString("local_version_info", "");
    }

    /**
     * 判断是否需要进行beta 版本的更新
     *
     * @return 如果需要更新则返回true, 否则返回false
     */
    public static boolean isBetaUpdateRequired(Context context) {
        // The current version is saved before the comparison, so a second call within the same
        // version sees oldVersion equal to newVersion and returns false. True only for beta to
        // release, or for one beta to a different beta; a first run ("" stored) gives false.
        String oldVersion = getLocalVersionInfo(context);
        String newVersion = getVersionName(context);

        //无论如何，都要保存一次该版本的信息，它将作为升级前的版本信息
        saveLocalVersionInfo(context);

        //由beta -> release
        if (oldVersion != null && oldVersion.endsWith("beta")
                && newVersion != null && !newVersion.endsWith("beta")) {
            return true;

        }

        //beta -> beta 但是版本号已经发生了变化的情况
        if (oldVersion != null && oldVersion.endsWith("beta")
                && newVersion != null && newVersion.endsWith("beta")
                && !oldVersion.equals(newVersion)) {
            return true;
        }
        return false;
    }

    /**
     * 判断用户当前网络是否已经连接至WIFI
     *
     * @param context ：Context
     * @return boolean.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Like isMobileNetworkConnected, this tests only the type and not isConnected.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static String getVersionNameLabel(Context context) {
        // An empty version name becomes "V1.0" and "2.0" becomes "V2.0"; only when the lookup
        // throws is "" returned unprefixed.
        String versionName = "";
        try {
            versionName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "V1.0";
            } else {
                return "V" + versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void saveLocalVersionInfo(Context context) {
        SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Stores getVersionName, which is "" if the lookup failed, so isBetaUpdateRequired then
        // treats the next run as a first run.
        editor.putString("local_version_info", getVersionName(context));
        editor.commit();
    }

    public static boolean handlePgpActivityResult(Activity act,
                                                  int requestCode, int resultCode, Intent data, PgpData pgpData) {
        // Each known request code casts act to the screen that started it (MessageView for
        // decryption, MessageCompose for the others), so a mismatched activity throws
        // ClassCastException. True means the code was handled even when the user cancelled; false
        // lets the caller handle other codes.
        switch (requestCode) {
            case 554106881: // 解密消息
                if (resultCode == Activity.RESULT_OK && data != null) {
                    pgpData.setSignatureUserId(data
                            .getStringExtra("signatureUserId"));
                    pgpData.setSignatureKeyId(data.getLongExtra(
                            "signatureKeyId", 0));
                    pgpData.setSignatureSuccess(data.getBooleanExtra(
                            "signatureSuccess", false));
                    pgpData.setSignatureUnknown(data.getBooleanExtra(
                            "signatureUnknown", false));
                    pgpData.setDecryptedData(data
                            .getStringExtra("decryptedMessage"));
                    ((MessageView) act).showDecryptedData(pgpData);
                }
                return true;
            case 554106884: // 选择签名密钥
                if (resultCode == Activity.RESULT_OK && data != null) {
                    pgpData.setSignatureKeyId(data.getLongExtra("keyId", 0));
                    pgpData.setSignatureUserId(data.getStringExtra("userId"));
                    ((MessageCompose) act).onSignatureKeySelected();
                }
                return true;
            case 554106883: // 选择加密公钥
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // On success the selected key ids are stored; on cancel the keys are cleared.
                    // Either way the compose screen is told that selection finished.
                    pgpData.setEncryptionKeys(data
                            .getLongArrayExtra("selection"));
                    ((MessageCompose) act).onEncryptionKeySelectionDone();
                } else {
                    pgpData.setEncryptionKeys(null);
                    ((MessageCompose) act).onEncryptionKeySelectionDone();
                }
                return true;
            case 554106882: // 加密消息
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Falls back to the "decryptedMessage" extra when "encryptedMessage" is
                    // missing. The compose screen is notified only if one of them gave data, while
                    // a cancel clears the keys and always notifies.
                    pgpData.setEncryptedData(data
                            .getStringExtra("encryptedMessage"));
                    if (pgpData.getEncryptedData() == null) {
                        pgpData.setEncryptedData(data
                                .getStringExtra("decryptedMessage"));
                    }

                    if (pgpData.getEncryptedData() != null) {
                        ((MessageCompose) act).onEncryptedDataCheck();
                    }
                } else {
                    pgpData.setEncryptionKeys(null);
                    ((MessageCompose) act).onEncryptedDataCheck();
                }
                return true;
            default:
                return false;
        }
    }

    public static String getDeviceModel(Context context) {
        // Build.MODEL is read directly and the context is unused; null becomes "".
        String deviceModel = android.os.Build.MODEL;
        if (deviceModel == null) {
            deviceModel = "";
        }
        return deviceModel;
    }

    /**
     * 获取Beta版本首次加载的时间
     *
     * @return 首次加载的时间, 不存在时为0
     */
    public static long getBetaLaunchTime(Context context) {
        // The key is "beta_version_launch_" plus the version name, so every version keeps its own
        // time, and 0 means this version has not been recorded.
        String versionname = getVersionName(context);
        String fieldName = "beta_version_launch_";
        String fieldValue = versionname;
        SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
        long launchtime = prefs.getLong(fieldName + fieldValue, 0);
        //如果在这台手机上不存在当前的beta版本,那么时间初始化为0.
        return launchtime;
    }

    /**
     * 保存beta版本首次启动的时间
     */
    public static void saveBetaLaunchTime(Context context) {
        // Overwrites any earlier time for the same version; shouldShowBetaUpdate relies on this to
        // restart its waiting period.
        String versionname = getVersionName(context);
        String fieldName = "beta_version_launch_";
        String fieldValue = versionname;
        SharedPreferences prefs = Preferences.getPreferences(context).getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        long currentTime = System.currentTimeMillis();

        // 给次版本号加入启动时间
        editor.putLong(fieldName + fieldValue, currentTime);
        editor.commit();

    }


    /**
     * 应用内设置页
     */
    public static void openAppSettings(Context mContext) {
        final Intent i = new Intent();
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. If the details
            // page cannot be opened, the general settings screen is tried, and a second failure is
            // only printed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.fromParts("package", mContext.getPackageName(), null));
            mContext.startActivity(i);

        } catch (Exception e) {
            try {
                mContext.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 转换px为dp
     */
    public static int pxToDp(Context context, float pxVal) {
        // Adds 0.5 before truncating to round: at density 2.0, 25 px gives 12.5 + 0.5 = 13 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxVal / scale + 0.5f);
    }

    public static Rect getCenterCropRect(int bitmap_width, int bitmap_height, int vg_width, int vg_height, ImageView.ScaleType mScaleType) {
        // For CENTER_CROP it returns the centred part of the bitmap that has the view's aspect
        // ratio. Bitmap 400x200 in view 100x100: 2 > 1, width = 200, rect (100,0,300,200). Bitmap
        // 200x400 instead: height = 200, rect (0,100,200,300). Other scale types get the whole
        // bitmap.
        if (mScaleType == ImageView.ScaleType.CENTER_CROP) {
            float bitmap_aspectratio = (float) bitmap_width / (float) bitmap_height;
            float vg_aspectratio = (float) vg_width / (float) vg_height;
            if (bitmap_aspectratio > vg_aspectratio) {
                int width = (int) (vg_aspectratio * bitmap_height);
                return new Rect((bitmap_width - width) / 2, 0,
                        width + (bitmap_width - width) / 2, bitmap_height);
            } else {
                int height = (int) (bitmap_width / vg_aspectratio);
                return new Rect(0, (bitmap_height - height) / 2, bitmap_width,
                        height + (bitmap_height - height) / 2);
            }
        } else {
            return new Rect(0, 0, bitmap_width, bitmap_height);
        }
    }

    /**
     * 判断一个号码有无对应的189邮箱地址
     * address can be email or phone number
     *
     * @param context：Context
     * @param address          ： String
     * @return String.
     */
    public static String ensure189Address(final Context context, String address) {
        // Looks up the stored report entry for the address; when one exists its value plus the 189
        // domain is returned, otherwise the address is returned as given. An entry saved as ""
        // counts as missing.
        String mainAddr = getReportInfo(context, address);
        if (TextUtils.isEmpty(mainAddr)) {
            return address;
        }
        return mainAddr + "@189.cn";
    }


    public static boolean checkNetworkAndNotify(final Activity activity) {
        // A null activity gives a null network and returns false without a toast. The toast is
        // posted through K9Activity.runIfActive, so another Activity type fails the cast, which is
        // caught and printed.
        NetworkInfo info = getActiveConnectedNetwork(activity);
        if (info == null) {
            if (activity != null) {
                try {
                    ((K9Activity) activity).runIfActive(new Runnable() {
                        public void run() {
                            showShortToast(activity, activity.getResources().getString(StringRes.networkUnavailable));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }

    public static NetworkInfo getActiveConnectedNetwork(Context context) {
        // Unlike isWifiConnected, this requires isConnected, so a network that is still connecting
        // counts as none.
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return null;
        }

        return networkInfo;
    }


    public static void setFileIcon(ImageView iv, String name) {
        // The icon chosen by getFileIconRes; a null name gets the default icon.
        int id = getFileIconRes(name);
        iv.setImageResource(id);
    }

    /**
     * 转换dp为px
     */
    public static int dpToPx(Context context, float dpVal) {
        // Rounds by adding 0.5: at density 1.5, 10 dp gives 15 + 0.5 = 15 px after truncation.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    public static boolean isPopAccount(Account account) {
        // Returns false when the store host starts with "pop" (any case) and true otherwise; an
        // unparsable store URI also gives true.
        URI StoreURI = null;
        try {
            StoreURI = new URI(account.getStoreUri());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return true;
        }


        if (StoreURI.getHost().toLowerCase().startsWith("pop")) {
            return false;
        }

        return true;
    }

    /**
     * 自定义视图的测量过程中获取宽高的方法
     */
    public static int resolveMeasureSize(int measureSpec, int size) {
        // EXACTLY takes the spec size, AT_MOST caps the wanted size and UNSPECIFIED keeps it:
        // wanted 500 gives 200 under EXACTLY 200, 300 under AT_MOST 300, and 500 when unspecified.
        int mode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case View.MeasureSpec.EXACTLY:
                size = specSize;
                break;
            case View.MeasureSpec.AT_MOST:
                size = Math.min(size, specSize);
                break;
            case View.MeasureSpec.UNSPECIFIED:
                break;
        }

        return size;
    }

    /**
     * 获得float类型的转换串
     *
     * @param scale 小数点后位数
     * @return 转换串
     */
    public static String getFloatFormat(int scale) {
        // Builds a format string for String.format: 2 gives "%.2f", so 3.14159 prints as "3.14".
        return "%." + scale + "f";
    }

    /**
     * 获取设备信息
     */
    public static String getDeviceInfo() {
        // Joins brand, model, "Android" and the release with single spaces.
        StringBuilder sb = new StringBuilder();
        sb.append(Build.BRAND).append(" ");
        sb.append(Build.MODEL).append(" ");
        sb.append("Android").append(" ");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    /**
     * 获取字体高度
     *
     * @param paint 字体的画笔
     * @return 字体的高度
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so the result is |ascent| minus descent: ascent
        // -30 and descent 8 give 22.
        return Math.abs(fm.ascent) - fm.descent;
    }

    /**
     * 计算图片缩放的大小
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        // options must already hold outWidth and outHeight from a bounds-only decode. The smaller
        // rounded ratio is used, so neither side drops much below its request: 4000x3000 for
        // 1000x1000 gives ratios 3 and 4 and returns 3.
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 计算出实际宽度和目标宽度的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * 按2的幂缩小解码图片，宽高仍不小于size（用于size x size的缩略图）
     */
    public static Bitmap decodeForThumb(String path, int size) {
        // The first decode only fills the bounds. The sample then doubles while both halved sides
        // stay at least size: 4000x3000 with size 500 goes 2, then 4 (1000x750), and stops before
        // 8 because 375 < 500, so the bitmap decodes at 1000x750.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        opts.inSampleSize = sample;
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * 获取手机自动上报的用户信息
     *
     * @param realMainAddress String
     * @return String
     */
    public static String getReportInfo(Context context,
                                       String realMainAddress) {
        String userName;
        // Keys are "Main" plus the address in the "REPORT_INFO" file, read under the same lock
        // that saveReportInfo and clearReportInfo use; a missing entry gives "".
        SharedPreferences sharedPreferences = context.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sharedPreferences) {
            userName = sharedPreferences.getString("Main" + realMainAddress, "");
            return userName;
        }
    }

    public static void showSoftInput(Context context, View edittext) {
        try {
            // Failures such as a missing input service are swallowed; showSoftInput2 requests
            // focus first, which this method does not.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edittext, 0);
        } catch (Exception e) {
        }
    }


    /**
     * 获取当前应用的versionCode
     */
    public static int getVersionCodeSafe(Context context) {
        // Same result as getVersionCode: 0 when the package lookup fails.
        PackageManager pm = context.getPackageManager();
        int value = 0;
        try {
            value = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Bitmap decodeAttachmentBitmap(Context context, String dir, long id, int width, int height) {
        try {
            // The stream is opened twice because the bounds pass consumes the first one. Any
            // failure, including a missing attachment, prints and returns null.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(AttachmentProvider.getAttachmentUri(dir, id, true)), null, options);
            options.inSampleSize = CommonUtils.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(AttachmentProvider.getAttachmentUri(dir, id, true)), null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 计算inSampleSize，用于压缩图片
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的宽度
        int width = options.outWidth;
        // Starts from the smaller rounded ratio like calculateInSampleSize, then raises the sample
        // one step at a time until the decoded pixel count is at most twice the requested one.
        // Used only by compressImage.
        int height = options.outHeight;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            // 计算出实际宽度和目标宽度的比率
            int widthRatio = Math.round((float) width / (float) reqWidth);
            int heightRatio = Math.round((float) height / (float) reqHeight);
            inSampleSize = Math.min(widthRatio, heightRatio);
        }
        float totalPixels = width * height;

        // 压缩后我们图片的最大像素为目标像素的两倍
        float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Example 4000x3000 for 2000x100: the ratios 2 and 30 give 2, and the cap is 400,000
        // pixels. 12,000,000 / 4, / 9, / 16 and / 25 all exceed it, and the loop stops at 6 with
        // 333,333.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * 使用系统图片加载器来加载图片作为一个选项
     *
     * @param curi    系统相册的Uri
     */
    public static Bitmap decodeAttachmentBitmapWithFallback(Context context, String dir, long id, int width, int height,
                                                            Uri curi) {
        // Without a fallback Uri this is decodeAttachmentBitmap. Otherwise the attachment Uri is
        // probed first and curi is used only when the probe throws.
        if (curi == null) {
            return decodeAttachmentBitmap(context, dir, id, width, height);
        } else {
            try {
                Uri uri = AttachmentProvider.getAttachmentUri(dir, id, true);
                try {
                    // ensureFile is called only as a check here; its exception is what switches
                    // decoding to curi.
                    new AttachmentProvider().ensureFile(uri, null); // try an query
                } catch (Exception ex) {
                    uri = curi;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
                options.inSampleSize = CommonUtils.calculateInSampleSize(options, width, height);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static Bitmap decodeFileBitmap(Context context, final File file, int width, int height) {
        // Same two-pass decode on a file Uri; every failure, including a missing file, returns
        // null silently.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Uri uri = Uri.fromFile(file);
            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            options.inSampleSize = CommonUtils.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            uri = Uri.fromFile(file);
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
        } catch (Exception e) {
        }
        return null;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int vg_width, int vg_height, ImageView.ScaleType mScaleType) {
        // The source rect crops for CENTER_CROP and the destination rect shrinks for FIT_XY, so
        // CENTER_CROP fills the full view size while FIT_XY keeps the bitmap's ratio inside it.
        // The input bitmap is left untouched and a new ARGB_8888 bitmap is returned.
        Rect srcRect = getCenterCropRect(bitmap.getWidth(), bitmap.getHeight(), vg_width, vg_height, mScaleType);
        Rect destRect = getFitXyRect(bitmap.getWidth(), bitmap.getHeight(), vg_width, vg_height, mScaleType);

        Bitmap destBitmap = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas_1 = new Canvas(destBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas_1.drawBitmap(bitmap, srcRect, destRect, paint);
        return destBitmap;
    }

    public static Rect getFitXyRect(int bitmap_width, int bitmap_height, int imageView_width, int imageView_height, ImageView.ScaleType mScaleType) {
        // For FIT_XY the bitmap's aspect ratio is fitted inside the view from the top-left: bitmap
        // 400x200 in view 100x100 gives (0,0,100,50). Other scale types get the full view size.
        if (mScaleType == ImageView.ScaleType.FIT_XY) {
            float bitmap_aspectratio = (float) bitmap_width / (float) bitmap_height;
            float imageView_aspectratio = (float) imageView_width / (float) imageView_height;
            if (bitmap_aspectratio > imageView_aspectratio) {
                return new Rect(0, 0, imageView_width, (int) (imageView_width / bitmap_aspectratio));
            } else {
                return new Rect(0, 0, (int) (imageView_height * bitmap_aspectratio), imageView_height);
            }

        }
        return new Rect(0, 0, imageView_width, imageView_height);
    }

    /**
     * 判断一个包名的程序是否存在
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        Intent intent = null;
        try {
            // Null means the package is not installed, has no launcher activity, or the lookup
            // threw.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
        }
        return intent;
    }


    /**
     * 判断该{@link android.content.Intent}是否可以找到可以响应的{@link android.app.Activity}
     *
     * @param context 上下文
     * @param intent  intent作为启动Activity的意图
     * @return 可以找到true, 否则false
     */
    public static boolean isIntentResolvable(final Context context, final Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category, which is
        // what an implicit startActivity needs.
        List<ResolveInfo> results = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (results != null)
            return !results.isEmpty();
        return false;
    }

    public static String getAccountUserName(Account account) {

        // Takes the last colon-separated field of the store URI's user info and URL-decodes it, so
        // "a:b%40c" gives "b@c". An unparsable URI leaves "".
        URI uri = null;
        String account_user = "";
        try {
            uri = new URI(account.getStoreUri());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uri != null) {
            String[] lp = uri.getUserInfo().split(":");
            try {
                account_user = URLDecoder.decode(lp[lp.length - 1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                account_user = lp[lp.length - 1];
            }
        }

        return account_user;
    }

    /**
     * 强制隐藏键盘
     */
    public static void hideSoftInput(Context context, EditText edit) {
        // Flag 0 hides the keyboard even if the user opened it explicitly, unlike HIDE_NOT_ALWAYS
        // in hideKeyboard.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * 禁止键盘显示
     */
    public static void disableSoftKeyboard(final Activity activity, EditText editText) {
        // Up to API 10 the field's input type is cleared. Later versions hide the soft input for
        // the window and call setShowSoftInputOnFocus(false) by reflection; the method is looked
        // up on DrawableEditView, and any failure to invoke it on editText is caught and printed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                final Method setShowSoftInputOnFocus = DrawableEditView.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存手机自动上报的用户信息
     *
     * @param realMainAddress String
     * @param newAddress      String
     */
    public static void saveReportInfo(Context context,
                                      String realMainAddress, String newAddress) {
        // Stores newAddress under "Main" plus the address, under the same lock as the read and the
        // removal. clearAccountData saves "" here, which ensure189Address treats like no entry.
        SharedPreferences sharedPreferences = context.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Main" + realMainAddress, newAddress);
            editor.commit();
        }
    }

    public static String getVersionName(Context context) {
        // Returns "" when the lookup fails, which the beta checks treat as a non-beta version.
        String version = "";
        try {
            version = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 获取apm 上报渠道id
     */
    public static int getApmChannelId() {
        // Parses what follows the first underscore: "channel_12" gives 12. "x_channel_3" fails to
        // parse and gives -1, and so does a missing or non-matching value.
        String channelStr = CommonUtils.getMetaDataString(K9.app.getApplicationContext(), "UED_APM_APP_CHANNEL");
        int channel = -1;
        try {
            if (channelStr != null && channelStr.contains("channel_")) {
                channel = Integer.parseInt(channelStr.substring(channelStr.indexOf("_") + 1));

            }

        } catch (Exception e) {
        }
        return channel;
    }

    public static int getMaskedAction(MotionEvent event) {
        // Masking with ACTION_MASK drops the pointer-index bits, so a second finger's pointer-down
        // reads as ACTION_POINTER_DOWN.
        return event.getAction() & MotionEvent.ACTION_MASK;
    }


    public static boolean isVersionAtLeast(Context context, String packageName, int minVersionCode) throws PackageManager.NameNotFoundException {
        // True when the installed version code is at least minVersionCode; a package that is not
        // installed throws NameNotFoundException to the caller.
        int cv = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        return (minVersionCode - cv) <= 0;
    }

    /**
     * 加时间戳
     */
    public static String appendTimestamp(String oldStr) {
        // The current milliseconds are appended directly, with null treated as an empty prefix.
        if (oldStr == null)
            return String.valueOf(System.currentTimeMillis());
        else
            return oldStr + System.currentTimeMillis();
    }
    /**
     * 申请权限，如果是6.0，需要动态申请权限
     *
     * @param permissions 需要的权限
     */

    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Only permissions not yet granted are requested. True means a request was sent and its
        // result will reach the activity's permission callback with requestCode; false means all
        // were already granted.
        List<String> needRequests = new ArrayList<String>();
        String tips = "";
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) !=
                    PackageManager.PERMISSION_GRANTED) {
                needRequests.add(p);
            }
        }
        for (int i = 0; i < needRequests.size(); i++) {
            if (i == 0) {
                tips += getPermissionLabel(activity, needRequests.get(i));
            } else {
                tips += "、" + getPermissionLabel(activity, needRequests.get(i));
            }
        }

        if (needRequests.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    needRequests.toArray(new String[needRequests.size()]), requestCode);
            return true;
        }
        return false;
    }

    /**
     * Get Permission info,such as:存储
     */
    public static String getPermissionLabel(Activity activity, String permission) {
        PackageManager pm;
        try {
            // Returns the label of the permission's group; an unknown permission or any lookup
            // error gives "".
            pm = activity.getPackageManager();
            PermissionInfo pi = pm.getPermissionInfo(permission, 0);
            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, 0);
            CharSequence group = pgi.loadLabel(pm);
            return group.toString();
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 是否拥有权限
     *
     * @return 返回true才可以继续,false就是没有权限
     */
    public static boolean hasAllPermissions(Context mContext, String[] pArr) {
        // An empty array passes, and the loop stops at the first permission that is not granted.
        for (String per : pArr) {
            if (ContextCompat.checkSelfPermission(mContext, per) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;

    }

    public static String normalizeAddress(String address, boolean needDomain) {
        try {
            if (TextUtils.isEmpty(address)) {
                return "";
            }
            if (!address.contains("@")) {//没有@就是普通手机号码
                if (CommonUtils.isMobileNumber(address)) {
                    String address2 = CommonUtils.maskPhoneNumber(address);
                    address = address2;
                }
            } else { //带@就是邮箱
                // Splits at the first '@', unlike getLocalPart, which uses the last.
                String useId = address.substring(0, address.indexOf("@"));
                String domain = address.substring(address.indexOf("@") + 1, address.length());//域名

                if (CommonUtils.isMobileNumber(useId)) {
                    useId = maskPhoneNumber(useId);
                }
                address = useId + (needDomain == true ? ("@" + domain) : "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    //压缩图片
    public static void compressImage(File originFile, float widthAndHeight, float
            compressImageQuality, File localFile) {
        String path = originFile.getPath();//原图存储路径
        File f = originFile;
        long originSize = f.length();
        // The byte budget is the original file size times the quality factor: a 2,000,000-byte
        // file with 0.3 allows 600,000 bytes.
        long imageSize = new Long((long) (originSize * compressImageQuality));//图片压缩后的最大字节数
        Log.e("ImageCompress", "srcSize:" + originSize);
        Log.e("ImageCompress", "maxSize:" + imageSize);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;
        int newHeight = (int) (srcHeight * widthAndHeight);
        int newWidth = (int) (srcWidth * widthAndHeight);

        Bitmap b;
        // The target size is the source size times widthAndHeight, and the sample keeps the
        // decoded pixel count within twice the target. A failed decode returns without writing
        // anything.
        options.inSampleSize = calculateSampleSize(options, newWidth, newHeight);

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try {
            b = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // If the target bitmap cannot be allocated, widthAndHeight drops by 0.1 and the size is
        // recomputed; when the factor reaches 0, the method gives up without writing.
        Bitmap scaled = null;
        // 创建目标大小的图片，失败时逐步缩小0.1倍
        while (scaled == null && newWidth > 0 && newHeight > 0) {
            try {
                scaled = Bitmap.createBitmap(newWidth, newHeight,
                        Bitmap.Config.ARGB_8888);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (scaled != null)
                continue;
            // 当获取的图片为空时，再次缩小0.1倍（新图片缩小0.1倍，px减小0.1倍）
            widthAndHeight -= 0.1;
            if (widthAndHeight <= 0)
                break;
            newWidth = (int) (srcWidth * widthAndHeight);// 新图片的宽
            newHeight = (int) (srcHeight * widthAndHeight);// 新图片的高
        }

        if (scaled == null)
            return;

        // After the real decode, outWidth and outHeight hold the sampled size, so these factors
        // stretch the decoded bitmap to fill the target when drawn centred about its midpoint.
        float scaleX = (float) newWidth / (float) options.outWidth;
        float scaleY = (float) newHeight / (float) options.outHeight;
        float px = (float) newWidth / 2;
        float py = (float) newHeight / 2;
        //计算变换矩阵
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);

        Canvas canvas = new Canvas(scaled);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(b, px - b.getWidth() / 2, py - b.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        b.recycle();

        ByteArrayOutputStream out = null;
        try {
            ExifInterface seb = new ExifInterface(path);
            // The EXIF orientation of the original file is applied as a 90, 180 or 270 degree
            // rotation; other values leave the image unrotated.
            int ori = seb.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            int angle = 0;
            if (ori > 0)
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }

            Matrix matrix2 = new Matrix();
            if (angle == 90)
                matrix2.postRotate(90);
            else if (angle == 180)
                matrix2.postRotate(180);
            else if (angle == 270)
                matrix2.postRotate(270);

            b = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(),
                    matrix2, true);
            // 实例化ByteArrayOutputStream对象
            out = new ByteArrayOutputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }

        // 以质量90压缩图片，放入out对象中
        int quality = 90;
        // Starts at JPEG quality 90 and lowers it by 10 while the output is over budget, stopping
        // at 0, so at most nine extra encodes run and the result can still exceed the budget.
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);

        if (out.toByteArray().length > imageSize) {
            while (true) {
                out.reset();
                quality -= 10;//压缩质量
                quality = Math.max(0, quality);// 为了防止quality小于0
                b.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.toByteArray().length <= imageSize || quality == 0)
                    break;
            }
        }

        b.recycle();//bitmap对象使用后，一定要释放内存
        // The bytes go to localFile only when every step succeeded; every earlier failure returns
        // before this point.
        writeStreamToFile(out, localFile);
    }

    public static void writeStreamToFile(ByteArrayOutputStream out, File file) {
        // Write and close failures are only printed, so the caller cannot tell whether the file
        // was written.
        FileOutputStream fout = null;
        BufferedOutputStream bos = null;
        try {
            fout = new FileOutputStream(file);
            bos = new BufferedOutputStream(fout);
            bos.write(out.toByteArray());
            bos.flush();
        } catch (FileNotFoundException e) {
            try {//关闭数据流
                if (out != null)
                    out.close();
                if (fout != null)
                    fout.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            try {//关闭数据流
                if (out != null)
                    out.close();
                if (fout != null)
                    fout.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {//关闭数据流
                if (out != null)
                    out.close();
                if (fout != null)
                    fout.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    private static boolean matchesPattern(String pattern, String workedNum) {
        // find() accepts a match anywhere, so the pattern must carry its own ^ and $ to test the
        // whole string.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(workedNum);
        return m.find();
    }

    /**
     * 根据字节数格式化大小
     */
    public static String formatFileSize(long paramLong) {
        // Units are 1024-based and each threshold is strictly greater than one unit, so exactly
        // 1024 bytes prints "1024B".
        DecimalFormat localDecimalFormat = new DecimalFormat("###.#");
        double d1 = paramLong;
        double d2 = d1 / 1099511627776.0D;
        double d3 = d1 / 1073741824.0D;
        double d4 = d1 / 1048576.0D;
        double d5 = d1 / 1024.0D;
        String str;
        if (d2 > 1.0D) {
            str = localDecimalFormat.format(d2) + "T";
        } else if (d3 > 1.0D) {
            // Gigabytes, megabytes and kilobytes are rounded half-up to a whole number, so 1536
            // bytes gives "2K"; only terabytes keep one decimal, such as "1.5T".
            d3 = ((int) (d3 + 0.5D)) / 1.0D;
            str = localDecimalFormat.format(d3) + "G";
        } else if (d4 > 1.0D) {
            d4 = ((int) (d4 + 0.5D)) / 1.0D;
            str = localDecimalFormat.format(d4) + "M";
        } else if (d5 > 1.0D) {
            d5 = ((int) (d5 + 0.5D)) / 1.0D;
            str = localDecimalFormat.format(d5) + "K";
        } else {
            str = localDecimalFormat.format(d1) + "B";
        }
        return str;
    }

    // ---- members the screens share (toasts, sizes, network, flags, accounts)

    public static void showToast(Context context, String message) {
        // A null context is ignored rather than passed to Toast.makeText.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showTip(Context context, String message) {
        showToast(context, message);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    public static void showPromptToast(Context context, String message) {
        showToast(context, message);
    }

    /** A toast that stays longer, for an error or a limit the user must read. */
    public static void showErrorToast(Context context, String message) {
        // Does nothing for a null context.
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showWarningToast(Context context, String message) {
        showErrorToast(context, message);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Focuses the view and opens the soft keyboard for it. */
    public static void showSoftInput2(Context context, View view) {
        // A null view is ignored; focus is requested first so the input method has a focused
        // target.
        if (view == null) {
            return;
        }
        view.requestFocus();
        showSoftInput(context, view);
    }

    public static void showKeyboard(Context context, View view) {
        showSoftInput2(context, view);
    }

    public static String cleanPhoneNumber(String number) {
        // Alias of normalizePhoneNumber; the next two methods are too.
        return normalizePhoneNumber(number);
    }

    public static String normalizePhone(String number) {
        return normalizePhoneNumber(number);
    }

    public static String stripPhonePrefix(String number) {
        return normalizePhoneNumber(number);
    }

    /** The 189 address of an address whose local part is a mobile number, in its plain form. */
    public static String formatPhoneAccount(String address) {
        // "+86 133-1234-5678@x" has a mobile local part, so it becomes "13312345678" plus the 189
        // domain; a non-mobile local part returns the address unchanged.
        String local = getLocalPart(address);
        if (isMobileNumber(local)) {
            return normalizePhoneNumber(local) + "@189.cn";
        }
        return address;
    }

    /** The connected active network, or null. */
    public static NetworkInfo getActiveNetwork(Context context) {
        return getActiveConnectedNetwork(context);
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        return getActiveConnectedNetwork(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        // True only for an active network that is also connected.
        return getActiveConnectedNetwork(context) != null;
    }

    /** 1 on Wi-Fi, 0 on mobile data, -1 otherwise. */
    public static int getNetworkType2(Context context) {
        // Same codes as getNetworkType.
        return getNetworkType(context);
    }

    public static boolean isHttpUrl(String s) {
        return AppUtils.isHttpUrl(s);
    }

    public static boolean isQosSupported(Context context) {
        return AppUtils.isQosSupported(context);
    }

    public static boolean getFlag(Context context, String key) {
        return getPrefBoolean(context, key);
    }

    public static void setFlag(Context context, String key) {
        // Can only set the flag to true.
        markPrefFlag(context, key);
    }

    public static String getAccountAlias(Context context, String email) {
        return AppUtils.getAccountAlias(context, email);
    }

    /** The address avatars of the account are kept under (its 189 address when it has one). */
    public static String getAvatarEmail(Context context, String email) {
        return ensure189Address(context, email);
    }

    public static String getAccountName(Context context, String email) {
        return getLocalPart(email);
    }

    public static String encodeAccountName(Context context, String email) {
        // For addresses that AccountUtils.is189Address accepts, AccountUtils.getPhoneNumber's
        // result is returned; any other address comes back unchanged, and the context is unused.
        return AccountUtils.is189Address(email) ? AccountUtils.getPhoneNumber(email) : email;
    }

    public static String getCredential(Account account) {
        return getAccountUserName(account);
    }

    public static String getDomain(String email) {
        return getEmailDomain(email);
    }

    public static void setFileTypeIcon(ImageView iv, String name) {
        setFileIcon(iv, name);
    }

    public static boolean isShareableImage(String path) {
        return isImageFile(path);
    }

    public static void openPermissionSettings(Context context) {
        openAppSettings(context);
    }

    /** The external storage's path when it is mounted, else null. */
    public static String getStoragePath(Context context) {
        // Null unless the external storage state is exactly MEDIA_MOUNTED, so read-only media also
        // gives null.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return null;
        }
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean hasStoragePermission(Context context) {
        // Checks WRITE_EXTERNAL_STORAGE only.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The folder at the path, created when missing. */
    public static File getOrCreateDir(String path) {
        File dir = new File(path);
        // The result of mkdirs is ignored, so the returned File may still not exist.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File ensureDirectory(String path) {
        return getOrCreateDir(path);
    }

    /** A subject on one line: runs of white space become one space. */
    public static String formatTitle(String subject) {
        // "Re:\n  hi\tthere " becomes "Re: hi there"; null becomes "".
        return subject == null ? "" : subject.replaceAll("\\s+", " ").trim();
    }

    /** Remembers the account the user signed in with (its address and login name). */
    public static void saveLoginAccount(Context context, String email, String loginName) {
        // Overwrites any earlier sign-in; commit() writes before returning.
        context.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("name", loginName).commit();
    }

    /** The address of the signed-in account, or null when nobody signed in. */
    public static String getLoginInfo(Context context) {
        // Reads only the stored address; the login name saved alongside it is not returned.
        return context.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE).getString("email", null);
    }

    /** Forgets what is kept about the address: sign-in, report info and main account. */
    public static void clearAccountData(Context context, String email) {
        SharedPreferences login = context.getSharedPreferences("LOGIN_INFO", Context.MODE_PRIVATE);
        // The sign-in record is cleared only when it belongs to this address. The report entry is
        // overwritten with "" rather than removed, and the major account is reset through
        // AppUtils.
        if (email != null && email.equals(login.getString("email", null))) {
            login.edit().clear().commit();
        }
        saveReportInfo(context, email, "");
        AppUtils.saveMajorAccount(context, email, null);
    }

    public static File ensureDir(String path) {
        return getOrCreateDir(path);
    }

    public static String getUserName(Account account) {
        return getAccountUserName(account);
    }

    /** The token of a signed-in (189) account, "" when it has none. */
    public static String getAccessToken(Account account) {
        // A null account gives ""; otherwise AccountUtils.getWgtkToken's result is returned
        // unchanged.
        return account == null ? "" : AccountUtils.getWgtkToken(account);
    }

    public static String getAccountToken(Account account) {
        return getAccessToken(account);
    }

    public static String getApiToken(Account account) {
        return getAccessToken(account);
    }

    public static String getSessionId(Account account) {
        return getAccessToken(account);
    }

    /** An account that can reach the service: it has its sign-in name. */
    public static boolean isAccountReady(Account account) {
        // Ready means a non-null account whose store URI yields a non-empty user name.
        return account != null && !TextUtils.isEmpty(getAccountUserName(account));
    }

    public static boolean hasAdvancedFeatures(Account account) {
        return AccountUtils.is189Account(account);
    }

    public static String getNickname(Account account) {
        // Returns the account's UUID, or null for a null account.
        return account == null ? null : account.getUuid();
    }

    public static String getLoginName(Account account) {
        // The part of the account's e-mail before the last '@', "" if it has none.
        return account == null ? null : getLocalPart(account.getEmail());
    }

    public static String getAccountNumber(Account account) {
        return getLoginName(account);
    }

    /** The name the service knows the address by (its 189 address when it has one). */
    public static String getApiAccount(Context context, String email) {
        return ensure189Address(context, email);
    }

    public static String getAlias(Context context, String address) {
        return getAvatarEmail(context, address);
    }

    public static boolean isAppInForeground(Context context) {
        // Inverts isAppInBackground, so a null or empty process list reads as foreground.
        return !isAppInBackground(context);
    }

    public static String getDeviceId(Context context) {
        // Returns the system's ANDROID_ID setting for this device.
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getAppMetaData(Context context, String key) {
        return getMetaDataString(context, key);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /** What the service is told about this client: platform and version. */
    public static String getClientInfo(Context context, String email) {
        // The email argument is unused; the result is "android_" followed by this app's version
        // name, or just "android_" when the lookup failed.
        return "android_" + getVersionName(context);
    }
}
