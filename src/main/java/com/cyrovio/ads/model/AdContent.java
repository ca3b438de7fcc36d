/*
 * Serializable ad content payload: title, link, video image, type and duration.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class AdContent implements Serializable {

    public String title;
    public String url;
    public ImageInfo video;

    public int type;
    public int duration;

}
