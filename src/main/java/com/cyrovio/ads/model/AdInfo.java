/*
 * Plain holder for one ad's name, landing page, image URL and description.
 */
package com.cyrovio.ads.model;

public class AdInfo {
    /**
     * 广告名称
     */
    public String name;
    
    /**
     * 广告落地页
     */
    public String url;
    
    /**
     * 广告图片
     */
    public String imageUrl;
    
    /**
     * 广告描述
     */
    public String description;
    
}
