/*
 * Points the JVM's HTTP/HTTPS proxy settings and the WebView stack at a given host and port, or
 * clears them, by reaching into Android framework internals through reflection. setProxy always
 * writes the system properties first, then picks one WebView route by API level. Above 18 it
 * delivers a proxy-change intent to registered ProxyChangeListener receivers. From 14 to 18 it
 * posts a ProxyProperties message to WebViewCore. At 13 and below it overwrites the proxy host on
 * the WebView network request queue. resetProxy clears everything, then reapplies the system
 * default proxy if one is set.
 */
package com.cyrovio.mailapp.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public class ProxyHelper {

	/**
	 * getDeclaredField looks only at the instance's exact runtime class, not its superclasses, and
	 * throws NoSuchFieldException if the field is absent; setAccessible lets private fields be
	 * read.
	 */
	private static Object getFieldValue(Object instance, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field cmField = instance.getClass().getDeclaredField(fieldName);
		cmField.setAccessible(true);
		return cmField.get(instance);
	}

	public static void resetProxy(Context mContext) throws Exception {
		// An empty host and port -1 clear every layer: the properties become "" and "-1", and the
		// WebView routes receive a null proxy object.
		ProxyHelper.setProxy(mContext, "", -1);
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		// The default is reapplied only when both parts are present, e.g. host h with port 8080;
		// an empty host or port -1 leaves the proxy cleared.
		if(!TextUtils.isEmpty(proxyHost) && proxyPort != -1){
			ProxyHelper.setProxy(mContext, proxyHost, proxyPort);
		}
	}

	public static Object getWebViewRequestQueue(Context mContext) throws Exception{
		Object oNetwork = null;
		Object oRequestQueue = null;
		Class<?> cNetwork = Class.forName("android.webkit.Network");
		if(null != cNetwork){
			// Calls the static getInstance(Context) on the network class; the field read is
			// skipped if that returns null, so the method returns null.
			oNetwork = invokeMethod(cNetwork, "getInstance", new Object[]{mContext}, Context.class);
			if(null != oNetwork){
				oRequestQueue = getFieldValue(oNetwork, "mRequestQueue");
			}
		}
		return oRequestQueue;
	}

	public static boolean setProxy(Context mContext, String hostname, int port) {
		// System properties are written outside the try, so they change even when the WebView step
		// below fails.
		setSystemProxy(hostname, port);
		boolean result = false;
		try {
			// Only one branch runs, so result reports the route chosen for this API level alone.
			if(Build.VERSION.SDK_INT > 18){
				result = setProxyOnReceivers(mContext, hostname, port);
			} else if(Build.VERSION.SDK_INT > 13){
				result = setWebViewProxy(hostname, port);
			} else {
				Object oRequestQueue = getWebViewRequestQueue(mContext);
				if(null != oRequestQueue){
					// A null HttpHost clears the queue's proxy; otherwise the port is used as
					// given, with scheme "http".
					setFieldValue(oRequestQueue, "mProxyHost",!TextUtils.isEmpty(hostname) ? new HttpHost(hostname, port, "http") : null);
					result = true;
				}
			}
		} catch (Exception e) {
			// Any reflection failure is swallowed here and the method returns false.
			e.printStackTrace();
		}

		return result;
	}

	private static Object invokeMethod(Object outter, String methodName, Object[] param, Class<?>... paramTypes) throws Exception {

		Class<?> clazz = null;
		// With a Class, methods are looked up on that class and invoked on the Class object
		// itself; Method.invoke ignores that receiver for static methods.
		if (outter instanceof Class) { // 当outter为class的时候用于调用静态方法
			clazz = (Class<?>) outter;
		} else {
			clazz = outter.getClass();
		}
		Object result = null;
		// paramTypes is varargs, so a call without types passes an empty array rather than null
		// and still takes this branch.
		if (paramTypes != null) {
			// getMethod finds only public methods, including inherited ones.
			Method method = clazz.getMethod(methodName, paramTypes);
			result = method.invoke(outter, param);
		} else {
			Method method = clazz.getMethod(methodName);
			result = method.invoke(outter);
		}
		return result;
	}

	private static void setFieldValue(Object instance, String fieldName, Object value) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Same lookup rules as getFieldValue: declared fields of the exact runtime class only.
		Field cmField = instance.getClass().getDeclaredField(fieldName);
		cmField.setAccessible(true);
		cmField.set(instance, value);
	}

	private static boolean setWebViewProxy(String hostname, int port) throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
		Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

		if (webViewCoreClass != null && proxyPropertiesClass != null) {
			Method sendStaticMessageMethod = webViewCoreClass.getDeclaredMethod("sendStaticMessage", new Class[] { Integer.TYPE, Object.class });
			Constructor<?> pConstructor = proxyPropertiesClass.getConstructor(new Class[] { String.class, Integer.TYPE, String.class });
			// setAccessible is needed because sendStaticMessage is looked up with
			// getDeclaredMethod and may be non-public.
			sendStaticMessageMethod.setAccessible(true);
			pConstructor.setAccessible(true);
			// An empty or null host sends null, which clears the WebView proxy; the third
			// constructor argument is passed as null.
			Object proxyProperties =!TextUtils.isEmpty(hostname) ? pConstructor.newInstance(hostname, port, null) : null;
			// The method is static, so the receiver is null; the message code 193 is sent together
			// with the proxy object.
			sendStaticMessageMethod.invoke(null, new Object[] { Integer.valueOf(193), proxyProperties });
			return true;
		}
		return false;
	}

	private static void setSystemProxy(String hostname, int port) {
		 // A null host is written as "" because System.setProperty rejects null values.
		 System.setProperty("http.proxyHost", hostname != null ? hostname : "");
		 // The port is written as decimal text, so -1 becomes "-1".
		 System.setProperty("http.proxyPort", port + "");
		 System.setProperty("https.proxyHost", hostname != null ? hostname : "");
		 System.setProperty("https.proxyPort", port + "");
	}

	// Notifies every registered ProxyChangeListener receiver so that it re-reads the proxy settings
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static boolean setProxyOnReceivers(Context mContext, String hostname, int port) {
		Context appContext = mContext.getApplicationContext();
		try {
			// getField finds only public fields, including inherited ones.
			Field mLoadedApkField = appContext.getClass().getField("mLoadedApk");
			mLoadedApkField.setAccessible(true);
			Object mLoadedApk = mLoadedApkField.get(appContext);

			Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
			mReceiversField.setAccessible(true);

			// mReceivers is read as a map whose values are themselves maps keyed by receiver
			// objects; only those keys are visited below.
			ArrayMap receivers = (ArrayMap) mReceiversField.get(mLoadedApk);

			for (Object receiverMap : receivers.values()) {
				for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
					Class receiverClass = receiver.getClass();
					// Matching is a substring test on the fully qualified class name, so any
					// receiver class whose name contains ProxyChangeListener is invoked.
					if (receiverClass.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
						// Each matching receiver gets a fresh intent carrying only the action;
						// hostname and port are not attached.
						final Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
						onReceiveMethod.invoke(receiver, appContext, intent);
					}
				}
			}
			// True is returned even when no receiver matched.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// The first failure stops the loop, so receivers after it are not notified.
			return false;
		}
	}

}
