/*
 * Holds one response describing ad and activity placements: a code and description, an ad version,
 * several ActivityData lists each with an int display type, and an adInfos list in which each
 * AdInfo carries its own place name, display type and ads. Most placement key constants equal the
 * name of a list field. The exceptions are sendSuccAds, publicBarAds and appStartList, which
 * differ from sendResultAdsList, publicBarAdsList and appStartAds. The class holds data only and
 * has no methods.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class ActivityInfo {

    public int code;
    public String desc;
    /**
     * Display-type value 1. The display-type fields below start at 0, which is
     * AD_DISPLAY_TYPE_VIEWPAGE, until something assigns them.
     */
    public static final int AD_DISPLAY_TYPE_NORMAL = 1;

    public static final String AD_SEND_RESULT_ADS_LIST = "sendSuccAds";
    public static final String AD_MY_ADS_LIST = "myAdsList";
    public static final String AD_MY_ADS_NEW_LIST = "myAdsNewList";
    public static final String AD_MY_FUNCTION_LIST = "myFunctionList";

    //账单浮动
    public static final String AD_BILL_LIST = "billList";

    public static final String AD_ACTIVITY_LIST = "activityList";

    public static final String AD_PUBLIC_BAR_ADS_LIST = "publicBarAds";

    public static final String AD_MESSAGESTREAM_BAR_ADS_LIST = "messageStreamAds";

    public static final String AD_CALENDAR_ADS_LIST = "calendarAdsList";

    public static final String AD_APP_START_ADS_LIST = "appStartList";

    public static final String AD_FLOATING_ADS_LIST = "floatingAdsList";

    public static final String AD_CALENDAR_EVENT_ADS_LIST = "calendarEventAdsList";

    public static final String AD_CALENDAR_LAYOUT_ADS_LIST = "calendarLayoutAdsList";

    public static final int AD_DISPLAY_TYPE_VIEWPAGE = 0;

    /**
     * Every list field stays null until assigned, so callers need a null check before iterating.
     */
    public ArrayList<ActivityData> myAdsNewList;
    public ArrayList<ActivityData> myFunctionList;
    public ArrayList<ActivityData> myAdsList;

    public ArrayList<ActivityData> billList;

    public ArrayList<ActivityData> publicBarAdsList;

    public ArrayList<ActivityData> messageStreamAds;
    public ArrayList<ActivityData> sendResultAdsList;

    public ArrayList<ActivityData> floatingAdsList;

    public String data;

    public String url;
    public int version;//广告版本号

    public ArrayList<ActivityData> calendarAdsList;
    public ArrayList<ActivityData> calendarEventAdsList;
    public ArrayList<ActivityData> calendarLayoutAdsList;
    /**
     * Generic form of the placements: each entry names its own place and display type instead of
     * having a dedicated field here.
     */
    public ArrayList<AdInfo> adInfos;


    //appStart拆分
    public ArrayList<ActivityData> appStartAds;

    public ArrayList<ActivityData> activityList;


    /**
     * Each int pairs with the list field of the same stem, but only by name; nothing in this class
     * links them. billList and appStartAds have no display type of their own.
     */
    public int sendResultAdsDisplayType;
    public int publicBarAdsDisplayType;
    public int calendarEventAdsDisplayType;
    public int calendarLayoutAdsDisplayType;
    public int floatingAdsDisplayType;
    public int messageStreamAdsDisplayType;
    public int calendarAdsDisplayType;
    public int myAdsDisplayType;
    public int myAdsNewDisplayType;
    public int myFunctionDisplayType;
    public int activityDisplayType;
    /**
     * False unless assigned.
     */
    public boolean adSdk;

    /**
     * Non-static inner class, so constructing one directly needs an enclosing instance, as in
     * info.new AdInfo().
     */
    public class AdInfo {
        public int disPlayType;
        public String placeName;
        public ArrayList<ActivityData> ads;
    }

    /**
     * Also a non-static inner class; module, moduleType and paraType are plain ints with no range
     * checks in this class.
     */
    public class ActivityData {

        /**
         * 活动标题
         */
        public String name;
        /**
         * 分组信息,不可见
         */
        public String flag;
        /**
         * 是否仅对189账号可见
         */
        public boolean account189VisibleOnly;
        /**
         * 操作参数
         */
        public int paraType;
        /**
         * 广告标识
         */
        public int id;
        /**
         * 广告顺序
         */
        public int sortId;
        /**
         * 支持的终端模块：
         * 1：云之家（功能特色）
         * 2：商城（优惠预约）
         * 3：优信云
         * 4：翼支付中心
         * 5：云信息
         * 6：云盘（翼云盘）
         * 7：邮箱
         * 8：翼云家
         * 9：流量商城
         */
        public int module;
        /**
         * 添加moduleType字段，区分版本
         */
        public int moduleType;
        /**
         * 图片的Url
         */
        public String iconUrl;
        /**
         * 设置为失效的图标image
         */
        public String disableIconUrl;
        /**
         * 背景图片的Url
         */
        public String bgUrl;
        /**
         * logo图标image
         */
        public String logoUrl;
        /**
         * 标题颜色
         */
        public String titleColor;
        public String content;
        /**
         * 背景色，建议为透明
         */
        public String bgColor;
        /**
         * 按钮背景色
         */
        public String btnBgColor;
        /**
         * 按钮文字色
         */
        public String btnTextColor;
        /**
         * 按钮背景色按下效果
         */
        public String btnClickColor;
        /**
         * 按钮显示文字
         */
        public String btnText;
        /**
         * 点击跳转地址
         */
        public String url;
        /**
         * 失效日期
         */
        public long endTime;
        /**
         * 生效日期
         */
        public long startTime;

    }
}
