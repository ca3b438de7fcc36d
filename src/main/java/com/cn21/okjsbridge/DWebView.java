// The app's JS bridge (web view side), written from the app's calls: pages on white-listed hosts call
// the Java objects registered under a namespace ("Namespace.method"); answers go back to the page's
// JS callback through a CompletionHandler.
package com.cn21.okjsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DWebView extends WebView {
    private static final String TAG = "DWebView";
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();
    private final List<String> hostWhiteList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHostWhiteList(String host) {
        if (host != null && !hostWhiteList.contains(host)) {
            hostWhiteList.add(host);
        }
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
        }
    }

    /** True when the page now shown is on a white-listed host (or one of its sub-domains). */
    boolean isCurrentHostAllowed() {
        String url = currentUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (String allowed : hostWhiteList) {
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    private String currentUrl() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getUrl();
        }
        FutureTask<String> task = new FutureTask<>(this::getUrl);
        mainHandler.post(task);
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * JS→Java: calls "namespace.method" (or "method" in the empty namespace) with the argument
     * parsed from JSON; the method's answer goes to the JS function named callback.
     * Returns false when the call is refused or no such method exists.
     */
    boolean dispatch(String name, String args, final String callback) {
        if (name == null || !isCurrentHostAllowed()) {
            Log.d(TAG, "call refused: " + name);
            return false;
        }
        int dot = name.lastIndexOf('.');
        Object target = javaScriptNamespaceInterfaces.get(dot < 0 ? "" : name.substring(0, dot));
        String methodName = name.substring(dot + 1);
        if (target == null) {
            return false;
        }
        Object arg = null;
        try {
            if (args != null && args.length() > 0) {
                arg = new JSONTokener(args).nextValue();
                if (arg == JSONObject.NULL) {
                    arg = null;
                }
            }
            Method method = target.getClass().getMethod(methodName, Object.class, CompletionHandler.class);
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                return false;
            }
            method.invoke(target, arg, new CompletionHandler<Object>() {
                @Override
                public void complete(Object retValue) {
                    callJs(callback, retValue);
                }
            });
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Exception e) {
            Log.w(TAG, "call failed: " + name, e);
            return false;
        }
    }

    /** Java→JS: calls the page's function with one value (a string is passed as a JS string). */
    public void callJs(final String function, Object value) {
        if (function == null || !function.matches("[A-Za-z_$][\\w$]*")) {
            return;
        }
        final String arg = value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript("window." + function + "&&window." + function + "(" + arg + ")", null);
            }
        });
    }
}
