package cn.com.chinatelecom.account.lib.base.device;

import android.content.Context;

import cn.com.chinatelecom.account.lib.mulutils.StringUtil;
import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;

public class DeviceIdUtil {

    /** This installation's id as one app sees it: MD5 of the app id and the installation's id. */
    public static String getDeviceId(Context context, String appId) {
        try {
            return StringUtil.getMD5Bit32(appId + DeviceInfoUtil.getUserGUID(context));
        } catch (Exception e) {
            return "";
        }
    }
}
