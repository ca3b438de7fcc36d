/*
 * Serializable description of one image size: format name, width and height.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class Dimension implements Serializable {
    /**
     * 图片格式
     */
    public String format;

    /**
     * 图片宽度
     */
    public int width;

    /**
     * 图片高度
     */
    public int height;

}
