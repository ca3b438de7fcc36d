/*
 * Sends one ad-event report to the ad server. Callers set the bid, creative, position, strategy
 * and device-type values through the setters before run(), because buildParams reads those fields
 * only when run() executes. run() checks connectivity, builds a JSON body from those values plus
 * user and device details, encodes it with encodeParams and posts it. A reply whose "ret" is 1
 * becomes a success bundle carrying the event type; every other outcome goes to notifyError or
 * notifyNoNetwork.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.model.Creative;
import com.cyrovio.ads.model.DeviceInfo;
import com.cyrovio.ads.model.response.AdBase;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.util.NetworkUtil;
import com.cyrovio.ads.util.PrefStore;
import com.cyrovio.ads.util.UserSession;

import org.json.JSONObject;

/**
 * 移动端上报广告数据请求
 */
public class AdTrackRequest extends BaseRequest {
    /**
     * Static, so it is shared by every AdTrackRequest in the process and lets only one of them at
     * a time run the connectivity check, body building and HTTP post.
     */
    private static final Object LOCK = new Object();

    /**
     * Sent as "devicetype" inside the device object; it stays 0 unless setDeviceType is called
     * before run().
     */
    private int deviceType;

    // 竞价唯一标识
    private String bidId;

    // 创意ID
    private String creativeId;

    // 广告位ID
    private String positionId;

    // 策略ID
    private String strategyId;

    // 执行的操作和事件
    private int eventType;

    private PrefStore preferences;

    private int retryCount = 0;

    private int errorCount = 0;

    /**
     * The event type is sent as "event" in the body and returned as "event_type" in the success
     * bundle, so the handler can tell which event was reported.
     */
    public AdTrackRequest(Context context, Handler handler, int event_type) {
        super(context, handler);

        preferences = new PrefStore(context);

        this.eventType = event_type;
    }

