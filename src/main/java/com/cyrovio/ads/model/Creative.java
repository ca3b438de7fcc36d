/*
 * Plain fields describing one creative: duration, md5, title, mime and size.
 */
package com.cyrovio.ads.model;

public class Creative {

    public int duration;
    public String md5;
    public String title;
    public String mime;
    public int width;
    public int height;

}
