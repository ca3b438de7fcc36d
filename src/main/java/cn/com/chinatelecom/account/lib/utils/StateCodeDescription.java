/*
 * Maps the SDK's result codes to fixed messages held in a static SparseArray, filled once when the
 * class loads, and writes a code with its message into a JSON result.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

/** Messages of the SDK's result codes. */
public class StateCodeDescription {

    private static final SparseArray<String> MESSAGES = new SparseArray<String>();

    static {
        // Pairs of code text and message; each even index holds a code that must parse as an int.
        String[] table = {
                "0", "成功",
                "-7002", "用户取消",
                "-7005", "结果校验失败",
                "-7999", "未知错误",
                "-8100", "网络不可用",
                "-8102", "未取得免密登录结果",
                "-710001", "免密认证失败",
                "-720001", "取号失败",
                "-730001", "页面地址不在允许的域名内",
                "-8994014", "用户选择其他方式登录",
                "-899405", "已转到其他方式登录",
                "-1", "认证失败",
                "1", "用户放弃指纹登录",
                "2", "指纹登录已关闭",
                "3", "未开通指纹登录",
                "4", "登录已失效，请重新登录",
                "7", "设备不支持指纹",
                "8", "指纹认证成功",
                "9", "网络不可用",
                "-600001", "本机未注册指纹",
                "-600005", "未开通指纹登录",
                "-600007", "指纹功能异常",
                "-600400", "指纹服务异常",
                "-600401", "参数错误",
        };
        for (int i = 0; i < table.length; i += 2) {
            MESSAGES.put(Integer.parseInt(table[i]), table[i + 1]);
        }
    }

    /** The code's message, "" for an unknown code. */
    public static String getCodeDescription(int code) {
        String msg = MESSAGES.get(code);
        // A code missing from the table, such as 12345, gives "" rather than null.
        return msg == null ? "" : msg;
    }

    /** Puts result and msg (the code's message when msg is empty) into data. */
    public static JSONObject setResultCodeAndMsg(JSONObject data, int code, String msg) {
        try {
            data.put("result", code);
            // A null or empty msg is replaced by the table's text, so code -8100 with msg "" gets
            // that code's message; the same object is returned for chaining.
            data.put("msg", msg == null || msg.length() == 0 ? getCodeDescription(code) : msg);
        } catch (JSONException e) {
            Logger.w("StateCodeDescription", "put", e);
        }
        return data;
    }
}
