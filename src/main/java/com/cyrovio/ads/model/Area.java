/*
 * Serializable ad frame: a label, width and height, and an x/y position.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class Area implements Serializable {

    public String label;
    /**
     * 广告框大小
     */
    public int width;
    public int height;
    /**
     * 位置
     */
    public int x;
    public int y;

}
