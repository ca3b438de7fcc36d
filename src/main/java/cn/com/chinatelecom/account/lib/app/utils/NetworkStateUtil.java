package cn.com.chinatelecom.account.lib.app.utils;

/** Network state under the name the fingerprint part uses; see lib.utils.NetworkUtils. */
public class NetworkStateUtil extends cn.com.chinatelecom.account.lib.utils.NetworkUtils {
}
