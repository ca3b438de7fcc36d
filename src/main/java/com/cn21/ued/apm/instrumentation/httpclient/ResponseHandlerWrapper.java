/*
 * Wraps an HttpClient ResponseHandler so that its transaction state records the status and content
 * length, and gets its end time, before the wrapped handler runs. The static wrap is the only way
 * to build one, since the constructor is private.
 */
package com.cn21.ued.apm.instrumentation.httpclient;

import com.cn21.ued.apm.instrumentation.HttpTransactionState;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * A ResponseHandler that records the response into its transaction, then hands it to the wrapped
 * handler and returns that handler's result.
 */
public final class ResponseHandlerWrapper<T> implements ResponseHandler<T> {
    private final ResponseHandler<T> handler;
    private final HttpTransactionState state;

    private ResponseHandlerWrapper(ResponseHandler<T> handler, HttpTransactionState state) {
        this.handler = handler;
        this.state = state;
    }

    public static <T> ResponseHandler<T> wrap(ResponseHandler<T> handler, HttpTransactionState state) {
        return new ResponseHandlerWrapper<T>(handler, state);
    }

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        // Recording comes before the handler, so the duration ends before the body is processed.
        // If the handler throws, the state is already complete.
        state.setStatusCode(response.getStatusLine().getStatusCode());
        HttpEntity entity = response.getEntity();
        // A negative length means unknown and leaves bytesReceived unchanged.
        if (entity != null && entity.getContentLength() >= 0)
            state.setBytesReceived(entity.getContentLength());
        state.complete();
        return handler.handleResponse(response);
    }
}
