/*
 * Collects the device description as an ordered map of strings, which NetworkAuthEncoder turns
 * into the JSON device object of the one-step sign-in request.
 */
package cn.com.chinatelecom.account.lib.codec;

import android.content.Context;
import android.os.Build;

import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.utils.NetworkUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceParamsLoader {

    /** What the sign-in pages and the server learn about the device. */
    public static Map<String, String> getDeviceParams(Context context) {
        // LinkedHashMap keeps the keys in the order they are put below.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("os", DeviceInfoUtil.getSysVersion());
        params.put("networkType", NetworkUtil.getNetworkType(context));
        params.put("deviceId", DeviceInfoUtil.getUserGUID(context));
        params.put("appVersion", DeviceInfoUtil.getAppSelfVersion(context));
        return params;
    }
}
