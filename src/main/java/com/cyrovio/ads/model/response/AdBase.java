package com.cyrovio.ads.model.response;

/**
 * Common base of response ads. type starts at -1, so a type that was never set differs from 0.
 */
public class AdBase {

    public String adId;

    /**
     * 广告类型，默认 -1
     */
    public int type = -1;

    /** Server result code (1 = success) and its message. */
    public int ret;
    public String msg;

}
