package cn.com.chinatelecom.account.lib.config;

/** Addresses of the account server: its pages and its API. */
public class UrlConfig {

    static final String SERVER = "https://auth.example/ctauth/";

    /** Base of the fingerprint pages. */
    public static String getBaseUrl() {
        return SERVER + "finger/";
    }

    /** Base of the sign-in pages. */
    public static String getLoginBaseUrl() {
        return SERVER + "h5/";
    }

    public static String api(String name) {
        return SERVER + "api/" + name;
    }

    public static String fingerApi(String name) {
        return SERVER + "finger/api/" + name;
    }
}
