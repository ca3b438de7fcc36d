/*
 * Plain holder for a push message's title, content, params, extras and url.
 */
package com.cn21.push.model;

import java.util.Map;

public class PushMessage {
    public String title;// message title
    public String content;// message content
    public Map<String, String> params;
    public Map<String, String> extras;
    public String url;
}
