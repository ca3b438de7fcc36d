package com.cn21.android.network.http;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

import app.http.request.BaseRequest;

/**
 * Base of the service agents: runs {@link HttpRequest}s on its client.
 */
public abstract class HttpAgent extends BaseRequest {

    protected HttpResponse execute(HttpRequest request) throws IOException, CancellationException {
        return send(request);
    }

    /** Ends the current request, so its connection is freed. */
    protected synchronized void releaseConnection() {
        if (mHttpRequest != null) {
            mHttpRequest.abort();
            mHttpRequest = null;
        }
    }
}
