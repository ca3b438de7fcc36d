package cn.com.chinatelecom.account.lib.config;

/** Addresses of the account server: its pages and its API. */
public class UrlConfig {

    static final String SERVER = "https://auth.example/ctauth/";

    /** SERVER, unless the setting ctauth.server (a system property) names another, e.g. a stand-in. */
    static String server() {
        return System.getProperty("ctauth.server", SERVER);
    }

    /** Base of the fingerprint pages. */
    public static String getBaseUrl() {
        return server() + "finger/";
    }

    /** Base of the sign-in pages. */
    public static String getLoginBaseUrl() {
        return server() + "h5/";
    }

    public static String api(String name) {
        return server() + "api/" + name;
    }

    public static String fingerApi(String name) {
        return server() + "finger/api/" + name;
    }
}
