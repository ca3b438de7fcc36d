package com.cn21.android.network.http;

import app.http.request.RequestBuilder;

/**
 * A request being built: method (0 GET, 1 POST, 2 PUT), address, headers and parameters.
 */
public class HttpRequest extends RequestBuilder {

    public HttpRequest(int method, String url) {
        super(method, url);
    }
}
