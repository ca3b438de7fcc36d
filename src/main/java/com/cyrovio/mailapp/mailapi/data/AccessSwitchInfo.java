package com.cyrovio.mailapp.mailapi.data;

/**
 * Every switch is kept as a String rather than a boolean or int, so checks must compare text such
 * as "1" or "0". qos is also a String holding the level 0 to 3 described below.
 */
public class AccessSwitchInfo {

    public String ssl;
    public String pushWindow;
    public String signet;
    public String superVIP;
    public String scan;
    public String smartLabel;
    public String marketingAdsWindow;

    public String subjectMode;
    public String socketConntectionWay;

    public String enterpriseSwitch;

    public String tokenCheck;
    public String uxNetLog;
    public String gateway;
    public String personMore;
    public String ky;

    //头部流量池
    public String freeFlow;
    //邮箱大V标志   1:yes， 0：no
    public String badge;

    /**
     * qos反馈等级
     * 等级	级别	处理方式	描述
     * 0	严重	调整QOS参数，保留原状态。	客户端接收到服务器异常信息
     * 1	警告	调整QOS参数，降级。	客户端接收到服务器异常信息
     * 2	通知	调整QOS参数，限定范围。	客户端接收到服务器异常信息
     * 3	无	调整QOS参数，正常。	客户端接收到服务器异常信息
     */
    public String qos;
}
