/*
 * Gathers device and app facts for the push client: network class, platform and app versions,
 * model, and a stable device identifier. getDeviceSerial derives that identifier from the system
 * Android ID. Failing that, it uses a random UUID kept in a multi-process preference store, so
 * later calls and other processes see the same value. isRegistered only checks that PushConstants
 * holds an app ID and a secret, and the IMEI and MAC getters return empty strings.
 */
package com.cn21.push.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 采集设备相关信息
 */
public class DeviceInfo {
	private static final String logTag = "c";

	public DeviceInfo() {
	}

	public static boolean isLollipopOrLater() {
		// A null release string is treated as an older platform.
		if (Build.VERSION.RELEASE == null) {
			return false;
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** JobScheduler, which keeps the push connection alive, exists from Lollipop on. */
	public static boolean shouldScheduleJob() {
		return isLollipopOrLater();
	}
	/**
	 * 获取网络类型
	 * 0：无连接  1：WIFI   2：2G  3：3G  4：4G
	 * 未获取到显示0
	 */
	static public int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts; with no active network the result is 0.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			int nType = networkInfo.getType();
			switch (nType) {
			case ConnectivityManager.TYPE_MOBILE:
				switch (networkInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return 2;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					return 3;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return 4;
				}
			// Mobile subtypes not listed above end up here and report 0, as do network types other
			// than mobile and WiFi.
			break;
			case ConnectivityManager.TYPE_WIFI:
				return 1;
			}
		}
		return 0;
	}
	/**
	 * 获取系统版本号
	 */
	public static String getPlatformVersion(){
		StringBuilder version = new StringBuilder();
		// No separator is added: release 9 gives "android9".
		version.append("android").append(Build.VERSION.RELEASE);
		return version.toString();
	}
	/**
	 * 获取唯一设备号
	 */
	static public String getDeviceSerial(Context context) {
		PreferenceStore prefs = new PreferenceStore(context,
				"cn21_push_prefernce_multi_process");
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			String deviceSerial = null;
			// A missing Android ID, or one equal to that fixed value, is not used; a random UUID
			// is created once and stored, so later calls return the same value.
			if (androidId == null || "9774d56d682e549c".equals(androidId)) {
				deviceSerial = prefs.getString("randomUUID", null);
				if (deviceSerial == null) {
					deviceSerial = UUID.randomUUID().toString();
					prefs.putString("randomUUID", deviceSerial);
				}
			} else {
				byte[] bytearray = null;
				bytearray = androidId.getBytes("utf8");
				// A name-based UUID, so the same Android ID always maps to the same serial.
				deviceSerial = UUID.nameUUIDFromBytes(bytearray).toString();
			}
			return deviceSerial;
		} catch (Exception e) {
			LogUtil2.logException(logTag, "getSN", e);

			// On any failure a fresh random UUID is stored over any earlier one, so the serial can
			// change after an error.
			String deviceSerial = UUID.randomUUID().toString();
			prefs.putString("randomUUID", deviceSerial);
			return deviceSerial;
		}
	}
	/**
	 * 获取应用版本名
	 */
	static public String getAppVersionName(Context context) {
		// Stays empty when the package lookup fails.
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil2.logException(logTag, "getVersionName", e);
		}
		return versionName;
	}
	/**
	 * 判断是否注册
	 */
	public static boolean isRegistered(Context context) {
		if (context == null) {
			return false;
		}
		// An appId of 0 or an empty secret means registration has not been done; a null context
		// was rejected just before this.
		if (PushConstants.appId == 0
				|| TextUtils.isEmpty(PushConstants.appSecret)) {
			LogUtil2.error(logTag,
					"the appId or appSecret is null , please call register method");
			return false;
		}
		return true;
	}
	/**
	 * 获取设备型号
	 */
	static public String getDeviceModel() {
		return Build.MODEL;
	}
	/**
	 * 不采集IMEI，返回空字符串
	 */
	static public String getImei(Context context) {
		String imei = "";
		return imei;
	}

	public static String getMacAddress(Context context) {
		String macAddress = "";
		return macAddress;
	}
}
