/*
 * Serializable configuration of one ad slot: identification (slot id, request id, title, keyword,
 * tags), loaded and closed flags, a position, a template Widget, a list of Widget groups and a
 * list of Frame items. Frame pairs an arrangement index with the content resource ids placed
 * there. The constructor fixes the request id and starts the slot without a position and neither
 * loaded nor closed.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;
import java.util.List;

public class AdSpace implements Serializable {

    /**
     * 自定义标签
     */
    private String[] tags;

    /**
     * 广告关键字
     */
    private String keyword;

    /**
     * 广告资源id
     */
    private String slotId;

    /**
     * 广告标题
     */
    private String title;

    /**
     * 优先级
     */
    private int priority;

    /**
     * 广告资源加载状态
     */
    private boolean loaded;
    /**
     * 广告是否关闭
     */
    private boolean closed;

    /**
     * 广告请求id
     */
    private String requestId;

    /**
     * 广告位置
     */
    private int position;

    /**
     * 广告模版
     */
    private Widget template;

    /**
     * 广告编排项
     */
    private List<Frame> items;

    /**
     * 组件列表
     */
    private List<Widget> groups;

    /**
     * position starts at -1 rather than 0, so a slot that was never given a position reads -1,
     * distinct from one set to 0.
     */
    public AdSpace(String requestId) {
        this.position = -1;
        this.loaded = false;
        this.closed = false;
        this.requestId = requestId;
    }

    public String[] getTags() {
        return tags;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The request id is set only through the constructor; no setter changes it.
     */
    public String getRequestId() {
        return requestId;
    }

    public List<Frame> getItems() {
        return items;
    }

    /**
     * false until setLoaded(true) is called.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public int getPosition() {
        return position;
    }

    public Widget getTemplate() {
        return template;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setItems(List<Frame> items) {
        this.items = items;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGroups(List<Widget> groups) {
        this.groups = groups;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setTemplate(Widget template) {
        this.template = template;
    }

    /**
     * Serializable so that an AdSpace's items list can be serialized with it; index starts at 0
     * and values at null.
     */
    public static class Frame implements Serializable {

        /**
         * frame编排位置
         */
        private int index;

        /**
         * 广告内容资源id
         */
        private List<String> values;

        public int getIndex() {
            return index;
        }

        /**
         * Returns the stored list itself, which is null if setValues was never called.
         */
        public List<String> getValues() {
            return values;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

    }

}
