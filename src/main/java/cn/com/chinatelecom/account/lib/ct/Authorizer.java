/*
 * Process-wide singleton that makes the older login screen's two server calls synchronously: a
 * carrier-network sign-in and a user-information query. Both post form fields through NetAccess,
 * turn a null body into an IOException and parse the body as JSON. Each call blocks until the post
 * returns, and the caller has to handle the exceptions.
 */
package cn.com.chinatelecom.account.lib.ct;

import android.content.Context;

import cn.com.chinatelecom.account.lib.Auth;
import cn.com.chinatelecom.account.lib.apk.QueryUserInfoRequestParam;
import cn.com.chinatelecom.account.lib.bean.QueryUserInfoResult;
import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The account server's calls of the older login screen. */
public class Authorizer {

    private static Authorizer instance;
    private final Context context;

    private Authorizer(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls ignore the
     * context they pass.
     */
    public static synchronized Authorizer getInstance(Context context) {
        if (instance == null) {
            instance = new Authorizer(context);
        }
        return instance;
    }

    /** Sign-in by the carrier network: the server names the account of the SIM the call comes over. */
    public JSONObject wholeNetWorkGateway(String extra) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", Auth.getAppKey(context));
        params.put("deviceId", DeviceInfoUtil.getUserGUID(context));
        params.put("extra", extra);
        String body = NetAccess.post(UrlConfig.api("gatewayLogin"), params);
        // A null body becomes an exception here; a body that is not JSON throws from the
        // JSONObject constructor below instead.
        if (body == null) {
            throw new IOException("gateway sign-in failed");
        }
        return new JSONObject(body);
    }

    /** The user information of the account of accessToken. */
    public QueryUserInfoResult querUserInfo(String accessToken) throws Exception {
        // The query is built from the token, the app key and secret, the local IP and the user
        // agent; preparePostMap turns it into the form fields.
        QueryUserInfoRequestParam param = new QueryUserInfoRequestParam(accessToken, Auth.getAppKey(context),
                Auth.getAppSecret(context), DeviceInfoUtil.getLocalIpAddr(), DeviceInfoUtil.getUserAgentInstance(context));
        String body = NetAccess.post(UrlConfig.api("userInfo"), param.preparePostMap());
        if (body == null) {
            throw new IOException("user information failed");
        }
        QueryUserInfoResult result = new QueryUserInfoResult();
        result.parse(new JSONObject(body));
        return result;
    }
}
