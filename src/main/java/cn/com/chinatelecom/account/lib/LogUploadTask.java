/*
 * Gathers one sign-in step's log fields when it is built and posts them to the server's "log" api
 * when run. Once the thread is started, the post runs off the caller's thread.
 */
package cn.com.chinatelecom.account.lib;

import android.content.Context;

import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.net.NetAccess;

import java.util.HashMap;
import java.util.Map;

/** Sends one step of the older login screen's sign-in to the server's log. */
class LogUploadTask extends Thread {

    private final Map<String, String> log = new HashMap<String, String>();

    LogUploadTask(Context context, String interfaceName, String step, String networkType, String result,
                  String failedReason, String showNumber) {
        // Auth.getAppKey returns the app id that was given to CtAuth.init.
        log.put("appId", Auth.getAppKey(context));
        log.put("apiPath", interfaceName);
        log.put("step", step);
        log.put("networkType", networkType);
        log.put("result", result);
        log.put("desc", failedReason);
        log.put("phone", showNumber);
    }

    @Override
    public void run() {
        // Whatever the server sends back is not read.
        NetAccess.post(UrlConfig.api("log"), log);
    }
}
