/*
 * Provides static hooks that stand in for OkHttp 2 builder, call and URL-factory calls so that
 * requests, responses and connections pass through observed wrappers. Request and response
 * builders are wrapped before build or body runs. Calls from a client are wrapped in ObservedCall,
 * and connections from OkUrlFactory are wrapped by URL scheme.
 */
package com.cn21.ued.apm.instrumentation.okhttp2;

import com.cn21.ued.apm.instrumentation.HttpConnectionWrapper;
import com.cn21.ued.apm.instrumentation.HttpsConnectionWrapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class OkHttp2Instrumentation {
    public OkHttp2Instrumentation() {
    }

    /**
     * Wraps the builder first. When the wrapper is itself a Response.Builder, the body is set
     * through the same-named hook in the other instrumentation package; otherwise the wrapper's
     * own body method sets it.
     */
    public static Response.Builder body(Response.Builder builder, ResponseBody body) {
        ObservedResponseBuilder observedBuilder = new ObservedResponseBuilder(builder);
        return !(observedBuilder instanceof Response.Builder)?observedBuilder.body(body):com.cloudapm.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation.body((Response.Builder)observedBuilder, body);
    }

    public static Request build(Request.Builder builder) {
        ObservedRequestBuilder observedBuilder = new ObservedRequestBuilder(builder);
        return !(observedBuilder instanceof Request.Builder)?observedBuilder.build():com.cloudapm.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation.build((Request.Builder)observedBuilder);
    }

    /**
     * Returns the wrapper as it is, so later chained calls on the response builder go to
     * ObservedResponseBuilder.
     */
    public static Response.Builder newBuilder(Response.Builder builder) {
        ObservedResponseBuilder observedBuilder = new ObservedResponseBuilder(builder);
        return observedBuilder;
    }

    public static Call newCall(OkHttpClient client, Request request) {
        // The call is wrapped in ObservedCall together with the client and request it came from.
        Call call = !(client instanceof OkHttpClient)?client.newCall(request):com.cloudapm.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation.newCall(client, request);
        return new ObservedCall(client, request, call);
    }

    public static HttpURLConnection open(OkUrlFactory factory, URL url) {
        HttpURLConnection connection = factory.open(url);
        String protocol = url.getProtocol();
        // An https URL gets the HTTPS wrapper only when the connection really is an
        // HttpsURLConnection; an http URL and every other case get the plain wrapper.
        return (HttpURLConnection)(protocol.equals("http")?new HttpConnectionWrapper(connection):(!protocol.equals("https") || !(connection instanceof HttpsURLConnection)?new HttpConnectionWrapper(connection):new HttpsConnectionWrapper((HttpsURLConnection)connection)));
    }
}
