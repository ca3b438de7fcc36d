/*
 * Static helpers that read device, app and network facts and launch system activities for ad
 * actions such as opening a page, calling, mailing or texting. Most getters catch their own
 * exceptions, log through LogUtil and fall back to an empty string, null or a fixed default
 * instead of throwing, so callers must handle those values. getIpAndMac combines Wi-Fi data, an
 * interface scan and getMacAddress, which picks one of three private MAC readers by API level;
 * getHashedImsi, getMcc, getMnc and getCarrier derive values from the IMSI. No state is kept
 * between calls.
 */
package com.cyrovio.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {
	/**
	 * 判断当前是否有网络连接
	 * @param context 上下文
	 * @return 网络是否连通
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		// Only an active network that reports itself connected counts; a missing manager, no
		// active network or any exception yields false.
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null) {
				return false;
			}
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnected()) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.log("判断是否网络连接失败：" + e.getMessage());
		}
		return false;
	}
	/**
	 * 获取应用名称
	 * @param context 上下文
	 * @return 应用名称，应用名称如：时钟、广告sdk
	 */
	public synchronized static String getAppName(Context context) {
		// The label resource id is 0 when the application label is a literal string rather than a
		// resource, and getString then throws, which lands in the catch and returns null. A null
		// context also ends as null here, since it is not checked first.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
			int labelRes = info.labelRes;
			return context.getResources().getString(labelRes);
		} catch (Exception e) {
			LogUtil.log("获取APP名字失败：" + e.getMessage());
		}
		return null;
	}

	/**
 	* 获取应用包名
 	*
 	* @param context 上下文
 	* @return 应用包名
 	*/
	public static String getPackageName(Context context){
		if (context == null) {
			return "";
		}

		// A null context gives "" but a failed package lookup gives null, so callers can see
		// either empty result.
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(context.getPackageName(), 0).packageName;
		}catch (Exception e){
			LogUtil.log("获取APP包名失败：" + e.getMessage());
		}
		return null;
	}

	/**
	 * 获取版本号
	 * @param context 上下文
	 * @return 当前应用的版本号
	 */
	public static String getVersionName(Context context) {
		if (context == null) {
			return "";
		}
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.log("获取APP版本号失败：" + e.getMessage());
		}
		return null;
	}
	/**
	 * 获取设备IMEI
	 * @param context 上下文
	 * @return 设备IMEI（国际移动设备标识）
	 */
	public static String getImei(Context context) {
		if (context == null) {
			return "";
		}
		// Any failure, including a SecurityException when the phone-state permission is missing,
		// returns "" rather than null.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return "";
			}
			String imei = tm.getDeviceId();
			return (imei == null ? "" : imei);
		} catch (Exception e) {
			LogUtil.log("获取设备IMEI失败：" + e.getMessage());
		}
		return "";
	}

	/**
	 * 获取设备Android ID
	 * @param context 上下文
	 * @return 设备Android ID
	 */
	public static String getAndroidId(Context context) {
		if (context == null) {
			return "";
		}
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			return (androidId == null ? "" : androidId);
		} catch (Exception e) {
			LogUtil.log("获取设备anid失败：" + e.getMessage());
		}
		return "";
    }

	/**
	 * 获取本地ip
	 * @return ip与MAC地址组成的数组
	 */
	public static String[] getIpAndMac(Context context) {
		if (context == null) {
			return null;
		}
		// Both stay null until a source fills them; Wi-Fi is read first, and only while the Wi-Fi
		// radio is enabled.
		String ip = null;
		String mac = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				LogUtil.log("get wifi ip");
				int ipAddress = info.getIpAddress();
				// WifiInfo packs the IPv4 address into an int with the first octet in the lowest
				// byte, so the shifts print byte 0 first, then bytes 1, 2 and 3.
				ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
				mac = info.getMacAddress();
				if (mac != null) {
					// Colons are stripped, so six colon-separated pairs become twelve hex digits.
					mac = mac.replaceAll(":", "");
				}
			}
		} catch (Exception e) {
			LogUtil.log("get wifi ip and mac exception:" + e.getMessage());
		}

		//如果未连接wifi则获取设备的Gprs的IP地址
		if (ip == null || mac == null) {
			try {
				LogUtil.log("get gps ip");
				boolean flag = false;
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
					NetworkInterface networkInterface = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
						InetAddress inetAddress = enumIpAddress.nextElement();
						if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {// 排除loopback类型地址
							ip = inetAddress.getHostAddress().toString();
							byte[] hardwareAddress = networkInterface.getHardwareAddress();
							mac = HashUtil.toHex(hardwareAddress);
							flag = true;
							break;
						}
					}
					if (flag) {
						break;
					}
				}
			} catch (Exception e) {
				LogUtil.log("get local ip and mac exception:" + e.getMessage());
			}
		}
		// The second element comes from getMacAddress, and ip may still be null if neither source
		// found an address.
		return new String[]{ip, getMacAddress(context)};
	}

	/**
	 * Chooses a MAC reader by API level: below 23 the WifiInfo value, exactly 23 the sysfs file,
	 * above 24 the interface list; any other level gets the fixed fallback string.
	 */
	public static String getMacAddress(Context context) {
		if (Build.VERSION.SDK_INT < 23) {
			return getMacFromWifiInfo(context);
		} else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
			//以android 6 得sdk 23 为例 从6.0开始 返回值均为 02:00:00:00:00:00
			return readWlan0AddressFile();
		} else if (Build.VERSION.SDK_INT > 24) {
			return getWlan0MacFromInterfaces();
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Returns the raw subscriber id, or "" when the context, manager or id is missing or reading
	 * fails; this is the kind of string getMcc and getMnc slice.
	 */
	public static String getImsi(Context context) {
		if (context == null) {
			return "";
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "";
			}
			String imsi = telephonyManager.getSubscriberId();
			return (imsi == null ? "" : imsi);
		} catch (Exception e) {
			LogUtil.log("获取IMIS失败：" + e.getMessage());
		}
		return "";
	}
	/**
	 * 获取设备imsi的md5值（32位MD5）
	 * @param context 上下文
	 * @return 当前imsi的md5
	 */
	public static String getHashedImsi(Context context) {
		if (context == null) {
			return "";
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "";
			}
			String imsi = telephonyManager.getSubscriberId();
			// A null or empty IMSI is not hashed, so a missing manager, a missing IMSI and a
			// failure all give "".
			if (!TextUtils.isEmpty(imsi)) {
				return md5(imsi);
			}
		} catch (Exception e) {
			LogUtil.log("获取IMIS失败：" + e.getMessage());
		}
		return "";
	}
	/**
	 * 获取设备当前wifi的MAC和SSID
	 * @param context 上下文
	 * @return 当前使用wifi的MAC与SSID，以逗号分隔。
	 */
	public static String getWifiSsidAndMac(Context context) {
		if (context == null) {
			return "";
		}
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) {
				return "";
			}
			WifiInfo connectionInfo = wifi.getConnectionInfo();
			// Connection info can exist while Wi-Fi is off, so both checks are needed; with Wi-Fi
			// off the method returns "".
			if (connectionInfo != null && wifi.isWifiEnabled()) {
				return  connectionInfo.getMacAddress() + "," + connectionInfo.getSSID();
			}
		} catch (Exception e) {
			LogUtil.log("获取当前wifi的ssid和mac失败：" + e.getMessage());
		}
		return "";
	}

	/**
	 * 获取sim卡运营商名称
	 * @param context 上下文
	 * @return sim卡运营商名称
	 */
	public static String getSimOperatorName(Context context) {
		if (context == null) {
			return "";
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return "";
			}
			// The operator name is read only once the SIM is ready; absent, locked or other SIM
			// states give "".
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				return telephonyManager.getSimOperatorName();
			}
		} catch (Exception e) {
			LogUtil.log("获取sim卡运营商名称失败：" + e.getMessage());
		}
		return "";
	}

	/**
	 * 获取当前网络类型
	 * @param context 上下文
	 * @return 当前网络类型
	 */
	public static String getNetworkType(Context context) {
		if (context == null) {
			return "";
		}
		try {
			// A null ConnectivityManager throws here and is caught, so the result is UNKNOWN.
			NetworkInfo ni = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			String networkTypeName = "UNKNOWN";// WIFI/2G/3G/4G
			if (ni != null && ni.isConnected()) {
				int type = ni.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					networkTypeName = "WIFI";
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					// Mobile subtypes are bucketed into 2G, 3G or 4G; any subtype not listed stays
					// UNKNOWN.
					switch (ni.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_EVDO_0://3G
				        case TelephonyManager.NETWORK_TYPE_EVDO_A://3G
					    case TelephonyManager.NETWORK_TYPE_UMTS://3G    
						case TelephonyManager.NETWORK_TYPE_HSDPA://3G
						case TelephonyManager.NETWORK_TYPE_HSUPA://3G
						case TelephonyManager.NETWORK_TYPE_HSPA://3G
						case TelephonyManager.NETWORK_TYPE_EVDO_B://3G
						case TelephonyManager.NETWORK_TYPE_HSPAP://3G
						case TelephonyManager.NETWORK_TYPE_EHRPD://3G
							networkTypeName = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS://2G
						case TelephonyManager.NETWORK_TYPE_EDGE://2G
						case TelephonyManager.NETWORK_TYPE_CDMA://2G
						case TelephonyManager.NETWORK_TYPE_1xRTT://2G
						case TelephonyManager.NETWORK_TYPE_IDEN://2G
							networkTypeName = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE://4G
							networkTypeName = "4G";
							break;
						default:
							networkTypeName = "UNKNOWN";
							break;
					}
				} else {
					// Connected networks that are neither Wi-Fi nor mobile report the platform's
					// type name as-is.
					networkTypeName = ni.getTypeName();
				}
			}
			return networkTypeName;
		} catch (Exception e) {
			LogUtil.log("获取当前网络类型失败：" + e.getMessage());
		}
		return "UNKNOWN";
	}

	/** 获取MAC地址（适用于Android 6.0以下） */
	private static String getMacFromWifiInfo(Context context) {
		// A missing context or manager gives the fallback string, but a null WifiInfo gives null,
		// so callers of getMacAddress can receive either.
		if (context == null) {
			return "02:00:00:00:00:00";
		}
		WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMan == null) {
			return "02:00:00:00:00:00";
		}
		WifiInfo wifiInfo = null;
		try {
			wifiInfo = wifiMan.getConnectionInfo();
		} catch (Exception e) {

		}
		if (wifiInfo == null) {
			return null;
		}
		String macAddress = wifiInfo.getMacAddress();
		if (!TextUtils.isEmpty(macAddress)) {
			// Locale.ENGLISH keeps upper-casing independent of the device locale, so hex letters
			// map the same on every device.
			macAddress = macAddress.toUpperCase(Locale.ENGLISH);
		}
		return macAddress;
	}

	/** Android 6.0（M）以上， 从文件中读取MAC地址*/
	private static String readWlan0AddressFile() {
		// wifi的物理地址存放的文件路径
		String path = "/sys/class/net/wlan0/address";
		// Starting from the fallback means an IOException returns it; an empty file makes readLine
		// return null, and that null is returned.
		String macSerial = "02:00:00:00:00:00";
		try {
			BufferedReader bufReader = new BufferedReader(new FileReader(new File(path)));
			if (bufReader != null) {
				macSerial = bufReader.readLine();
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return macSerial;
	}

	/** 获取操作系统版本号 */
	public static String getOsVersion() {
		try {
			return Build.VERSION.RELEASE;
		} catch (Exception e) {
			LogUtil.log("获取设备操作系统版本号失败：" + e.getMessage());
		}
		return "";
	}

	/** 获取Build.DISPLAY */
	public static String getBuildDisplay() {
		try {
			return Build.DISPLAY;
		} catch (Exception e) {
			LogUtil.log("获取设备硬件版本号失败：" + e.getMessage());
		}
		return "";
	}

	/** 获取机型  */
	public static String getModel() {
		try {
			return Build.MODEL;
		} catch (Exception e) {
			LogUtil.log("获取设备型号失败：" + e.getMessage());
		}
		return "";
	}

	/** 获取硬件制造商MANUFACTURER */
	public static String getManufacturer() {
		try {
			return Build.MANUFACTURER;
		} catch (Exception e) {
			LogUtil.log("获取硬件制造商（MANUFACTURER）失败：" + e.getMessage());
		}
		return "";
	}

	private static String getWlan0MacFromInterfaces() {
		try {
			// Only the interface named wlan0, in any letter case, is read; if none exists the loop
			// ends and the fallback string is returned.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = intf.getHardwareAddress();
				// A wlan0 interface without a hardware address returns "" rather than the fallback
				// string.
				if (mac==null){
					return "";
				}
				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac) {
					// Each byte prints as two upper-case hex digits plus a colon, with a negative
					// byte such as -1 printing FF, and the trailing colon is then removed, so
					// bytes 0x0A and 0x1B give 0A:1B.
					buf.append(String.format("%02X:",aMac));
				}
				if (buf.length()>0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				return buf.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "02:00:00:00:00:00";
	}

	/**
	 * Returns the 32-character lower-case hex MD5 of the string's bytes in the platform default
	 * charset, or "" for null or empty input or when MD5 is unavailable.
	 */
	public static String md5(String str) {
		String cacheKey = "";
		if (TextUtils.isEmpty(str)) {
			return cacheKey;
		}
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				String temp = Integer.toHexString(b & 0xFF);
				// toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to "0a";
				// without this the output could be shorter than 32 characters.
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				sb.append(temp);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return cacheKey;
	}
	/**
	 * Takes the first three characters of the IMSI; a shorter non-empty string throws inside the
	 * try and gives "".
	 */
	public static String getMcc(String imsi) {
		try {
			if (!TextUtils.isEmpty(imsi)) {
				return imsi.substring(0, 3);
			}
		} catch (Exception e) {
			LogUtil.log("获取mcc失败：" + e.getMessage());
		}
		return "";
	}
	/**
	 * Takes characters 3 and 4 of the IMSI; an IMSI shorter than five characters throws and gives
	 * "", so getCarrier then holds only the three-character MCC part.
	 */
	public static String getMnc(String imsi) {
		try {
			if (!TextUtils.isEmpty(imsi)) {
				return imsi.substring(3, 5);
			}
		} catch (Exception e) {
			LogUtil.log("获取mnc失败：" + e.getMessage());
		}
		return "";
	}
	/** Carrier of the SIM as MCC+MNC (e.g. "46011"); "" without an IMSI. */
	public static String getCarrier(String imsi) {
		return getMcc(imsi) + getMnc(imsi);
	}
	/**
	 * Uses the external cache when external storage is mounted or built in, otherwise the internal
	 * cache; the uniqueName subfolder is created if absent, and any exception yields null.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		try {
			String cachePath;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())	|| !Environment.isExternalStorageRemovable()) {
				if (context.getExternalCacheDir() != null) {
					cachePath = context.getExternalCacheDir().getPath();
				} else {
					cachePath = null;
				}
			} else {
				cachePath = context.getCacheDir().getPath();
			}
			File cacheDir = new File(cachePath + File.separator + uniqueName);
			if (!cacheDir.exists()) {
				LogUtil.log("disk cache directory create");
				cacheDir.mkdirs();
			}
			return cacheDir;
		} catch (Exception e) {
			LogUtil.log("读取磁盘缓存路径失败：" + e.getMessage());
		}
		return null;
	}

	public static void openWebUrl(Context context, String url) {
		if (context != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
				// is not an Activity, such as the application context; the same flag is set in the
				// three launchers below, and a missing handler only gets logged.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.log("open web exception:" + e.getMessage());
			}
		}
	}

	public static void callPhone(Context context, String number) {
		if (context != null) {
			try {
				// ACTION_CALL dials at once and needs the call-phone permission; without it
				// startActivity throws a SecurityException, which is caught and logged.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.log("call phone exception:" + e.getMessage());
			}
		}
	}

	public static void sendEmail(Context context, String[] addressTo, String content, String title, String[] addressCc) {
		if (context != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, addressTo);
				intent.putExtra(android.content.Intent.EXTRA_CC, addressCc);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.log("send email exception:" + e.getMessage());
			}
		}
	}

	public static void sendSms(Context context, String number, String content) {
		if (context != null) {
			try {
				// The smsto: scheme opens a messaging app with the number filled in, and sms_body
				// prefills the text without sending it.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("sms_body", content);
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.log("send sms exception:" + e.getMessage());
			}
		}
	}

	public static int dipToPx(Context context, float dip){
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at
		// density 1.5 is 4.5 + 0.5 = 5 px. A null context throws here.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
