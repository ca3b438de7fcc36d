/*
 * Static Android helpers with no shared state: package-manager lookups (install check, label,
 * version, signing-certificate MD5, manifest meta-data), device identifiers, connectivity checks,
 * screen and unit conversions, keyboard and clipboard actions, date strings, and a blocking HTTP
 * GET/POST that returns the response body. Many methods catch failures and return a fallback such
 * as null, "", 0, -1, false or true instead of throwing, while requestJson logs and rethrows.
 * getAppSignature feeds certificate bytes into md5Hex, and LogUtil relies on isApkDebuggable and
 * the two date-string helpers.
 */
package com.cn21.flowcon.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Describe: android应用程序基本工具类
 */
public class AppUtil {

	/**
	 * 私用字符串的MD5值
	 * 
	 * @param bytes
	 * @return
	 */
	private static String md5Hex(byte[] bytes) {
		// Hashes the whole array in one update; only NoSuchAlgorithmException is caught, and then
		// the caller gets an empty string instead of a hex digest.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			return HashUtil.toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			LogUtil.e("get app signature md5 error : " + e.getMessage());
		}
		return "";
	}

	/**
	 * 判断某个应用是否已安装
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean appIsInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, so
			// the catch branch is the normal "not installed" path and leaves installed false;
			// flags 0 asks for no extra package data.
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			if (packInfo != null)
				installed = true;
		} catch (NameNotFoundException e) {
			LogUtil.w("应用：" + packageName + "未安装");
		}
		return installed;
	}

	/**
	 * 检测是否debug模式
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkDebug(Context context) {
		try {
			ApplicationInfo ai = context.getApplicationInfo();
			int flags = ai.flags;
			// FLAG_DEBUGGABLE reflects the manifest's debuggable setting; any exception falls
			// through to false, whereas isApkDebuggable returns true on failure.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				return true;
		} catch (Exception e) {
			LogUtil.e("检测是否debug模式失败：" + e.toString());
		}
		return false;
	}

	/**
	 * 判定手机号格式
	 * 
	 * @param phoneNumber
	 * @return
	 */
	public static boolean checkMobilePhone(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		// Accepts exactly eleven digits starting with 1 and nothing else: a 1 followed by ten
		// digits matches, while ten digits, embedded spaces or a +86 prefix fail. Null or empty
		// input is rejected before the regex runs.
		String regex = "^(1\\d{10}$)";
		return Pattern.matches(regex, phoneNumber);
	}

	/**
	 * dp转px
	 * 
	 * @param resources
	 * @param dp
	 * @return
	 */
	public static int dp2Px(Resources resources, int dp) {
		// applyDimension multiplies by the display density and the cast truncates toward zero: at
		// density 1.5, 10 dp gives 15.0 and so 15, while 3 dp gives 4.5 and so 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
	}

	/**
	 * 获得系统应用的详情activity
	 * 
	 * @param context
	 * @return
	 */
	public static Intent getAppDetailSettingIntent(Context context) {
		try {
			Intent localIntent = new Intent();
			// NEW_TASK lets the intent be started from a non-Activity context such as a service or
			// the application context.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			// The package URI built from this app's own package name selects which app's details
			// page the settings screen opens; null is returned only if building the intent throws.
			localIntent.setData(Uri.fromParts("package",
					context.getPackageName(), null));
			return localIntent;
		} catch (Exception e) {
			LogUtil.e("getAppDetailSettingIntent error", e);
		}
		return null;
	}

	/**
	 * 获得应用名字，即应用在桌面上显示的名字
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getAppName(Context context, String packageName) {
		try {
			// Only the label is read from the result; loadLabel resolves the launcher label
			// through the package manager, and any exception, including an unknown package, yields
			// null.
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA);
			if (appInfo != null)
				return appInfo.loadLabel(context.getPackageManager())
						.toString();
		} catch (Exception e) {
			LogUtil.e("获取应用信息失败：" + e.toString());
		}
		return null;
	}

	/**
	 * 获取APP的MD5数字证书
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppSignature(Context context) {
		String key = context.getPackageName();
		try {
			PackageInfo sig = context.getPackageManager().getPackageInfo(key,
					PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed, via md5Hex on its encoded bytes; a
			// failed lookup returns "", the same value md5Hex gives when MD5 is unavailable.
			return md5Hex(sig.signatures[0].toByteArray());
		} catch (NameNotFoundException e) {
			LogUtil.e("get app signature error : " + e.getMessage());
		}
		return "";
	}

	/**
	 * 获取某个应用的信息
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static ApplicationInfo getApplicationInfo(Context context,
			String packageName) {
		try {
			PackageManager pckMan = context.getPackageManager();
			// An unknown package or any other failure gives null rather than an exception.
			return pckMan.getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			LogUtil.e("获取应用信息失败：" + e.toString());
		}
		return null;
	}

	/**
	 * 获取某个应用AndroidManifest.xml中的meta-data值
	 * 
	 * @param context
	 * @param metaName
	 * @return
	 */
	public static String getApplicationMetaData(Context context, String metaName,
			String key) {
		try {
			// metaName is used as the package whose manifest meta-data is read, and key selects
			// the entry. The result is "" when the package is not found, has no meta-data bundle,
			// or lacks the key.
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(metaName, PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null)
				return appInfo.metaData.getString(key, "");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获得当前天的间，格式：yyyy-MM-dd
	 * 
	 * @return
	 */
	public static String getCurrentDayString() {
		// A new SimpleDateFormat per call means no formatter is shared across threads; LogUtil
		// calls this from its background writer thread to name the daily log file. Locale.CHINA
		// fixes the formatting locale regardless of the device setting.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
				.format(new Date());
	}

	/**
	 * 获得当前时间，格式：yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String getCurrentTimeString() {
		// Same fresh-formatter approach; LogUtil prefixes every file log line with this timestamp.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date());
	}

	/**
	 * 获取设备的ANDROID_ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context) {
		String deviceID = "";
		try {
			deviceID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtil.e("获取设备anid失败：" + e.getMessage());
			return "";
		}
		// Null from Settings.Secure is normalised to "", so together with the catch branch callers
		// always receive a non-null string.
		deviceID = (deviceID == null) ? "" : deviceID;
		return deviceID;
	}

	/**
	 * 读取磁盘缓存路径
	 * 
	 * @param context
	 * @param uniqueName
	 * @return
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		try {
			final String cacheDir;
			// Prefers the external app cache when storage is mounted, otherwise the internal
			// cache, then appends uniqueName and creates that directory if absent. Any exception,
			// such as a null external cache directory, makes the method return null.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState()))
				cacheDir = context.getExternalCacheDir().getPath();
			else
				cacheDir = context.getCacheDir().getPath();
			File cacheDirFile = new File(cacheDir + File.separator + uniqueName);
			if (!cacheDirFile.exists())
				cacheDirFile.mkdirs();
			return cacheDirFile;
		} catch (Exception e) {
			LogUtil.e("读取磁盘缓存路径失败：" + e.toString());
		}
		return null;
	}

	/**
	 * 获取设备IMEI
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		try {
			// Reading the IMEI needs phone-state permission; a SecurityException or any other
			// failure returns "".
			return ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			LogUtil.e("获取IMEI失败：" + e.getMessage());
			return "";
		}
	}

	/**
	 * 获取设备IMSI
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMSI(Context context) {
		try {
			// Same failure handling as getIMEI; the subscriber ID identifies the SIM rather than
			// the handset.
			return ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
		} catch (Exception e) {
			LogUtil.e("获取IMSI失败：" + e.getMessage());
			return "";
		}
	}

	/**
	 * 获得当前的网络类型
	 * 
	 * @param context
	 * @return -1为未设置类型 活跃网络信息 未提供-兼容
	 */
	public static int getNetworkType(Context context) {
		// -1 means no active network or a failure; otherwise the value is a ConnectivityManager
		// TYPE_ constant such as TYPE_WIFI or TYPE_MOBILE. Unlike isNetworkActive, connection
		// state is not checked.
		int type = -1;
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getActiveNetworkInfo();
			if (info != null)
				type = info.getType();
		} catch (Exception e) {
			// 读取网络状态需要权限
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * 获取当前网络类型
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetworkTypeName(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// Returns "无网络" when there is no active network or it is not connected, "WiFi" for
			// Wi-Fi, a generation bucket for mobile, and the platform type name for any other
			// connected type; any exception gives "未知".
			if (netInfo != null && netInfo.isConnected()) {
				int nType = netInfo.getType();
				LogUtil.d("当前网络状态：" + nType);
				if (nType == ConnectivityManager.TYPE_WIFI)
					return "WiFi";
				else if (nType == ConnectivityManager.TYPE_MOBILE) {
					int nSubType = netInfo.getSubtype();
					LogUtil.d("当前网络状态类型：" + nSubType);
					// Mobile subtypes are bucketed: GPRS, CDMA, EDGE, 1xRTT and iDEN as 2G; UMTS,
					// EVDO 0/A/B, HSDPA, HSUPA, HSPA, eHRPD and HSPA+ as 3G; LTE and subtype 19 as
					// 4G; any other subtype as "未知".
					switch (nSubType) {
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						// 未知网络类型
						return "未知";
					case TelephonyManager.NETWORK_TYPE_GPRS:
						// GPRS（2.5G）
						return "2G";
					case TelephonyManager.NETWORK_TYPE_CDMA:
						// CDMA（电信2G）
						return "2G";
					case TelephonyManager.NETWORK_TYPE_EDGE:
						// EDGE（准3G）
						return "2G";
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						// 1xRTT
						return "2G";
					case TelephonyManager.NETWORK_TYPE_IDEN:
						// iDen
						return "2G";
					case TelephonyManager.NETWORK_TYPE_UMTS:
						// UMTS
						return "3G";
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						// EVDO版本0
						return "3G";
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						// EVDO版本A
						return "3G";
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						// HSDPA
						return "3G";
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						// HSUPA
						return "3G";
					case TelephonyManager.NETWORK_TYPE_HSPA:
						return "3G";
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						return "3G";
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						return "3G";
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return "3G";
					// Matched as a raw number rather than a named TelephonyManager constant, and
					// reported as 4G alongside LTE.
					case 19:
						return "4G";
					case TelephonyManager.NETWORK_TYPE_LTE:
						return "4G";
					default:
						return "未知";
					}
				} else
					return netInfo.getTypeName();
			} else
				return "无网络";
		} catch (Exception e) {
			LogUtil.e("获取当前网络类型失败：" + e.getMessage());
			return "未知";
		}
	}

	/**
	 * 获取屏幕分辨率：高
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenHeight(Context context) {
		// Reads the default display through WindowManager with no exception handling, so a failure
		// propagates to the caller; getScreenWidth works the same way.
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();
	}

	/**
	 * 获取屏幕分辨率：宽
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	/**
	 * 获取当前状态栏的高度
	 * 
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		try {
			// Looks the framework dimen up by name at runtime; if the platform has none the id is
			// 0 and the result stays 0, which is also returned on any exception.
			int resourceId = context.getResources().getIdentifier(
					"status_bar_height", "dimen", "android");
			if (resourceId > 0)
				result = context.getResources().getDimensionPixelSize(
						resourceId);
		} catch (Exception e) {
			LogUtil.e("获取状态栏高度失败：" + e.toString());
		}
		return result;
	}

	/**
	 * 获得apk的版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// Falls back to 0 if looking up this app's own package info fails.
			versionCode = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtil.e("获取版本号失败：" + e.toString());
		}
		return versionCode;
	}

	/**
	 * 获得apk的版本名
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Starts at "未知" so that value is returned when the lookup throws.
		String versionName = "未知";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			versionName = packInfo.versionName;
		} catch (Exception e) {
			LogUtil.e("获取版本名失败：" + e.toString());
		}
		return versionName;
	}

	/**
	 * 隐藏保存键盘
	 * 
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager keyboard = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses the window token of the activity's decor view, so the keyboard is hidden without
		// needing to know which view has focus.
		if (keyboard != null)
			keyboard.hideSoftInputFromWindow(activity.getWindow().getDecorView()
					.getWindowToken(), 0);
	}

	/**
	 * 判断当前应用程序处于Debug状态还是Release状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isApkDebuggable(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			// Returning true on failure means LogUtil, which sets its debug flag from this method,
			// keeps logging on when the flags cannot be read.
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 判断当前是否移动网络网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileNet(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getActiveNetworkInfo();
			// Checks only the type of the active network, not whether it is connected;
			// isNetworkActive is the method that checks connection state.
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)
				return true;
		} catch (Exception e) {
			LogUtil.e("判断当前是否移动网络失败：" + e.getMessage());
		}
		return false;
	}

	/**
	 * 获取当前网络连接情况
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkActive(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getActiveNetworkInfo();
			// No active network yields false; otherwise the result is that network's connected
			// state.
			if (info != null)
				return info.isConnected();
		} catch (Exception e) {
			LogUtil.e("判断当前网络情况失败：" + e.getMessage());
		}
		return false;
	}

	/**
	 * 判断当前是否wifi网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiNet(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connect.getActiveNetworkInfo();
			// Like isMobileNet, only the active network's type is compared.
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		} catch (Exception e) {
			LogUtil.e("当前当前是否wifi网络失败：" + e.getMessage());
		}
		return false;
	}

	/**
	 * 请求指定url获得json数据字符串
	 * 
	 * @param httpUrl
	 * @param json
	 * @param timeOut
	 * @return
	 */
	public static String requestJson(String httpUrl, String json, int timeOut)
			throws Exception {
		// Blocking network call; on Android it must run off the main thread, where the platform
		// raises NetworkOnMainThreadException.
		BufferedReader reader = null;
		HttpURLConnection httpUrlConn = null;
		DataOutputStream dos = null;
		try {
			URL url = new URL(httpUrl);
			httpUrlConn = (HttpURLConnection) url.openConnection();
			// timeOut is in milliseconds and bounds the connect and each read separately.
			httpUrlConn.setConnectTimeout(timeOut);
			httpUrlConn.setReadTimeout(timeOut);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setRequestProperty("Charset", "UTF-8");
			// A null or empty body selects GET; any other body is sent as a UTF-8 POST, with no
			// Content-Type header set here.
			if (TextUtils.isEmpty(json)) {
				// get请求
				httpUrlConn.setRequestMethod("GET");
			} else {
				// post请求
				httpUrlConn.setDoInput(true);
				httpUrlConn.setDoOutput(true);
				httpUrlConn.setRequestMethod("POST");
				dos = new DataOutputStream(httpUrlConn.getOutputStream());
				dos.write(json.getBytes("UTF-8"));
				dos.flush();
				// The stream is closed and its reference cleared right after sending so the
				// finally block does not close it a second time.
				dos.close();
				dos = null;
			}
			// Only status 200 counts as success; any other code, including other 2xx codes,
			// becomes a ConnectException carrying the code, which the catch below logs and
			// rethrows.
			if (httpUrlConn.getResponseCode() == 200)
				reader = new BufferedReader(new InputStreamReader(
						httpUrlConn.getInputStream(), "UTF-8"), 8 * 1024);
			else
				throw new ConnectException("服务器访问异常:"
						+ httpUrlConn.getResponseCode());
			String line = null;
			StringBuilder allResult = new StringBuilder();
			// readLine strips line terminators and nothing is appended between lines, so a
			// multi-line body is returned joined into one line.
			while ((line = reader.readLine()) != null)
				allResult.append(line);
			return allResult.toString();
		} catch (Exception e) {
			LogUtil.e("访问平台获取json数据失败：" + e.toString());
			// The caught exception is rethrown unchanged after logging, so callers see the real
			// cause.
			throw e;
		} finally {
			// Cleanup runs on success and failure alike; an IOException while closing goes to
			// LogUtil.log and does not replace the returned body or the thrown exception.
			try {
				if (dos != null)
					dos.close();
				if (reader != null)
					reader.close();
				if (httpUrlConn != null)
					httpUrlConn.disconnect();
			} catch (IOException e) {
				LogUtil.log(e);
			}
		}
	}

	/**
	 * 复制内容到剪贴板
	 * 
	 * @param fromContent
	 */
	public static void saveCodeToBoard(Context context, String fromContent) {
		try {
			// API levels above 11 use the ClipData-based manager; older levels cast the same
			// system service to the legacy text ClipboardManager.
			if (Build.VERSION.SDK_INT > 11) {
				ClipboardManager c = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				c.setPrimaryClip(ClipData.newPlainText("text", fromContent));
			} else {
				android.text.ClipboardManager c = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(fromContent);
			}
		} catch (Exception e) {
			LogUtil.e("复制内容到剪贴板失败", e);
		}
	}

	/**
	 * 显示键盘
	 * 
	 * @param v
	 */
	public static void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard visible until it is explicitly hidden.
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * sp转px
	 * 
	 * @param resources
	 * @param sp
	 * @return
	 */
	public static int sp2Px(Resources resources, int sp) {
		// Uses the scaled density, which includes the user's font-size setting, and truncates the
		// same way as dp2Px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				resources.getDisplayMetrics());
	}
}
