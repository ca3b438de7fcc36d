// Old name of the WeChat open SDK's factory, which the app still uses in places: every call goes
// to the API the served open SDK (com.tencent.mm.opensdk) creates.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        final com.tencent.mm.opensdk.openapi.IWXAPI api =
                com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, appId);
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(api, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
