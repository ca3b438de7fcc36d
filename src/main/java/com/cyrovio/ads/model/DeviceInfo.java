/*
 * Collects device attributes and turns them into a query string of key=value pairs. The
 * constructor reads brand, model, OS release and screen size and density from the Context.
 * loadNetworkInfo must be called separately to fill imei, anid, imsi, carrier, mnc and network
 * type through DeviceUtil; the user agent and location come only from setters. buildParamList
 * emits pairs for whatever is non-null at that moment, and toQueryString joins them with '&'.
 * Calling toQueryString before loadNetworkInfo yields none of the imei, anid, mnc or imsi pairs.
 */
package com.cyrovio.ads.model;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.util.DeviceUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {

    /**
     * 设备屏幕宽度
     */
    private int width;

    /**
     * 设备屏幕高度
     */
    private int height;

    /**
     * userAgent（浏览器信息）
     */
    private String userAgent = null;

    /**
     * 设备的品牌（例如：三星、苹果）
     */
    private String brand = null;

    /**
     * 设备的型号（三星Galaxy S4）
     */
    private String model = null;

    /**
     * 操作系统（Android4.2）
     */
    private String os = null;

    /**
     * 设备屏幕的分辨率
     */
    private String resolution = null;

    /**
     * 密度像素
     */
    private String dpi = null;

    /**
     * IMEI码（15位十进制数字）
     */
    private String imei = null;

    /**
     * Android ID
     */
    private String anid = null;

    /**
     * android设备的唯一标识id
     */
    private String aaid = null;

    /**
     * IMSI码
     */
    private String imsi = null;

    /**
     * 网络运营商编码
     */
    private String mnc = null;

    /**
     * 网络运营商
     */
    private String carrier = null;

    /**
     * 网络的类型（例如：WIFI、2G、3G、4G）
     */
    private String networkType = null;

    /**
     * 纬度
     */
    public String latitude = null;

    /**
     * 经度
     */
    public String longitude = null;

    /**
     * resolution is widthPixels*heightPixels, so 1080 and 1920 give "1080*1920"; dpi is densityDpi
     * as text, such as "480".
     */
    public DeviceInfo(Context context) {
        brand = Build.BRAND;
        model = Build.MODEL;
        // The space is already written as %20 because os is not encoded later, e.g. release 9
        // gives "Android%209".
        os = "Android%20" + Build.VERSION.RELEASE;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setResolution(dm.widthPixels + "*" + dm.heightPixels);
        width = dm.widthPixels;
        height = dm.heightPixels;
        setDpi("" + dm.densityDpi);
    }

    /**
     * carrier and mnc are derived from the imsi read just before them, so this order matters. A
     * null result from DeviceUtil leaves that field null and drops its pair from buildParamList.
     */
    public void loadNetworkInfo(Context context) {
        imei = DeviceUtil.getImei(context);
        anid = DeviceUtil.getAndroidId(context);
        imsi = DeviceUtil.getImsi(context);
        carrier = DeviceUtil.getCarrier(imsi);
        mnc = DeviceUtil.getMnc(imsi);
        networkType = DeviceUtil.getNetworkType(context);
    }

    /**
     * Builds key=value pairs in a fixed order, skipping null fields; ua, bn and mn values are
     * URL-encoded, the others are added as they are. Returns null if building fails.
     */
    public List<String> buildParamList() {
        try {
            List<String> params = new ArrayList<String>();
            // URLEncoder turns spaces into '+' and escapes characters such as '/' and '(' that
            // appear in user agents, so "a b/c" becomes "a+b%2Fc" and cannot break the query.
            if (this.userAgent != null) {
                params.add("ua=" + URLEncoder.encode(this.userAgent, "UTF-8"));
            }
            if (brand != null) {
                params.add("bn=" + URLEncoder.encode(this.brand, "UTF-8"));
            }
            if (this.model != null) {
                params.add("mn=" + URLEncoder.encode(this.model, "UTF-8"));
            }
            if (this.os != null) {
                params.add("os=" + this.os);
            }
            // resolution is added as it is, so its separator appears literally, as in
            // rs=1080*1920.
            if (this.resolution != null) {
                params.add("rs=" + this.resolution);
            }
            if (this.dpi != null) {
                params.add("dpi=" + this.dpi);
            }
            if (this.imei != null) {
                params.add("imei=" + this.imei);
            }
            if (this.anid != null) {
                params.add("anid=" + this.anid);
            }
            if (mnc != null) {
                params.add("mnc=" + this.mnc);
            }
            if (aaid != null) {
                params.add("aaid=" + this.aaid);
            }
            if (this.imsi != null) {
                params.add("imsi=" + this.imsi);
            }
            // Location is sent only when both coordinates are non-empty, as one pair: latitude
            // 31.2 and longitude 121.5 give lct=31.2,121.5.
            if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
                String location = "lct=" + latitude + "," + longitude;
                params.add(location);
            }
            return params;
        } catch (Exception e) {
            LogUtil.log("get device config error：" + e.getMessage());
            return null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getModel() {
        return model;
    }

    public String getImei() {
        return imei;
    }

    public String getAnid() {
        return anid;
    }

    public String getMnc() {
        return mnc;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setDpi(String dpi) {
        this.dpi = dpi;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * '&' goes before every pair except the first, so [bn=x, mn=y] gives "bn=x&mn=y"; an empty or
     * null list gives "".
     */
    public String toQueryString() {
        List<String> params = buildParamList();
        StringBuffer buffer = new StringBuffer();
        if (params != null) {
            for (String param : params) {
                if (buffer.length() > 0) {
                    buffer.append("&");
                }
                buffer.append(param);
            }
        }
        return buffer.toString();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

}
