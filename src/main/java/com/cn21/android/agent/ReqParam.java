/*
 * Holds the fields that setupGateWayParam serializes to JSON and encrypts for the gateway.
 */
package com.cn21.android.agent;

import java.util.Map;

public class ReqParam {

    public String url;
    public String method;
    public String contentType;
    public Map<String, String> header;
    public Map<String, String> body;

}
