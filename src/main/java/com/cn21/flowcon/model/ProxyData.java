package com.cn21.flowcon.model;

/**
 * Where and how to go through the directional-flow proxy: its host and port, plus the
 * authorization header (HTTP) or the user-agent text (UA mode) to send with the request.
 */
public class ProxyData {
    public String domain;
    public int port;
    public String authInfo;
    public String uaInfo;
}
