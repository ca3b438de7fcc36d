/*
 * Fields of one tracking event: type, ad and slot ids, client IP, timestamp, extra.
 */
package com.cyrovio.ads.model.params;

public class TrackingEvent {

    /**
     * 事件类型
     */
    public int eventType;
    public String adId;
    public String slotId;
    public String clientIp;
    public String timestamp;
    public String extra;

}
