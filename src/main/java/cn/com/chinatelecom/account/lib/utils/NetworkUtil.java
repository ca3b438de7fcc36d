package cn.com.chinatelecom.account.lib.utils;

/** Network state under the name the login screen uses; see NetworkUtils. */
public class NetworkUtil extends NetworkUtils {
}
