/*
 * Turns connectivity, screen-off, screen-on and unlock broadcasts into integer codes and posts
 * each code to the Handler given at construction. A code is posted only when it differs from the
 * last one posted. For a connected network, the active network type is compared with the proxy
 * manager's Wi-Fi mode: a match yields NETVALID_WIFI, a mismatch NETVALID_MOBILE, and no connected
 * network yields NETVALID_NONE. Because lastState belongs to the instance, repeated broadcasts
 * with the same result collapse into one message.
 */
package com.cn21.flowcon.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.cn21.flowcon.utils.LogUtil;

/**
 * 网络状态变更监听器
 * <p/>
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * 用于发送处理的Handler
     */
    private Handler handler;

    /**
     * 上一次的网络状态
     */
    private int lastState = 0;

    /**
     * 网络类型与当前模式一致
     */
    public final static int NETVALID_WIFI = 100;

    /**
     * 网络类型与当前模式不一致
     */
    public final static int NETVALID_MOBILE = 101;

    /**
     * 当前网络不可用
     */
    public final static int NETVALID_NONE = 102;

    /**
     * 屏幕亮起
     */
    public final static int SCREEN_ON = 103;

    /**
     * 屏幕关闭
     */
    public final static int SCREEN_OFF = 104;

    /**
     * 解除锁屏
     */
    public final static int USER_PRESENT = 105;

    /**
     * A null handler is accepted; onReceive then still computes the state but posts nothing.
     */
    public NetworkStateReceiver(Handler handle) {
        this.handler = handle;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Stays 0 for any other action, or for a connected network that is neither mobile nor
            // Wi-Fi. A 0 that differs from lastState is still posted as a message with what 0.
            int state = 0;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {// 网络状态变更
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    int type = activeNetInfo.getType();
                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        // 数据网络
                        if (ICGProxyManager.getInstance().isWifiMode()) {
                            // Example: mobile data connected while the manager is in Wi-Fi mode
                            // gives 101, the mismatch code. The same network outside Wi-Fi mode
                            // gives 100.
                            state = NETVALID_MOBILE;
                        } else {
                            state = NETVALID_WIFI;
                        }
                    } else if (type == ConnectivityManager.TYPE_WIFI) {
                        // 无线网络
                        if (!ICGProxyManager.getInstance().isWifiMode()) {
                            state = NETVALID_MOBILE;
                        } else {
                            state = NETVALID_WIFI;
                        }
                    }
                } else {
                    // 上网不可用
                    LogUtil.d("监测到无网络");
                    state = NETVALID_NONE;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                LogUtil.d("监听到屏幕关闭");
                state = SCREEN_OFF;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                LogUtil.d("监听到屏幕亮起");
                state = SCREEN_ON;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { //监听到用户解锁
                LogUtil.d("监听到用户解锁");
                state = USER_PRESENT;
            }

            // Deduplication step: two connectivity broadcasts that both resolve to 100 post only
            // one message. lastState is updated before sending, so the next different state still
            // gets through.
            if (handler != null && lastState != state) {
                lastState = state;
                Message message = handler.obtainMessage(state);
                message.obj = null;
                message.sendToTarget();
            }
        } catch (Exception e) {
            // Any exception, such as a failed system-service lookup, is logged and swallowed here
            // instead of escaping onReceive.
            LogUtil.e("后台网络状态监听失败", e);
        }
    }
}
