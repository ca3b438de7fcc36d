/*
 * Feed ad response: adds content, a thumbnail, a display area, a list of available dimensions and
 * a title to AdBase's id, type and result fields.
 */
package com.cyrovio.ads.model.response;

import com.cyrovio.ads.model.AdContent;
import com.cyrovio.ads.model.Area;
import com.cyrovio.ads.model.Dimension;
import com.cyrovio.ads.model.ThumbInfo;

import java.io.Serializable;
import java.util.List;

public class FeedAd extends AdBase implements Serializable {

    /**
     * 广告内容
     */
    public AdContent content;

    /**
     * 缩略图
     */
    public ThumbInfo thumbnail;

    /**
     * 显示区域
     */
    public Area area;

    /**
     * 展示的尺寸信息
     */
    public List<Dimension> dimensions;

    /**
     * 广告标题
     */
    public String title;

}
