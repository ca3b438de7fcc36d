/*
 * Serializable result of an ad request: a success flag, a list of ad items, the AdSpace
 * configuration they belong to, a request id and a timestamp. The nested AdItem carries one
 * creative's text, links, images and click and auto-play flags. Every field is set through setters
 * and nothing is initialised in the class, so objects and lists start null and flags false until
 * filled.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;
import java.util.List;

public class AdResponse implements Serializable {

    /**
     * 广告列表
     */
    private List<AdItem> ads;

    /**
     * 广告配置信息
     */
    private AdSpace adConfig;

    /**
     * 广告请求是否成功
     */
    private boolean success;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 时间戳
     */
    private long timestamp;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the stored list itself, so callers see null when no list was set, and changes to the
     * returned list change this response.
     */
    public List<AdItem> getAds() {
        return ads;
    }

    public AdSpace getAdConfig() {
        return adConfig;
    }

    /**
     * false by default; only setSuccess(true) makes it true.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * 0 until setTimestamp is called; the unit is whatever the setter's caller supplies.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAds(List<AdItem> ads) {
        this.ads = ads;
    }

    public void setAdConfig(AdSpace adConfig) {
        this.adConfig = adConfig;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Serializable so that an AdResponse holding these items can be serialized as a whole; url,
     * clickUrl and deepLink are kept as three separate links, and every field starts null or
     * false.
     */
    public static class AdItem implements Serializable {

        /**
         * 广告标题
         */
        private String title;

        /**
         * 落地页
         */
        private String url;

        /**
         * 主题图片
         */
        private String imageUrl;

        /**
         * 点击链接
         */
        private String clickUrl;

        /**
         * 深度链接
         */
        private String deepLink;

        /**
         * 广告描述
         */
        private String description;

        /**
         * 广告品牌
         */
        private String brand;

        /**
         * 图片列表
         */
        private String[] images;

        /**
         * 是否自动播放
         */
        private boolean autoPlay;

        /**
         * 是否可以点击
         */
        private boolean clickable;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getDeepLink() {
            return deepLink;
        }

        public String getDescription() {
            return description;
        }

        public String getBrand() {
            return brand;
        }

        /**
         * Returns the stored array itself, not a copy, so edits made through it change this item.
         */
        public String[] getImages() {
            return images;
        }

        /**
         * false unless setClickable(true) was called.
         */
        public boolean isClickable() {
            return clickable;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }

        public void setDeepLink(String deepLink) {
            this.deepLink = deepLink;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setImages(String[] images) {
            this.images = images;
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

    }

}
