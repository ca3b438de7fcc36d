package com.cn21.ued.apm.instrumentation.okhttp2;

import com.squareup.okhttp.Request;

/**
 * Stands for the app's Request.Builder in OkHttp2Instrumentation.build: building passes to it.
 */
public class ObservedRequestBuilder extends Request.Builder {
    private final Request.Builder builder;

    public ObservedRequestBuilder(Request.Builder builder) {
        this.builder = builder;
    }

    @Override
    public Request build() {
        return builder.build();
    }
}
