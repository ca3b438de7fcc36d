/*
 * Holds a meeting accept or reject response. getTips maps the result code to display text; codes
 * 10000 to 10004 each have a constant, and accepted and rejected share the same message.
 */
package com.cn21.calendar.api.data;

/**
 * 临时会议接受拒绝 信息封装返回数据
 */
public class ReceiveScheduleData {
    // 会议日程状态
    public static final int success = 10000;// 成功
    public static final int invalid = 10001;// 失效
    public static final int cancel = 10002;// 取消
    public static final int accepted = 10003;// 已接受
    public static final int rejected = 10004;// 已拒绝

    public int result;
    public String msg;

    public String getTips() {
        switch (result) {

            case success:
                return "success!";

            case cancel:
                return "calendar canceled!";

            case invalid:
                return "calendar invalid!";

            case accepted:
                return "会议已经被处理过";

            case rejected:
                return "会议已经被处理过";

            // Any other code, including 0 from a result field that was never set, gives the
            // generic text.
            default:
                return "unknown err";
        }
    }
}
