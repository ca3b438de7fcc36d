/*
 * Tracks how many bytes this app's UID has sent and received, split into Wi-Fi and mobile buckets,
 * using TrafficStats counter deltas against a stored baseline. updateBaseline records the starting
 * counters and network type. onReceive reacts to connectivity broadcasts by timing reconnections
 * and, on a Wi-Fi/mobile switch, charging the bytes since the baseline to the network being left.
 * collectTraffic adds the remaining delta, returns every bucket in a map and zeroes the buckets.
 * One lazily created instance shares the baseline, the buckets and the type, so updateBaseline
 * must run first or the first delta is the whole counter value.
 */
package com.cn21.ued.apm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

public class TrafficInfoReceiver extends BroadcastReceiver {

    /**
     * The network the baseline belongs to, only ever "WIFI" or "MOBILE". It picks which bucket
     * receives deltas, and after updateBaseline only onReceive changes it.
     */
    private String currentNetworkType = "WIFI";

    /**
     * Counter values at the last baseline. Each delta is measured from these, and they move
     * forward once that delta is charged.
     */
    private long lastTxBytes = 0;
    private long lastRxBytes = 0;

    private long currentTxBytes = 0;
    private long currentRxBytes = 0;

    /**
     * Byte accumulators since the last collectTraffic call, which resets them. Total always equals
     * wifi plus mobile, because each delta added to a total is also added to exactly one bucket.
     */
    private long totalUpTraffic = 0;
    private long totalDownTraffic = 0;

    private long wifiUpTraffic = 0;
    private long wifiDownTraffic = 0;
    private long mobileUpTraffic = 0;
    private long mobileDownTraffic = 0;

    private Context mContext;

    /**
     * Static, so it is shared beyond the instance. While true, the next connectivity broadcast
     * only starts the reconnect timer.
     */
    private static boolean awaitingConnection = true;

    private long connectStartTime = 0;
    private long connectEndTime = 0;
    /**
     * Duration in milliseconds of the last measured reconnection. updateBaseline clears it;
     * collectTraffic reports it but keeps it.
     */
    private long connectTime = 0;

    /**
     * When set, exactly the next broadcast is ignored and the flag is cleared.
     */
    public static boolean skipNextConnectivityEvent = false;

    private static TrafficInfoReceiver instance = null;

