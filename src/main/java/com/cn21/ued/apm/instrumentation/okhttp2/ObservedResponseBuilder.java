/*
 * Wraps an existing OkHttp 2 Response.Builder so that callers get this builder type while every
 * value lands in the wrapped builder. Each setter forwards its argument and then returns this
 * wrapper, so a chain such as newBuilder().code(200).body(b).build() stays on the wrapper from
 * start to end. build turns only the wrapped builder's state into the Response.
 */
package com.cn21.ued.apm.instrumentation.okhttp2;

import com.squareup.okhttp.Handshake;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * Stands for the app's Response.Builder (OkHttp2Instrumentation.newBuilder and body): every call
 * passes to it, and the chained calls keep returning this stand-in.
 */
public class ObservedResponseBuilder extends Response.Builder {
    /**
     * Holds all response fields set through the overrides below. None of these overrides writes
     * the superclass's own fields.
     */
    private final Response.Builder b;

    public ObservedResponseBuilder(Response.Builder builder) {
        b = builder;
    }

    /**
     * Returning this instead of b's return value keeps the next chained call on the wrapper.
     */
    @Override public Response.Builder request(Request request) { b.request(request); return this; }
    @Override public Response.Builder protocol(Protocol protocol) { b.protocol(protocol); return this; }
    @Override public Response.Builder code(int code) { b.code(code); return this; }
    @Override public Response.Builder message(String message) { b.message(message); return this; }
    @Override public Response.Builder handshake(Handshake handshake) { b.handshake(handshake); return this; }
    @Override public Response.Builder header(String name, String value) { b.header(name, value); return this; }
    @Override public Response.Builder addHeader(String name, String value) { b.addHeader(name, value); return this; }
    @Override public Response.Builder removeHeader(String name) { b.removeHeader(name); return this; }
    @Override public Response.Builder headers(Headers headers) { b.headers(headers); return this; }
    @Override public Response.Builder body(ResponseBody body) { b.body(body); return this; }
    @Override public Response.Builder networkResponse(Response response) { b.networkResponse(response); return this; }
    @Override public Response.Builder cacheResponse(Response response) { b.cacheResponse(response); return this; }
    @Override public Response.Builder priorResponse(Response response) { b.priorResponse(response); return this; }
    /**
     * Reads only b, so a value set through a Response.Builder method not overridden here would not
     * reach the built Response.
     */
    @Override public Response build() { return b.build(); }
}
