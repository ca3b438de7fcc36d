/*
 * Serializable image reference: its URL, width and height.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    public String url;
    public int width;
    public int height;

}
