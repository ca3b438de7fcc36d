/*
 * Holds an error code, a message and a nested SmsNotifySetting, plus four string constants.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取、设置、更新短信提醒属性
 */
public class SmsNotifyInfo {
	// notifyMethod 的取值: 11 -> 开启， -1 -> 关闭
	public static final String SMS_NOTITY_OPEN = "11";
	public static final String SMS_NOTITY_CLOSE = "-1";
	/**
	 * All four constants are strings, as is notifyMethod, so compare them with equals rather than
	 * ==.
	 */
	public static final String SMS_NOTITY_DISTURB_BLOCK = "12";
	public static final String SMS_NOTITY_DISTURB_REMIND = "13";

    public int errorCode;
    public String message;
    public SmsNotifySetting ret;

    public class SmsNotifySetting {
        public String notifyMethod;
        public String startTime;
        public String endTime;
        public String sendList;
    }
}
