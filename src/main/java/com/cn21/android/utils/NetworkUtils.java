/*
 * Answers questions about the device's active connected network, each through getNetworkInfo,
 * which is null when nothing is connected. The boolean checks read null as false.
 * getNetworkTypeName maps the network to a short label and uses the mobile subtype to pick a
 * generation. hasNetwork and getNetworkType are other names for isNetworkAvailable and
 * getNetworkTypeName.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's network: whether there is one, and of which kind.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The connected active network, or null. */
    public static NetworkInfo getNetworkInfo(Context context) {
        return CommonUtils.getActiveConnectedNetwork(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkInfo(context) != null;
    }

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        // The network is fetched once, so the null check and getType read the same snapshot.
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * "wifi", "2G", "3G", "4G" or "5G"; "none" without a network and "unknown" for other
     * kinds.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Only wifi and mobile are told apart; ethernet, Bluetooth or VPN types return "unknown"
        // before any subtype is read.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // The subtype holds the mobile radio technology; for example, NETWORK_TYPE_LTE gives "4G",
        // and any subtype not listed here falls to "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "unknown";
        }
    }

    public static String getNetworkType(Context context) {
        return getNetworkTypeName(context);
    }
}
