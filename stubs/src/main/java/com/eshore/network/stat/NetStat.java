// Replacement of the network statistics SDK's state holder (no registry serves the SDK), written
// from the app's calls: the app reads the context, ids and device details the SDK was started with.
// Nothing in this app starts the SDK, so they stay unset.
package com.eshore.network.stat;

import android.content.Context;

public class NetStat {

    public static Context context;
    public static String applicationId;
    public static String channel;
    public static DeviceInfo deviceInfo = new DeviceInfo();

    public static class DeviceInfo {
        public String imei;
        public String imsi;
        public String clientType;
        public String osVersion;
        public String version;
        public String pixel;
    }
}