    /**
     * Maps "ret" to type and "msg" to adId, so adId here holds the server's message text. Returns
     * null for empty input and for text that is not a JSON object, since creative is still null
     * when the constructor throws; missing keys give 0 and "".
     */
    private AdBase parseResponse(String json) {
        AdBase creative = null;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            creative = new AdBase();
            creative.type = object.optInt("ret");
            creative.adId = object.optString("msg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return creative;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId;
    }

    @Override
    public void run() {
        String result;
        synchronized (LOCK) {
            // Runs before any device data is gathered, so nothing is built or logged while
            // offline.
            if (!DeviceUtil.isNetworkConnected(context)) {
                notifyNoNetwork();
                return;
            }
            String url = buildUrl();
            LogUtil.log("YidaAdTrackRequest--url:" + url);
            String paramStr = buildParams();
            // buildParams returns null whenever building or encoding throws, so any such failure
            // is reported here as a parameter error.
            if (TextUtils.isEmpty(paramStr)) {
                notifyError(-1, "移动端上报广告数据接口的请求参数为空或不正确");
                return;
            }
            LogUtil.log("YidaAdTrackRequest--paramStr:" + paramStr);

            // A null result means no response text was obtained and is reported as a generic
            // error.
            result = HttpClient2.post(url, paramStr, null);
            LogUtil.log("YidaAdTrackRequest--result:" + result);
            if (null == result) {
                notifyError(-1, "其他错误");
                return;
            }
        }
        // Parsing happens after the lock is released, so another report can begin posting while
        // this one is handled.
        try {
            AdBase data = parseResponse(result);
            if (null == data) {
                notifyError(-1, "其他错误");
                return;
            }
            // Only ret == 1 counts as success; for example {"ret":0,"msg":"x"} calls
            // notifyError(0, "x"), and a reply without "ret" also yields type 0 and an error.
            if (1 == data.type) {
                onSuccess();
            } else {
                notifyError(data.type, data.adId);
            }
        } catch (Exception e) {
            notifyError(-1, e.getMessage());
        }
    }

    /**
     * Builds the body from top-level ad identifiers and userId plus a nested "device" object, then
     * returns encodeParams of the JSON text. Any exception logs and returns null.
     */
    private String buildParams() {
        String paramStr = null;
        JSONObject object = null;
        try {
            object = new JSONObject();
            AdManager adManager = AdManager.getInstance();
            // 竞价唯一标识
            object.put("bidId", bidId);
            // 开发者的唯一标识
            object.put("appkey", adManager.getAppKey());
            // 用户执行的操作或事件
            object.put("event", eventType);
            // 创意ID
            object.put("creativeId", creativeId);
            // 广告位ID
            object.put("positionId", positionId);
            // 策略ID
            object.put("strategyId", strategyId);
            // UID
            String userId = UserSession.currentUser == null ? null : UserSession.currentUser.title;

            // userId is resolved in order: session user's title, stored "userId" preference,
            // getUserInfo2() lookup, stored preference again, and finally "-1"; each step
            // overwrites the "userId" key.
            if (!TextUtils.isEmpty(userId)) {
                object.put("userId", userId);
            } else {
                userId = new PrefStore(context).getString("userId");
                object.put("userId", userId);
            }
            // 连接接口获取
            if (TextUtils.isEmpty(userId)) {
                // The lookup runs synchronously on this thread while LOCK is held, so a slow
                // lookup delays every other AdTrackRequest. The request gets a null handler and
                // its result is read directly.
                GetUserRequest userRequest = new GetUserRequest(context, null);
                Creative creative = userRequest.getUserInfo2();
                if (creative != null && !TextUtils.isEmpty(creative.title)) {
                    userId = creative.title;
                    object.put("userId", userId);
                } else {
                    userId = new PrefStore(context).getString("userId");
                    object.put("userId", userId);
                }
            }
            // 未获取到赋值为-1
            if (TextUtils.isEmpty(userId)) {
                object.put("userId", "-1");
            }
            // 设备信息
            JSONObject d = new JSONObject();
            // d is added before it is filled, and org.json keeps the reference, so the puts below
            // still appear in the final text.
            object.put("device", d);
            // 获取DeviceInfo
            DeviceInfo deviceInfo = adManager.getDeviceConfig();
            // 用户终端的user-agent
            d.put("ua", deviceInfo.getUserAgent());
            // 获取ip地址和mac地址
            String[] mac = DeviceUtil.getIpAndMac(context);
            // Index 0 is read as the IP and index 1 as the MAC, and each is added only when
            // non-empty.
            if (mac != null) {
                // 获取ip地址
                String ipAddress = mac[0];
                if (!TextUtils.isEmpty(ipAddress)) {
                    d.put("ip", ipAddress);
                }
                // 获取mac地址
                String macAddress = mac[1];
                if (!TextUtils.isEmpty(macAddress)) {
                    d.put("mac", macAddress);
                }
            }
            // 获取terminalId
            String terminalId = DeviceUtil.getImei(context);
            if (!TextUtils.isEmpty(terminalId)) {
                d.put("imei", terminalId);
            }
            // 经纬度信息
            String strLatitude = deviceInfo.getLatitude();
            String strLongitude = deviceInfo.getLongitude();
            if (!TextUtils.isEmpty(strLatitude) && !TextUtils.isEmpty(strLongitude)) {
                // For example, latitude "31.2" and longitude "121.5" give "31.2,121.5"; geo is
                // omitted unless both are present.
                String geo = String.format("%s,%s", strLatitude, strLongitude);
                d.put("geo", geo);
            }

            // 获取androidId
            String androidId = DeviceUtil.getAndroidId(context);
            if (!TextUtils.isEmpty(androidId)) {
                d.put("androidId", androidId);
            }

            // 获取imsi
            String imsi = DeviceUtil.getImsi(context);
            if (!TextUtils.isEmpty(imsi)) {
                d.put("imsi", imsi);
            }

            // 设备所使用的运营商信息
            String simOperatorName = DeviceUtil.getSimOperatorName(context);
            if (!TextUtils.isEmpty(simOperatorName)) {
                d.put("carrier", simOperatorName);
            }
            // 设备厂商
            String make = DeviceUtil.getManufacturer();
            if (!TextUtils.isEmpty(make)) {
                d.put("make", make);
            }
            // 设备型号
            String model = DeviceUtil.getModel();
            if (!TextUtils.isEmpty(model)) {
                d.put("model", model);
            }
            // 操作系统
            d.put("os", "Android");
            // 操作系统版本，例如"Android 2.2"
            String osVersion = DeviceUtil.getOsVersion();
            if (!TextUtils.isEmpty(osVersion)) {
                // For example, version "10" is sent as "Android 10".
                d.put("osv", String.format("Android %s", osVersion));
            }
            // 硬件版本
            String hwv = DeviceUtil.getBuildDisplay();
            if (!TextUtils.isEmpty(hwv)) {
                d.put("hwv", hwv);
            }
            // 设备屏幕分辨率(宽)
            d.put("w", deviceInfo.getWidth());
            // 设备屏幕分辨率(高)
            d.put("h", deviceInfo.getHeight());
            // 网络连接类型
            d.put("connectiontype", NetworkUtil.getConnectionType(context));
            // 设备类型
            d.put("devicetype", deviceType);

            String strParams = object.toString();
            LogUtil.log("移动端上报广告数据接口的请求参数:" + strParams);

            // encodeParams is applied to the whole JSON text; an exception it throws is caught
            // below and also yields null.
            paramStr = encodeParams(strParams);

        } catch (Exception e) {
            LogUtil.log("移动端上报广告数据接口的请求参数失败:" + e.getMessage());
            return null;
        }
        return paramStr;
    }

    /**
     * The host depends on test mode, while the path is the same for both hosts.
     */
    protected String buildUrl() {
        boolean isTestServer = AdManager.isTestMode();
        StringBuffer urlSB = new StringBuffer(isTestServer ? "http://10.10.8.25:8755/"
                : "http://ads.example/");
        urlSB.append("fixed/app/adTrack.do");
        return urlSB.toString();
    }

    @Override
    protected void onSuccess() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", 1);
        bundle.putInt("event_type", eventType);
        sendBundle(bundle);
    }

    /**
     * Fixed track type for this class; ThirdPartyTrackRequest returns 14.
     */
    @Override
    protected int getTrackType() {
        return 12;
    }
}
