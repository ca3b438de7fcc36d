/*
 * Reads the currently active network from the system connectivity service.
 */
package com.cn21.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    /** The active network, or null without one. */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the service is missing, this returns null instead of throwing, which callers see as
        // no network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
