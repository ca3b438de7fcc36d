/*
 * Gathers the description of this device and app that reports carry: getClientInfo fills a
 * ClientInfo from the app key, the package's version name, the Android release and model, and the
 * two network helpers, which FlowRegister also calls for each flow row. Every method is static and
 * reads the system services at call time, so results reflect the moment of the call.
 */
package com.cn21.sdk.ecloud.netapi.report.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.report.bean.ClientInfo;

/**
 * Describes this client for the SDK's reports: app key, version, system, device, network and
 * operator.
 */
public final class ClientInfoHelper {
	/**
	 * Only static helpers, so no instances are made.
	 */
	private ClientInfoHelper() {
	}

	public static ClientInfo getClientInfo(Context context, String userAccount) {
		ClientInfo info = new ClientInfo();
		info.userAccount = userAccount;
		info.appKey = ECloudConfig.msAppKey;
		info.clientType = "android";
		try {
			// A package that cannot be found leaves the version as the empty string rather than
			// null.
			info.clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			info.clientVersion = "";
		}
		info.osVersion = Build.VERSION.RELEASE;
		info.deviceModel = Build.MODEL;
		info.networkAccessMode = getNetworkAccessMode(context);
		info.telecomsOperator = getTelecomsOperator(context);
		return info;
	}

	/** "wifi", "mobile" or "none". */
	public static String getNetworkAccessMode(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service, no active network, and a network that is not connected
		// all count as "none".
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, e.g. Ethernet, is reported as "mobile".
		return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/** The name of the mobile network operator, "" when unknown. */
	public static String getTelecomsOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service or a null name both give the empty string.
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}
}
