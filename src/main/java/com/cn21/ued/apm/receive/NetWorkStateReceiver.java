/*
 * Classifies the device's current connection as a short label, such as "WIFI", a mobile radio name
 * like "LTE", or a status like "NO_NET" or "NO_PERMISSION". onReceive reruns the lookup on each
 * broadcast it gets, passes the label to UedApplicaionData and logs it. getNetWorkType is static,
 * so other code can call it without a broadcast.
 */
package com.cn21.ued.apm.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.permission.PermissionUtil;
import com.cn21.ued.apm.util.log.LogUtil;

/**
 * <p>
 * Description:get network state receiver.
 *
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UedApplicaionData.setCurrentPage(getNetWorkType(context));
        LogUtil.info("NetWorkStateReceiver", "------> The netType change to :" + UedApplicaionData.currentPage);
    }

    /**
     * Get network status.
     * @param context 上下文
     * @return 网络类型
     */
    public static String getNetWorkType(Context context) {
        // Kept as the fallback the catch block returns, so any exception during the lookup yields
        // "UNKNOWN".
        String netType = "UNKNOWN";
        try {
            // Checked before the system service is touched; without ACCESS_NETWORK_STATE the
            // connectivity query is not attempted.
            if (!PermissionUtil.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                LogUtil.warn("NetWorkStateReceiver", "could not get Network. no permission for android.permission.ACCESS_NETWORK_STATE");
                return "NO_PERMISSION";
            }
            // "connectivity" is the platform's connectivity service name; getActiveNetworkInfo
            // returns null when no network is active.
            NetworkInfo localNetworkInfo = ((ConnectivityManager) context
                    .getSystemService("connectivity")).getActiveNetworkInfo();
            if ((localNetworkInfo == null) || (!localNetworkInfo.isAvailable())) {
                return "NO_NET";
            }
            // Type 0 is the platform's mobile type and 1 is Wi-Fi; only mobile connections are
            // split further by subtype.
            int netType2 = localNetworkInfo.getType();
            if (netType2 == 0) {
                // The subtype numbers are the telephony network-type codes, so for example 13 maps
                // to "LTE" and 0 to "UNKNOWN".
                if (localNetworkInfo.getSubtype() == 7) {
                    return "1xRTT";
                } else if (localNetworkInfo.getSubtype() == 4) {
                    return "CDMA";
                } else if (localNetworkInfo.getSubtype() == 2) {
                    return "EDGE";
                } else if (localNetworkInfo.getSubtype() == 14) {
                    return "EHRPD";
                } else if (localNetworkInfo.getSubtype() == 5) {
                    return "EVDO_0";
                } else if (localNetworkInfo.getSubtype() == 6) {
                    return "EVDO_A";
                } else if (localNetworkInfo.getSubtype() == 12) {
                    return "EVDO_B";
                } else if (localNetworkInfo.getSubtype() == 1) {
                    return "GPRS";
                } else if (localNetworkInfo.getSubtype() == 8) {
                    return "HSDPA";
                } else if (localNetworkInfo.getSubtype() == 10) {
                    return "HSPA";
                } else if (localNetworkInfo.getSubtype() == 15) {
                    return "HSPAP";
                } else if (localNetworkInfo.getSubtype() == 9) {
                    return "HSUPA";
                } else if (localNetworkInfo.getSubtype() == 11) {
                    return "IDEN";
                } else if (localNetworkInfo.getSubtype() == 13) {
                    return "LTE";
                } else if (localNetworkInfo.getSubtype() == 3) {
                    return "UMTS";
                } else if (localNetworkInfo.getSubtype() == 0) {
                    return "UNKNOWN";
                }
            } else if (netType2 == 1) {
                return "WIFI";
            }
            // Reached for any type other than mobile or Wi-Fi, and for a mobile subtype not listed
            // above.
            return "UNKNOWN";
        } catch (Exception localException) {
            return netType;
        }
    }
}
