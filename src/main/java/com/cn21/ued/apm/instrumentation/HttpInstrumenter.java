/*
 * Static helpers that fill an HttpTransactionState from HttpClient objects. The URL comes from the
 * request, the status and content length from the response, and an error code from an exception.
 * Both the response and the error path call complete, so whichever arrives first fixes the
 * transaction's end time. Each method returns its input untouched, so it can sit inline around the
 * client call.
 */
package com.cn21.ued.apm.instrumentation;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Records HttpClient requests, responses and errors into their HttpTransactionState; requests and
 * responses pass on unchanged.
 */
final class HttpInstrumenter {
    private HttpInstrumenter() {
    }

    static HttpRequest instrumentRequest(HttpTransactionState state, HttpHost host, HttpRequest request) {
        String uri = request.getRequestLine().getUri();
        // A request line may carry only a path, which is then prefixed with the host's URI; "/x"
        // with a host becomes that host's URI followed by "/x". An absolute URI, or a missing
        // host, is kept as it is.
        state.setUrl(uri.contains("://") || host == null ? uri : host.toURI() + uri);
        return request;
    }

    static HttpUriRequest instrumentUriRequest(HttpTransactionState state, HttpUriRequest request) {
        state.setUrl(String.valueOf(request.getURI()));
        return request;
    }

    static HttpResponse instrumentResponse(HttpTransactionState state, HttpResponse response) {
        state.setStatusCode(response.getStatusLine().getStatusCode());
        HttpEntity entity = response.getEntity();
        // A negative length means unknown, so bytesReceived keeps its previous value, 0 by
        // default.
        if (entity != null && entity.getContentLength() >= 0)
            state.setBytesReceived(entity.getContentLength());
        state.complete();
        return response;
    }

    /** Error codes: 1 unknown host, 2 timeout, 3 TLS failure, -1 anything else. */
    static void recordError(HttpTransactionState state, Exception e) {
        // The code stays -1 for any exception outside the three types, including a null exception,
        // since instanceof is false for null.
        int code = -1;
        if (e instanceof UnknownHostException)
            code = 1;
        else if (e instanceof SocketTimeoutException)
            code = 2;
        else if (e instanceof SSLException)
            code = 3;
        state.setErrorCode(code);
        state.complete();
    }
}
