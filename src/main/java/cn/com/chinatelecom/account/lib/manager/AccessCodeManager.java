/*
 * Runs the number pre-fetch of one-step sign-in synchronously on the caller's thread. It posts the
 * page's parameters plus the app id, parses the answer into a PreGetMobileResModel and a
 * CodeResultModel, and reports through the callback. The static currentCodeResult keeps the last
 * successful code for the sign-in step that follows. onUploadMessage is sent before the result,
 * and also before the error for a null body.
 */
package cn.com.chinatelecom.account.lib.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.model.AuthResultBean;
import cn.com.chinatelecom.account.lib.model.CodeResultModel;
import cn.com.chinatelecom.account.lib.model.PreGetMobileResModel;
import cn.com.chinatelecom.account.lib.model.UploadMessage;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.StateCodeDescription;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Number pre-fetch of the one-step sign-in: the carrier network names the SIM's number by an access code. */
public class AccessCodeManager {

    /** The access code last fetched, until the sign-in uses it. */
    public static CodeResultModel currentCodeResult;

    /**
     * Every method is called on the thread that called preGetMobile.
     */
    public interface PreGetMobileCallback {
        void onPreGetMobileResult(PreGetMobileResModel result, CodeResultModel accessCode);

        void onPreGetMobileError(int errorCode, String errorMsg, int subErrorCode, String subErrorMsg);

        void onUploadMessage(UploadMessage message);
    }

    /**
     * Asks reqUrl (the page's pre-fetch address) with reqParams ("a=b&c=d") and the app id, on the
     * caller's thread. The answer {result, msg, accessCode, expiredTime, number, operatorType}.
     */
    public void preGetMobile(Context context, String appId, String appSecret, String reqUrl, String reqParams,
                             PreGetMobileCallback callback) {
        // Start time, in milliseconds, of the round trip that UploadMessage.time reports.
        long start = System.currentTimeMillis();
        Map<String, String> params = new HashMap<String, String>();
        try {
            // The page's query string becomes form fields; a null from parseUrlParams adds none.
            JSONObject given = NetAccess.parseUrlParams(reqParams);
            if (given != null) {
                for (Iterator<String> it = given.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, given.getString(k));
                }
            }
            // Put after the page's fields, so an appId in reqParams is replaced.
            params.put("appId", appId);
            String body = NetAccess.post(reqUrl, params);
            UploadMessage message = new UploadMessage();
            // Measured after the post returns: started at 1000 and answered at 1350 gives "350".
            message.time = String.valueOf(System.currentTimeMillis() - start);
            // A null body is reported as error -720001 with sub-code -8100, each with its
            // StateCodeDescription text; no result is sent and currentCodeResult stays unchanged.
            if (body == null) {
                message.codeResult = "-720001";
                callback.onUploadMessage(message);
                callback.onPreGetMobileError(-720001, StateCodeDescription.getCodeDescription(-720001), -8100,
                        StateCodeDescription.getCodeDescription(-8100));
                return;
            }
            JSONObject o = new JSONObject(body);
            PreGetMobileResModel res = new PreGetMobileResModel();
            // A missing or non-numeric result counts as -720001, so it is never taken for success.
            res.result = o.optInt("result", -720001);
            res.msg = o.optString("msg");
            // Null, not "", when the answer has no access code.
            res.accessCode = o.optString("accessCode", null);
            CodeResultModel code = new CodeResultModel();
            code.acode = res.accessCode;
            code.mExpiredTime = o.optLong("expiredTime");
            code.number = o.optString("number");
            code.operatorType = o.optString("operatorType");
            // Only a successful answer replaces the kept code; a failed one leaves the previous
            // code in place.
            if (res.result == 0) {
                currentCodeResult = code;
            }
            message.codeResult = String.valueOf(res.result);
            message.codeMsg = res.msg;
            // The log's code field carries the operator type.
            message.code = code.operatorType;
            callback.onUploadMessage(message);
            callback.onPreGetMobileResult(res, code);
        } catch (Exception e) {
            // Any exception, such as a body that is not JSON, is reported as -720001 with sub-code
            // -1 and the exception's text.
            callback.onPreGetMobileError(-720001, StateCodeDescription.getCodeDescription(-720001), -1, String.valueOf(e));
        }
    }

    /** A one-step sign-in succeeded: it is kept as the device's last sign-in. */
    public static void handleAuthSuccess(Context context, String appId, String appSecret, AuthResultBean result) {
        AuthLogger.recordLoginResult(context, result, appSecret);
    }
}
