/*
 * Wires the JavaScript bridge into a DWebView and formats the replies the API classes send back to
 * scripts. config turns on remote debugging for debuggable builds and adds the allowed host names,
 * and register creates one object per namespace and attaches each under its NAME_SPACE string.
 * Each constructor appends its method names to the static mJsSdkRegisterApiList, which checkJsApi
 * later searches. doSuccess and doFail build a JSON reply whose errMsg has the form
 * "Namespace.method:success" or "Namespace.method:fail" and pass it to the handler.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.okjsbridge.CompletionHandler;
import com.cn21.okjsbridge.DWebView;
import com.cn21.okjsbridge.DeBridge;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSSDKManager {
    private static final String TAG = JSSDKManager.class.getSimpleName();

    private final static String CALL_SUCCESS = "success";
    private final static String CALL_FAIL = "fail";
    private final static String ERR_MSG = "errMsg";

    /**
     * Nothing in these classes clears it, so a second register call appends every name again;
     * checkJsApi only tests membership, so duplicates do not change its answers.
     */
    public static List<String> mJsSdkRegisterApiList = new ArrayList<>();

    /**
     * Remote debugging is on only when the app's FLAG_DEBUGGABLE bit is set; the listed hosts are
     * the ones allowed to call bridge methods.
     */
    public static void config(DWebView webView) {
        //可调试版本开启远程调试
        DWebView.setWebContentsDebuggingEnabled(
                (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        //添加JS接口调用白名单（程序只允许白名单内的域名请求JS接口方法）
        webView.addHostWhiteList("21cn.com");
        webView.addHostWhiteList("189.cn");
        webView.addHostWhiteList("189jk.cn");
        webView.addHostWhiteList("mailapp.example");
    }

    public static void doFail(String nameSpace, String method, CompletionHandler<String> handler) {
        Log.d(TAG, "doFail()，method=" + method);
        // An empty method or null handler only logs; nothing is sent.
        if (!TextUtils.isEmpty(method) && handler != null) {
            JSONObject resultJsonObject = new JSONObject();
            try {
                // nameSpace is not checked here, so ("Media", "chooseImage") gives
                // {"errMsg":"Media.chooseImage:fail"} and an empty one gives ".checkJsApi:fail".
                resultJsonObject.put(ERR_MSG, nameSpace + "." + method + ":" + CALL_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.complete(resultJsonObject.toString());
        } else {
            Log.d(TAG, "doFail()，method或handler为空");
        }
    }

    public static void doSuccess(String nameSpace, String method, JSONObject object, CompletionHandler<String> handler) {
        Log.d(TAG, "doSuccess()，method=" + method);
        if (!TextUtils.isEmpty(method) && handler != null) {
            // A null payload gets a fresh object; a non-null one is changed in place, so the
            // caller's object gains the errMsg key.
            if (object == null) {
                object = new JSONObject();
            }
            try {
                // An empty namespace drops the dot: ("", "checkJsApi") gives "checkJsApi:success",
                // while ("Interface", "getUserInfo") gives "Interface.getUserInfo:success".
                if (TextUtils.isEmpty(nameSpace)) {
                    object.put(ERR_MSG, method + ":" + CALL_SUCCESS);
                } else {
                    object.put(ERR_MSG, nameSpace + "." + method + ":" + CALL_SUCCESS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.complete(object.toString());
        } else {
            Log.d(TAG, "doSuccess()，method或handler为空");
        }
    }

    public static void register(Context context, DWebView webView, NavigationActionBar actionBar) {
        //将各API对象按其命名空间添加到JavaScript上下文中
        NullNameSpaceAPI baseAPI = new NullNameSpaceAPI(context);
        // Constructing each object also records its method names, so the list is complete once
        // every object here is built.
        webView.addJavascriptObject(baseAPI, baseAPI.NAME_SPACE);
        InteractivityAPI interactivityAPI = new InteractivityAPI(context);
        webView.addJavascriptObject(interactivityAPI, interactivityAPI.NAME_SPACE);
        NavigationAPI navigationAPI = new NavigationAPI(context);
        // NavigationAPI needs the action bar and InterfaceAPI the web view for their UI methods;
        // both are set before the object is attached.
        navigationAPI.setNavActionBar(actionBar);
        webView.addJavascriptObject(navigationAPI, navigationAPI.NAME_SPACE);
        SystemInfoAPI systemInfoAPI = new SystemInfoAPI(context);
        webView.addJavascriptObject(systemInfoAPI, systemInfoAPI.NAME_SPACE);
        LocationAPI locationAPI = new LocationAPI(context);
        webView.addJavascriptObject(locationAPI, locationAPI.NAME_SPACE);
        StorageAPI storageAPI = new StorageAPI(context);
        webView.addJavascriptObject(storageAPI, storageAPI.NAME_SPACE);
        SocialAPI socialAPI = new SocialAPI(context);
        webView.addJavascriptObject(socialAPI, socialAPI.NAME_SPACE);
        ImageAPI imageAPI = new ImageAPI(context);
        webView.addJavascriptObject(imageAPI, imageAPI.NAME_SPACE);
        InterfaceAPI interfaceAPI = new InterfaceAPI(context);
        interfaceAPI.setWebView(webView);
        webView.addJavascriptObject(interfaceAPI, interfaceAPI.NAME_SPACE);
        ExtendAPI extendAPI = new ExtendAPI(context);
        webView.addJavascriptObject(extendAPI, extendAPI.NAME_SPACE);
        //将DeBridge对象添加到JavaScript上下文的全局window对象子上
        webView.addJavascriptInterface(new DeBridge(webView), "DEBridge");
    }

}
