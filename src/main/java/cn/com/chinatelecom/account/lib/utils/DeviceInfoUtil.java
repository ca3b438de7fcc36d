/*
 * Collects device, SIM, network and package facts for the SDK and derives a few values from them.
 * Most getters catch their own exceptions and fall back to an empty string, -1 or false, and the
 * Logger calls in those catch blocks discard their input, so callers never see the failures. The
 * dual-SIM helpers read IMEI and IMSI per slot by reflection, and getImeiAndImsi joins the four
 * values into one dash-separated string that isImeiAndImsiEquals and getOperatorType split back
 * apart. The user agent is cached in a static field shared by all callers.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import cn.com.chinatelecom.account.lib.cache.CacheHelper;
import cn.com.chinatelecom.account.lib.mulutils.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;

public class DeviceInfoUtil {

    private static final String TAG = DeviceInfoUtil.class.getCanonicalName();

    /**
     * Cache for getUserAgentInstance; it stays empty until a lookup succeeds, so each call retries
     * while it is empty.
     */
    static String userAgent = "";

    /**
     * Below KitKat the agent is not read here: a UserAgentLoader is posted to the main looper and
     * its result is not awaited, so this call returns the current, possibly empty, cached value.
     * From KitKat on, WebSettings supplies the value directly and it is cached. A null context
     * also just returns the cached value.
     */
    public static synchronized String getUserAgentInstance(final Context mContext) {
        try {
            if (!TextUtils.isEmpty(userAgent)) {
                return userAgent;
            }
            if (null != mContext) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Handler mHandler = new Handler(mContext.getMainLooper());
                    mHandler.post(new UserAgentLoader(mContext));
                } else {
                    userAgent = WebSettings.getDefaultUserAgent(mContext);
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "getUserAgent throw Exception:", e);
        }
        return userAgent;
    }

    /** A random id of this installation, made once and kept in the SDK's preferences. */
    public static synchronized String getUserGUID(Context context) {
        String guid = CacheHelper.getSharedPreferencePrivateString(context, "userGUID", "");
        // An empty stored value means no id exists yet; commit writes synchronously, and the
        // method lock keeps two threads from storing different ids.
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            CacheHelper.getSharedPreferencePrivateEditor(context).putString("userGUID", guid).commit();
        }
        return guid;
    }

    /**
     * 获取IMEI号
     */
    public static String getIMEI(Context context) {
        String imei = "";
        try {
        // When PermissionChecker.hasPermission is false the empty string is returned; otherwise
        // the result is whatever getDeviceId gives, which may be null.
        if (!PermissionChecker.hasPermission(context)) {
            return imei;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            Logger.w(TAG, "getIMEI throw Exception:", e);
        }
        return imei;
    }

    /**
     * 获取IMSI号
     */
    public static String getIMSI(Context context) {
        String imsi = "";
        try {
        // Uses the same permission gate as getIMEI; a null from getSubscriberId is passed through,
        // and any exception leaves the empty string.
        if (!PermissionChecker.hasPermission(context)) {
            return imsi;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi  = tm.getSubscriberId();
        } catch (Exception e) {
            Logger.w(TAG, "getIMSI throw Exception:", e);
        }
        return imsi;
    }

    /**
     * 获取 ISPType
     */
    public static String getISPType(String imsi) {
        String spType = "";
        if (!TextUtils.isEmpty(imsi)) {
            // Matches fixed five-character prefix groups; for example an IMSI starting "46011"
            // gives "ct". A null, empty or unmatched IMSI gives the empty string.
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46004") || imsi.startsWith("46007")) {
                // 中国移动
                spType = "cm";
            } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                spType = "ct";
            } else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009")) {
                // 中国联通
                spType = "cu";
            }
        }
        return spType;
    }

    /**
     * 获取设备的OS
     */
    public static String getSysVersion() {
        String os = "";
        try {
            // For example, release "9" gives "android9".
            os = "android" + Build.VERSION.RELEASE;
        } catch (Exception e) {
            Logger.w(TAG, "getSysVersion throw Exception:", e);
        }
        return os;
    }

    /**
     * 获取本机IP地址
     */
    public static String getLocalIpAddr() {
        String ip = "";
        try {
            // Walks every address of every interface and keeps overwriting ip, so the result is
            // the last non-loopback address in enumeration order, IPv4 or IPv6; if none exists the
            // result is "".
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.w(TAG, "getLocalIpAddr throw Exception:", ex);
        }
        return ip;
    }

    /**
     * 获取网络状态
     */
    public static String getNetworkType(Context context) {
        String strNetworkType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Wi-Fi reports its type name such as "WIFI"; any other type reports its subtype
                // name, for example "LTE" on a mobile link. With no active network the result is
                // "".
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    strNetworkType = networkInfo.getTypeName();
                } else {
                    strNetworkType = networkInfo.getSubtypeName();
                }
            }
        }
        return strNetworkType;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Returns true as soon as any known network is in the CONNECTED state; a null or empty
            // list leaves false.
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断应用是否已安装
     */
    public static boolean isExistPackageInfo(Context context, String packageName) {
        boolean isExist = false;
        // Existence is judged only by getPackageInfo returning non-null, so an empty name or a
        // null context also counts as not installed.
        PackageInfo pinfo = getPackageInfo(context, packageName);
        if (pinfo != null) {
            isExist = true;
        }
        return isExist;
    }

    /**
     * 获取指定应用的包信息
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName) && context != null) {
            PackageInfo pinfo = null;
            try {
                PackageManager manager = context.getPackageManager();
                // GET_SIGNATURES is requested so the signatures array is filled for
                // getAppSignatureToMD5; an unknown package gives null.
                pinfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(TAG, "getPackageInfo throw Exception:", e);
            }
            return pinfo;
        } else {
            return null;
        }
    }

    /**
     * Hashes only the first signing certificate with MD5 and hex-encodes the 16-byte digest
     * through StringUtil.toHex. A null argument, a missing or empty signatures array, or any other
     * failure returns "".
     */
    public static String getAppSignatureToMD5(Context context, PackageInfo packageInfo){
        String signature = "";
        if(context != null && packageInfo != null) {
            try {
                Signature sig = packageInfo.signatures[0];
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(sig.toByteArray());
                signature = StringUtil.toHex(digest);
            } catch (Exception e) {
                Logger.e(TAG, "getAppSignature throw Exception:", e);
            }
        }
        return signature;
    }

    /**
     * Computes the same digest as the two-argument form, but for this app's own package, read
     * afresh from the PackageManager; any failure returns "".
     */
    public static String getAppSignatureToMD5(Context context){
        String signature = "";
        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo packageInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(sig.toByteArray());
            signature = StringUtil.toHex(digest);
        } catch (Exception e) {
            Logger.e(TAG, "getAppSignature throw Exception:", e);
        }
        return signature;
    }


    public static String getAppSelfVersion(Context context){
        // Delegates to getPackageInfo for this package; a missing package or an empty versionName
        // gives "".
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return getAppSelfVersion(info);
    }


    public static String getAppSelfVersion(PackageInfo preInfo){
        String pckVersion = "";
        if (preInfo != null) {
            pckVersion = preInfo.versionName;
            // Turns a null versionName into "" so callers never receive null.
            if (TextUtils.isEmpty(pckVersion)) {
                pckVersion = "";
            }
        }
        return pckVersion;
    }

    /**
     * 获取应用的名称
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // The name is the application label resolved through loadLabel, not the package name.
            appName = info.applicationInfo.loadLabel(pm).toString();
            if (TextUtils.isEmpty(appName)) {
                appName = "";
            }
            return appName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "getAppName throw Exception:", e);
        }
        return "";
    }

    /**获取是否是root用户
     */
    public static boolean isRoot(){
        boolean root = false;
        try {
            // Root is assumed when an su binary exists at either system path; no other check is
            // made.
            if ((!new File("/system/bin/su").exists())
                    && (!new File("/system/xbin/su").exists())) {

            } else {
                root = true;
            }
        } catch (Exception e) {
            Logger.w(TAG, "isRoot throw Exception:", e);
        }
        return root;
    }

    public static int getAppVersionCode(Context context, String packageName) {
        // -1 signals a null context, an empty name or an uninstalled package.
        int version = -1;
        try {
            if (context != null && !TextUtils.isEmpty(packageName)) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                version = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "getAppVersionCode throw Exception:", e);
        }
        return version;
    }

    public static String getApplicationMetaData(Context context, String key) {
        String value = "";
        try {
            // From API 12 on, Bundle.getString with a default is used; if the app has no meta-data
            // bundle, the generic catch handles the failure and "" is still returned. Older
            // versions null-check the bundle and map a missing key to "".
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                value = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData
                        .getString(key, "");
            } else {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    value = bundle.getString(key);
                    if (value == null) {
                        value = "";
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "getApplicationMetaData throw Exception:", e);
        } catch (Exception e) {
            Logger.w(TAG, "getApplicationMetaData throw Exception:", e);
        }
        return value;
    }

    public static String getE189cnAppKey(Context context) {
        // Reads the manifest meta-data entry named E189CN_APPKEY; if the entry is absent the
        // result is "".
        return getApplicationMetaData(context, "E189CN_APPKEY");
    }

    public static String getCipherKey(Context context) {
        String cipher_key = "";
        try {
            // If getIMEI returns "", the key depends only on the app key; if it returns null,
            // string concatenation appends the text "null" before hashing with
            // StringUtil.getMD5Bit32.
            cipher_key = StringUtil.getMD5Bit32(getE189cnAppKey(context) + getIMEI(context)); //密钥==appkey+imei
        } catch (NoSuchAlgorithmException e) {
           Logger.w(TAG, "getCipherKey throw Exception:", e);
        } catch (Exception e) {
            Logger.w(TAG, "getCipherKey throw Exception:", e);
        }
        return cipher_key;
    }

    public static String getModel(Context context) {
        // The context is unused; "unknow" is returned only if reading Build.MODEL throws.
        String model = "unknow";
        try {
            model = Build.MODEL;
        }catch (Exception e) {
            Logger.w(TAG, "getModel throw Exception:", e);
        }
        return model;
    }

    public static String getBrand(Context context) {
        // The context is unused; "unknow" is returned only if reading Build.BRAND throws.
        String brand = "unknow";
        try {
            brand = Build.BRAND;
        }catch (Exception e) {
            Logger.w(TAG, "getBrand throw Exception:", e);
        }
        return brand;
    }

    public static String getBuildOS(Context context) {
        return "ANDROID";
    }

    public static String getAndroidID(Context context) {
        String androidid = "";
        // Delegates the Settings.Secure ANDROID_ID lookup to CacheHelper.getSystemString.
        androidid = CacheHelper.getSystemString(context, Settings.Secure.ANDROID_ID);
        return androidid;
    }

    public static String getImeis(Context context, int slot){
        String imei = "";
        try {
            if (PermissionChecker.hasPermission(context)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeclaredMethod searches only the runtime TelephonyManager class itself, so if
                // that class does not declare getImei(int), NoSuchMethodException is thrown and ""
                // is returned. A null from invoke is passed through.
                Method getImeiMethod = tm.getClass().getDeclaredMethod("getImei", int.class);
                imei = (String)getImeiMethod.invoke(tm, slot);
            }
        } catch (NoSuchMethodException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (IllegalAccessException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (InvocationTargetException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (Exception e) {
            Logger.e("DeviceInfo", "im error", e);
        }
        return imei;
    }

    public static String getImsis(Context context, int slot) {
        String imsi = "";
        try {
            if (PermissionChecker.hasPermission(context)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Uses the same reflection scheme as getImeis, but calls getSubscriberId(int) for
                // the given slot.
                Method getImeiMethod = tm.getClass().getDeclaredMethod("getSubscriberId", int.class);
                imsi = (String)getImeiMethod.invoke(tm, slot);
            }
        } catch (NoSuchMethodException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (IllegalAccessException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (InvocationTargetException e) {
            Logger.e("DeviceInfo", "im error", e);
        } catch (Exception e) {
            Logger.e("DeviceInfo", "im error", e);
        }
        return imsi;
    }

    public static boolean isImeiAndImsiValid(Context context) {

        // Each slot is read independently, and each value may be "" on failure or null.
        String imei0 = getImeis(context, 0);
        String imei1 = getImeis(context, 1);
        String imsi0 = getImsis(context, 0);
        String imsi1 = getImsis(context, 1);

        //异常的两种情况：1、如果有双卡的情况下，imei和imsi都相同，或者都为空的情况 2、只有单卡的情况下imsi为空情况
        if (imei0 == null || imei0.equals(imei1) || TextUtils.isEmpty(imei0) || TextUtils.isEmpty(imsi0)
                || !((!TextUtils.isEmpty(imei1) && !TextUtils.isEmpty(imsi1) && !imsi0.equals(imsi1))
                || (TextUtils.isEmpty(imei1) && TextUtils.isEmpty(imsi1)))) {
            return false;
        } else {
            return true;
        }
    }

    public static String getImeiAndImsi(Context context) {
        String ret = "";
        try {
            if (PermissionChecker.hasPermission(context)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei0 = "";
                String imei1 = "";
                String imsi0 = "";
                String imsi1 = "";

                // One reflected method per kind reads both slots; a failure at any step discards
                // all four values and returns "".
                Method getImeiMethod = tm.getClass().getDeclaredMethod("getImei", int.class);
                imei0 = (String) getImeiMethod.invoke(tm, 0);
                imei1 = (String) getImeiMethod.invoke(tm, 1);

                Method getImsiMethod = tm.getClass().getDeclaredMethod("getSubscriberId", int.class);
                imsi0 = (String) getImsiMethod.invoke(tm, 0);
                imsi1 = (String) getImsiMethod.invoke(tm, 1);

                // Nulls become "" so this method never puts the text "null" into the joined
                // string.
                if (imei0 == null) {
                    imei0 = "";
                }
                if (imei1 == null) {
                    imei1 = "";
                }
                if (imsi0 == null) {
                    imsi0 = "";
                }
                if (imsi1 == null) {
                    imsi1 = "";
                }

                // The format is imei0-imei1-imsi0-imsi1; with slot 1 empty, for example, the
                // result is "A--X-".
                ret = imei0 + "-" + imei1 + "-" + imsi0 + "-" + imsi1;
            }
        } catch (Exception e) {
            Logger.e("DeviceInfo", "im error", e);
        }
        return ret;
    }

    public static boolean isImeiAndImsiEquals(Context context, String imeiAndImsi) {
        // The argument is a previously stored getImeiAndImsi string, and it is compared against a
        // fresh reading from the device.
        String imeiAndImsiSaved = getImeiAndImsi(context);
        String imei0 = "";
        String imei1 = "";
        String imsi0 = "";
        String imsi1 = "";

        try {
            // With limit 4 the split keeps trailing empty parts, so "A--X-" yields four parts; an
            // empty reading yields one part, which leaves every field empty and makes the method
            // return false.
            String[] imeiAndImsiArray = imeiAndImsiSaved.split("-", 4);
            if (imeiAndImsiArray.length == 4) {
                imei0 = imeiAndImsiArray[0];
                imei1 = imeiAndImsiArray[1];
                imsi0 = imeiAndImsiArray[2];
                imsi1 = imeiAndImsiArray[3];
            }
        } catch (Exception e) {
            Logger.e("DeviceInfo", "im error", e);
        }

        // Built from the current values with the two IMSIs swapped, so a stored "A-B-Y-X" still
        // matches when the current reading is "A-B-X-Y".
        String imeiAndImsiExch = imei0 + "-" + imei1 + "-" + imsi1 + "-" + imsi0;//两个卡顺序切换后交换imsi

        // Slot 0 of the current reading must have both an IMEI and an IMSI; otherwise no match is
        // reported.
        if (!TextUtils.isEmpty(imei0) && !TextUtils.isEmpty(imsi0)
            && !imei0.equals("null") && !imsi0.equals("null")) {
            if (!TextUtils.isEmpty(imeiAndImsiSaved) && imeiAndImsiSaved.equals(imeiAndImsi)) {
                return true;//双卡位置无变化
            } else if (!imsi0.equals(imsi1) && !TextUtils.isEmpty(imeiAndImsiExch) && imeiAndImsiExch.equals(imeiAndImsi)) {
                return true;//双卡位置有变化
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    public static String getOperatorType(Context context) {
        String operatorType = "";
        if (context == null) {
            return operatorType;
        }

        String imei0 = "";
        String imei1 = "";
        String imsi0 = "";
        String imsi1 = "";
        // Reuses the dash-joined reading and splits it the same way as isImeiAndImsiEquals;
        // without permission or on failure all four fields stay "".
        String imeiAndImsi = DeviceInfoUtil.getImeiAndImsi(context);
        try {
            String[] imeiAndImsiArray = imeiAndImsi.split("-", 4);
            if (imeiAndImsiArray.length == 4) {
                imei0 = imeiAndImsiArray[0];
                imei1 = imeiAndImsiArray[1];
                imsi0 = imeiAndImsiArray[2];
                imsi1 = imeiAndImsiArray[3];
            }
        } catch (Exception e) {
            Logger.e("DeviceInfo", "im error", e);
        }

        // Falls back to the single-SIM getIMSI when slot 0 could not be read by reflection; slot 1
        // has no fallback.
        if (TextUtils.isEmpty(imsi0)) {
            imsi0 = DeviceInfoUtil.getIMSI(context);
        }

        // The result is always two codes joined by a comma, and either code may be empty; for
        // example, an IMSI starting 46003 in slot 0 and nothing in slot 1 gives "ct,".
        operatorType = DeviceInfoUtil.getISPType(imsi0) + "," + DeviceInfoUtil.getISPType(imsi1);

        return operatorType;
    }
}
