/*
 * Reports an ad event to third-party monitoring URLs. setTrackConfigs supplies Dimension entries
 * whose width holds an event code and whose format holds a URL template. run() keeps the entries
 * matching eventType, fills their %%name%% placeholders with URL-encoded app and device values,
 * and POSTs each resulting URL. Each successful post clears the "pref_thirds" preference and sends
 * a success bundle, and each failed post calls notifyError, so one run can produce several
 * callbacks. The work runs under a lock shared by all instances, and exceptions in run() are only
 * logged.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.model.DeviceInfo;
import com.cyrovio.ads.model.Dimension;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.util.NetworkUtil;
import com.cyrovio.ads.util.PrefStore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 第三方数据上报请求
 */
public class ThirdPartyTrackRequest extends BaseRequest {
    /**
     * Static, so posts from every instance of this class in the process are serialized.
     */
    private static final Object LOCK = new Object();

    /**
     * Null until setTrackConfigs is called; a null or empty list makes run() send nothing and
     * report no callback.
     */
    private List<Dimension> trackConfigs = null;
    /**
     * Filled into both the %%devicetype%% and %%ref%% placeholders; it stays 0 unless
     * setDeviceType is called.
     */
    private int deviceType;
    /**
     * The constructor always overwrites this, and passing -1 makes buildNotifyUrls return null so
     * nothing is sent.
     */
    private int eventType = -1;
    private PrefStore preferences;

    public ThirdPartyTrackRequest(Context context, Handler handler, int event_type) {
        super(context, handler);

        preferences = new PrefStore(context);

        this.eventType = event_type;
    }

    /**
     * Stores the given list itself, so changes made to it before run() change which URLs are
     * built.
     */
    public void setTrackConfigs(List<Dimension> configs) {
        trackConfigs = configs;
    }

