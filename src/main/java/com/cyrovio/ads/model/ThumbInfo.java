/*
 * Serializable thumbnail reference holding a URL plus width and height.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class ThumbInfo implements Serializable {

    public String url;
    public int width;
    public int height;

}
