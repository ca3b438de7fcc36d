/*
 * Answers network questions from the active connection, which counts only when it reports itself
 * connected; getNetworkType combines the checks into one label.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** State of the active network. */
public class NetworkUtils {

    private static NetworkInfo active(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return active(context) != null;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "wifi", "mobile", "other" or "unnet" (no network). */
    public static String getNetworkType(Context context) {
        // Checked in order, so a connected link that is neither wifi nor mobile, such as ethernet,
        // gives "other".
        return isWifi(context) ? "wifi" : isMobileNetwork(context) ? "mobile" : isNetworkAvailable(context) ? "other" : "unnet";
    }
}
