// Replacement of the APM agent's OkHttp 2 wrapper (no registry serves the agent), written from the
// app's calls: each method calls the wrapped OkHttp method and returns its result.
package com.cloudapm.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

public class OkHttp2Instrumentation {

    public static Response.Builder body(Response.Builder builder, ResponseBody body) {
        return builder.body(body);
    }

    public static Request build(Request.Builder builder) {
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        return client.newCall(request);
    }
}
