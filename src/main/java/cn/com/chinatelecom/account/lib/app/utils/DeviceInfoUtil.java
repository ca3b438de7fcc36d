package cn.com.chinatelecom.account.lib.app.utils;

/** Device information under the name the fingerprint part uses; see lib.utils.DeviceInfoUtil. */
public class DeviceInfoUtil extends cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil {
}
