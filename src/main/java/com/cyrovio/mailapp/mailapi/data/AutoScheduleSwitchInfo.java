package com.cyrovio.mailapp.mailapi.data;

/**
 * 邮件自动添加日程开关
 */

public class AutoScheduleSwitchInfo {

    /**
     * code : 200
     * desc : 成功
     */

    public int code;
    /**
     * This class carries only the result code and description. The sample gives 200 for success.
     */
    public String desc;

}