    private TrafficInfoReceiver(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call creates the instance, so the context given then is kept and contexts
     * passed later are ignored.
     */
    public static TrafficInfoReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficInfoReceiver(context);
        }
        return instance;
    }

    public final void sampleTrafficStats() {
        long currentMillis = System.currentTimeMillis();
        long appUpBytes = TrafficStats.getUidTxBytes(mContext.getApplicationInfo().uid);
        long appDownBytes = TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);
        long systemUpBytes = TrafficStats.getTotalTxBytes();
        long systemDownBytes = TrafficStats.getTotalRxBytes();

    }
    public final void touchTimestamp() {
        long currentMillis = System.currentTimeMillis();
    }
    /**
     * With no active network, or an unavailable one, the previous baseline and type are left as
     * they were. An active network of another type updates the counters but keeps the old type
     * label.
     */
    public final void updateBaseline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            // 判断当前网络是否不可用，若不可用，则跳出。
            if (!info.isAvailable()) {
                return;
            }
            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                currentNetworkType = "WIFI";
            } else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                currentNetworkType = "MOBILE";
            }
            int appUid = appInfo.uid;
            lastTxBytes = TrafficStats.getUidTxBytes(appUid);
            lastRxBytes = TrafficStats.getUidRxBytes(appUid);
            connectTime = 0;
        }
    }

    /**
     * Charges the bytes since the baseline to the stored type's bucket, whatever network is active
     * now, then moves the baseline forward. Example: baseline 1000 sent, counter now 1500, stored
     * type WIFI gives totalUp and wifiUp each +500, and lastTxBytes becomes 1500.
     */
    public final Map collectTraffic(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        NetworkInfo info = cm.getActiveNetworkInfo();
        String _networkType = null;

        // 网络不可用时不累计流量，直接返回已有统计
        if (info != null && info.isAvailable()) {

            if(info.getType() == ConnectivityManager.TYPE_WIFI){
                _networkType = "WIFI";
            } else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                _networkType = "MOBILE";
            }
            int appUid = appInfo.uid;
            currentTxBytes = TrafficStats.getUidTxBytes(appUid);
            currentRxBytes = TrafficStats.getUidRxBytes(appUid);

            totalUpTraffic += currentTxBytes - lastTxBytes;
            totalDownTraffic += currentRxBytes - lastRxBytes;

            // Both branches pick the bucket from currentNetworkType. The newly read _networkType
            // only decides which branch runs and does not replace the stored type here.
            if(currentNetworkType.equals(_networkType)) {
                if(currentNetworkType.equals("WIFI")) {
                    wifiUpTraffic +=  currentTxBytes - lastTxBytes;
                    wifiDownTraffic +=  currentRxBytes - lastRxBytes;
                } else if(currentNetworkType.equals("MOBILE")) {
                    mobileUpTraffic += currentTxBytes - lastTxBytes;
                    mobileDownTraffic += currentRxBytes - lastRxBytes;
                }
            } else if(currentNetworkType.equals("WIFI")) {
                wifiUpTraffic +=  currentTxBytes - lastTxBytes;
                wifiDownTraffic +=  currentRxBytes - lastRxBytes;
            } else if(currentNetworkType.equals("MOBILE")) {
                mobileUpTraffic += currentTxBytes - lastTxBytes;
                mobileDownTraffic += currentRxBytes - lastRxBytes;
            }

            lastTxBytes = currentTxBytes;
            lastRxBytes = currentRxBytes;
        }

        //汇总本次统计的流量信息
        Map _trafficResult = new HashMap();

        _trafficResult.put("totalUpTraffic", totalUpTraffic);
        _trafficResult.put("totalDownTraffic", totalDownTraffic);
        _trafficResult.put("wifiUpTraffic", wifiUpTraffic);
        _trafficResult.put("wifiDownTraffic", wifiDownTraffic);
        _trafficResult.put("mobileUpTraffic", mobileUpTraffic);
        _trafficResult.put("mobileDownTraffic", mobileDownTraffic);

        _trafficResult.put("connectTime", connectTime);

        //将累计的流量数据清零
        totalUpTraffic = 0L;
        totalDownTraffic = 0L;
        wifiUpTraffic = 0L;
        wifiDownTraffic = 0L;
        mobileUpTraffic = 0L;
        mobileDownTraffic = 0L;

        return _trafficResult;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, such as one from a broadcast with no action, is caught and the event is
        // dropped.
        try {
            if (skipNextConnectivityEvent) { //ignore this one
                skipNextConnectivityEvent = false;
            } else {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    ApplicationInfo appInfo = context.getApplicationInfo();

                    int appUid, _typeFromNetworkTypeName;
                    String _networkType = null;

                    //根据网络的连接性状态去更新网络状态.
                    if (awaitingConnection) { //start timing the reconnection
                        connectStartTime = System.currentTimeMillis();
                        awaitingConnection = false;
                    } else {
                        if (info != null) {

                            if (info.isConnected() && info.isAvailable()) {
                                awaitingConnection = true;
                                connectEndTime = System.currentTimeMillis();
                                connectTime = connectEndTime - connectStartTime;
                            }

                            // Counters are read on every broadcast after the first in a cycle,
                            // even while disconnected, but only a type switch below charges them.
                            appUid = appInfo.uid;
                            currentTxBytes = TrafficStats.getUidTxBytes(appUid);
                            currentRxBytes = TrafficStats.getUidRxBytes(appUid);

                            if (currentNetworkType.equals("WIFI")) {
                                _typeFromNetworkTypeName = ConnectivityManager.TYPE_WIFI;
                            } else
                            if (currentNetworkType.equals("MOBILE")) {
                                _typeFromNetworkTypeName = ConnectivityManager.TYPE_MOBILE;
                            } else {
                                _typeFromNetworkTypeName = -1;
                            }

                            // A switch is seen when the active type differs from the stored one,
                            // and the bytes since the baseline belong to the network being left.
                            // Example: stored MOBILE, baseline 2000 received, counter 2600 when
                            // Wi-Fi comes up gives mobileDown and totalDown each +600.
                            if (info.isAvailable() && _typeFromNetworkTypeName != -1 && info.getType() != _typeFromNetworkTypeName) {
                                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                                    _networkType = "WIFI";
                                    //切换到WIFI时，将切换前的数据划归到MOBILE的流量统计中去
                                    mobileUpTraffic += currentTxBytes - lastTxBytes;
                                    mobileDownTraffic += currentRxBytes - lastRxBytes;
                                    totalUpTraffic += currentTxBytes - lastTxBytes;
                                    totalDownTraffic += currentRxBytes - lastRxBytes;
                                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    _networkType = "MOBILE";
                                    //切换到MOBILE时，将切换前的数据划归到WIFI的流量统计中去
                                    wifiUpTraffic += currentTxBytes - lastTxBytes;
                                    wifiDownTraffic += currentRxBytes - lastRxBytes;
                                    totalUpTraffic += currentTxBytes - lastTxBytes;
                                    totalDownTraffic += currentRxBytes - lastRxBytes;
                                }

                                // Only a Wi-Fi or mobile target moves the baseline and changes the
                                // stored type. Other network types leave both alone, so their
                                // bytes are later charged to the old type.
                                if (_networkType != null) {
                                    lastTxBytes = currentTxBytes;
                                    lastRxBytes = currentRxBytes;

                                    currentNetworkType = _networkType;
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {

        }
    }

}
