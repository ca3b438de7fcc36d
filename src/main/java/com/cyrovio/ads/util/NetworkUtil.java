/*
 * Maps the active network to the reported connection code, checking the network type before the
 * cellular subtype.
 */
package com.cyrovio.ads.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connection type of the device as the ad requests report it: 0 unknown, 1 ethernet, 2 wifi,
 * 3 other cellular, 4 2G, 5 3G, 6 4G.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	public static int getConnectionType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// No active or connected network reports 0, the same code as an unrecognised type.
			if (info == null || !info.isConnected())
				return 0;
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return 2;
			if (info.getType() == ConnectivityManager.TYPE_ETHERNET)
				return 1;
			// Types other than wifi, ethernet and mobile, such as Bluetooth or VPN, fall to 0.
			if (info.getType() != ConnectivityManager.TYPE_MOBILE)
				return 0;
			switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return 4;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return 5;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return 6;
				// Cellular subtypes not listed above, including unknown ones, give 3 rather than
				// 0.
				default:
					return 3;
			}
		} catch (Exception e) {
			// An exception from the system calls also gives 0, so callers never see an error.
			return 0;
		}
	}
}
