/*
 * Subclasses OkHttp 2's Call so it can stand in for another Call. execute, enqueue, cancel and
 * both status queries go to the wrapped call. The superclass is still built with the client and
 * request, but none of the overridden methods use it.
 */
package com.cn21.ued.apm.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Stands for an OkHttp call (OkHttp2Instrumentation.newCall): running, queueing and cancelling
 * pass to it.
 */
public class ObservedCall extends Call {
    private final Call call;

    /**
     * Client and request go to super because Call's constructor needs them; the work is done by
     * call.
     */
    public ObservedCall(OkHttpClient client, Request request, Call call) {
        super(client, request);
        this.call = call;
    }

    @Override
    public Response execute() throws IOException {
        return call.execute();
    }

    @Override
    public void enqueue(Callback callback) {
        // The callback is handed over as is, so its responses are not observed here.
        call.enqueue(callback);
    }

    @Override
    public void cancel() {
        call.cancel();
    }

    @Override
    public boolean isExecuted() {
        return call.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return call.isCanceled();
    }
}
