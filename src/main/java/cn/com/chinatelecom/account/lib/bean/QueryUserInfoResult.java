package cn.com.chinatelecom.account.lib.bean;

/** The account server's user information under the name the older login screen uses; see apk.QueryUserInfoResult. */
public class QueryUserInfoResult extends cn.com.chinatelecom.account.lib.apk.QueryUserInfoResult {
    private static final long serialVersionUID = 1L;
}