    @Override
    protected void onSuccess() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", 1);
        bundle.putInt("event_type", eventType);
        sendBundle(bundle);
    }

    /**
     * Returns null when there are no configs or eventType is -1. Otherwise it returns a list,
     * possibly empty, with one filled URL per matching entry.
     */
    private List<String> buildNotifyUrls() {
        List<String> urlList = null;
        if (trackConfigs == null || trackConfigs.isEmpty()) {
            LogUtil.log("数据跟踪对象为空，不获取完整监控地址");
            return urlList;
        }
        if (-1 == eventType) {
            LogUtil.log("数据上传类型为-1，不获取完整监控地址");
            return urlList;
        }
        urlList = new ArrayList<String>();
        try {
            DeviceInfo deviceInfo;
            deviceInfo = AdManager.getInstance().getDeviceConfig();
            // For example, with eventType 2 only entries whose width is 2 are used, and null
            // entries are skipped.
            for (Dimension entity : trackConfigs) {
                if (entity == null) {
                    continue;
                }
                // 只对某个类型的数据进行上报
                if (eventType != entity.width) {
                    continue;
                }
                // Entries with an empty template are skipped and add no URL.
                String notifyUrl = entity.format;
                if (TextUtils.isEmpty(notifyUrl)) {
                    continue;
                }
                // 应用名称
                if (notifyUrl.contains("%%appName%%")) {
                    String appName = DeviceUtil.getAppName(context);
                    if (!TextUtils.isEmpty(appName)) {
                        notifyUrl = notifyUrl.replace("%%appName%%",
                                URLEncoder.encode(appName, "UTF-8"));
                    }
                }

                // 应用程序的版本号
                if (notifyUrl.contains("%%appVersion%%")) {
                    String appVersion = DeviceUtil.getVersionName(context);

                    if (!TextUtils.isEmpty(appVersion)) {
                        notifyUrl = notifyUrl.replace("%%appVersion%%",
                                URLEncoder.encode(appVersion, "UTF-8"));
                    }
                }
                // 应用程序的唯一标识，如包名
                if (notifyUrl.contains("%%appBundle%%")) {
                    String appBundle = DeviceUtil.getPackageName(context);
                    if (!TextUtils.isEmpty(appBundle)) {
                        notifyUrl = notifyUrl.replace("%%appBundle%%",
                                URLEncoder.encode(appBundle, "UTF-8"));
                    }
                }
                // 用户终端的user-agent
                if (deviceInfo != null && notifyUrl.contains("%%ua%%")) {
                    String ua = deviceInfo.getUserAgent();
                    if (!TextUtils.isEmpty(ua)) {
                        notifyUrl = notifyUrl.replace("%%ua%%",
                                URLEncoder.encode(ua, "UTF-8"));
                    }
                }
                // 经纬度信息
                if (deviceInfo != null && notifyUrl.contains("%%geo%%")) {
                    String strLatitude = deviceInfo.getLatitude();
                    String strLongitude = deviceInfo.getLongitude();
                    if (!TextUtils.isEmpty(strLatitude)
                            && !TextUtils.isEmpty(strLongitude)) {
                        // For example, "31.2" and "121.5" become "31.2,121.5", which URLEncoder
                        // encodes as "31.2%2C121.5".
                        String geo = String.format("%s,%s", strLatitude,
                                strLongitude);
                        if (!TextUtils.isEmpty(geo)) {
                            notifyUrl = notifyUrl.replace("%%geo%%",
                                    URLEncoder.encode(geo, "UTF-8"));
                        }
                    }
                }
                // 设备的国际移动用户标识
                if (notifyUrl.contains("%%didmd5%%")) {
                    String didmd5 = DeviceUtil.getHashedImsi(context);
                    if (!TextUtils.isEmpty(didmd5)) {
                        notifyUrl = notifyUrl.replace("%%didmd5%%",
                                URLEncoder.encode(didmd5, "UTF-8"));
                    }
                }
                // 设备所使用的运营商信息
                if (notifyUrl.contains("%%carrier%%")) {
                    String carrier = DeviceUtil.getSimOperatorName(context);
                    if (!TextUtils.isEmpty(carrier)) {
                        notifyUrl = notifyUrl.replace("%%carrier%%",
                                URLEncoder.encode(carrier, "UTF-8"));
                    }
                }
                // 设备的生产厂商
                if (notifyUrl.contains("%%make%%")) {
                    String make = DeviceUtil.getManufacturer();
                    if (!TextUtils.isEmpty(make)) {
                        notifyUrl = notifyUrl.replace("%%make%%",
                                URLEncoder.encode(make, "UTF-8"));
                    }
                }
                // 设备的品牌型号，如:HTC Desire
                if (notifyUrl.contains("%%model%%")) {
                    String model = DeviceUtil.getModel();
                    if (!TextUtils.isEmpty(model)) {
                        notifyUrl = notifyUrl.replace("%%model%%",
                                URLEncoder.encode(model, "UTF-8"));
                    }
                }
                // 操作系统
                if (notifyUrl.contains("%%os%%")) {
                    // The value is the constant "Android", so this token is always replaced when
                    // present.
                    String os = "Android";
                    if (!TextUtils.isEmpty(os)) {
                        notifyUrl = notifyUrl.replace("%%os%%",
                                URLEncoder.encode(os, "UTF-8"));
                    }
                }
                // 操作系统版本
                if (notifyUrl.contains("%%osv%%")) {
                    String osv = DeviceUtil.getOsVersion();
                    if (!TextUtils.isEmpty(osv)) {
                        notifyUrl = notifyUrl.replace("%%osv%%",
                                URLEncoder.encode(osv, "UTF-8"));
                    }
                }
                // 硬件版本
                if (notifyUrl.contains("%%hwv%%")) {
                    String hwv = DeviceUtil.getBuildDisplay();
                    if (!TextUtils.isEmpty(hwv)) {
                        notifyUrl = notifyUrl.replace("%%hwv%%",
                                URLEncoder.encode(hwv, "UTF-8"));
                    }
                }
                // 设备屏幕宽度
                if (deviceInfo != null && notifyUrl.contains("%%w%%")) {
                    // An int always converts to non-empty text, so the token is always replaced
                    // when deviceInfo is present.
                    String w = String.valueOf(deviceInfo.getWidth());
                    if (!TextUtils.isEmpty(w)) {
                        notifyUrl = notifyUrl.replace("%%w%%",
                                URLEncoder.encode(w, "UTF-8"));
                    }
                }
                // 设备屏幕高度
                if (deviceInfo != null && notifyUrl.contains("%%h%%")) {
                    String h = String.valueOf(deviceInfo.getHeight());
                    if (!TextUtils.isEmpty(h)) {
                        notifyUrl = notifyUrl.replace("%%h%%",
                                URLEncoder.encode(h, "UTF-8"));
                    }
                }
                // 网络连接类型
                if (notifyUrl.contains("%%connectiontype%%")) {
                    // The connection type is converted with String.valueOf before encoding.
                    String connectiontype = String.valueOf(NetworkUtil
                            .getConnectionType(context));
                    if (!TextUtils.isEmpty(connectiontype)) {
                        notifyUrl = notifyUrl
                                .replace("%%connectiontype%%",
                                        URLEncoder.encode(connectiontype,
                                                "UTF-8"));
                    }
                }
                // 设备类型
                if (deviceInfo != null && notifyUrl.contains("%%devicetype%%")) {
                    String devicetype = String.valueOf(deviceType);
                    if (!TextUtils.isEmpty(devicetype)) {
                        notifyUrl = notifyUrl
                                .replace("%%devicetype%%",
                                        URLEncoder.encode(devicetype, "UTF-8"));
                    }
                }
                if (deviceInfo != null && notifyUrl.contains("%%ref%%")) {
                    // %%ref%% receives the same deviceType value as %%devicetype%%.
                    String ref = String.valueOf(deviceType);
                    if (!TextUtils.isEmpty(ref)) {
                        notifyUrl = notifyUrl.replace("%%ref%%",
                                URLEncoder.encode(ref, "UTF-8"));
                    }
                }
                // Added only after every placeholder has been processed for this entry.
                urlList.add(notifyUrl);
            }
        } catch (Exception e) {
            // An exception ends the loop, but URLs added before it are kept and still returned and
            // posted.
            LogUtil.log("翼达广告获取完整的第三方监控地址失败:" + e.getMessage());
        }
        // Logs every URL that will be posted.
        if (urlList != null && !urlList.isEmpty()) {
            for (String str : urlList) {
                LogUtil.log("翼达广告获取完整的第三方监控地址成功，notifyUrl = " + str);
            }
        }
        return urlList;
    }

    @Override
    public void run() {
        // Exceptions, including ones from callbacks, are only logged here and produce no error
        // callback.
        try {
            synchronized (LOCK) {
                boolean status;

                if (!DeviceUtil.isNetworkConnected(context)) {
                    notifyNoNetwork();
                    return;
                }

                // Built inside the lock, so device lookups from different instances do not
                // overlap.
                List<String> urls = buildNotifyUrls();
                if (urls == null || urls.isEmpty()) {
                    LogUtil.log("翼达广告获取完整的第三方监控地址列表失败，不执行请求操作");
                    return;
                }
                for (String url : urls) {
                    // Each URL is posted with no body, and the boolean result decides which
                    // callback follows.
                    status = HttpClient2.postForStatus(url, null, null) ? true : false;

                    if (status) {
                        LogUtil.log("翼达广告上报第三方监控地址成功，链接为：" + url);
                        // 数据上报成功后清空配置文件信息
                        preferences.putString("pref_thirds", "");
                        onSuccess();
                    } else {
                        LogUtil.log("翼达广告上报第三方监控地址失败，链接为：" + url);
                        // Failures are reported per URL; for example, three URLs with one failure
                        // give two onSuccess calls and one notifyError.
                        notifyError(-1, "广告数据为空");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log("翼达广告第三方监测地址上报失败:" + e.getMessage());
        }
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    protected int getTrackType() {
        return 14;
    }
}
