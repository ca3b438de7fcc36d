/*
 * Implements checkJsApi, which tells a page script which bridge method names are registered: each
 * name in the request's jsApiList maps to true if it appears in JSSDKManager.mJsSdkRegisterApiList
 * and to false otherwise. Its empty NAME_SPACE makes doSuccess write errMsg with no namespace
 * prefix.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.cn21.okjsbridge.CompletionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NullNameSpaceAPI {
    private static final String TAG = NullNameSpaceAPI.class.getSimpleName();

    private Context context;

    public final String NAME_SPACE = ""; //该API所属命名空间，与JS中方法的命名空间一一对应

    public NullNameSpaceAPI(Context context) {
        this.context = context;
        if (JSSDKManager.mJsSdkRegisterApiList != null) { //在该list中添加该类中方法名
            JSSDKManager.mJsSdkRegisterApiList.add("checkJsApi");
        }
    }

    @JavascriptInterface
    public void checkJsApi(Object msg, CompletionHandler<String> handler) {
        JSONObject object = new JSONObject();
        JSONObject msgObject = (JSONObject) msg;
        if (msgObject != null) {
            try {
                // A missing or non-array "jsApiList" throws and sends the fail reply.
                JSONArray array = msgObject.getJSONArray("jsApiList");
                JSONObject jsApiListObject = new JSONObject();
                // Each name starts false and flips to true on its first match, e.g.
                // ["showToast","foo"] gives {"showToast":true,"foo":false}; matching ignores
                // namespaces, and a name listed twice just writes the same key again.
                for (int i = 0; i < array.length(); i++) {
                    String jsApiName = array.get(i).toString();
                    jsApiListObject.put(jsApiName, false);
                    for (int j = 0; j < JSSDKManager.mJsSdkRegisterApiList.size(); j++) {
                        if (jsApiName.equals(JSSDKManager.mJsSdkRegisterApiList.get(j))) {
                            jsApiListObject.put(jsApiName, true);
                            break;
                        }
                    }
                }
                object.put("checkResult", jsApiListObject);
                JSSDKManager.doSuccess("", "checkJsApi", object, handler);
            } catch (JSONException e) {
                e.printStackTrace();
                JSSDKManager.doFail("", "checkJsApi", handler);
            }
        } else {
            JSSDKManager.doFail("", "checkJsApi", handler);
        }
    }

}
