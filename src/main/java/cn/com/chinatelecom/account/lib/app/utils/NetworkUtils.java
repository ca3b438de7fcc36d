package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;

/** Network state under the name the fingerprint requests use; see lib.utils.NetworkUtils. */
public class NetworkUtils extends cn.com.chinatelecom.account.lib.utils.NetworkUtils {

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }
}
