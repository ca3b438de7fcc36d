/*
 * Serializable display settings for one component of an ad template: name, size, text colour, font
 * family and size, label, hint, icon URL, per-item weights and flags, and a visibility switch.
 * Instances are filled through setters after construction and read through getters. AdSpace holds
 * one as its template and a list of them as its groups, so they are serialized along with it.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;

public class Widget implements Serializable {

    /**
     * 组件名称
     */
    private String name;

    /**
     * 组件宽度
     */
    private int width;

    /**
     * 组件高度
     */
    private int height;

    /**
     * 组件字体颜色
     */
    private int color;

    /**
     * 组件字体类型
     */
    private String fontFamily;

    /**
     * 组件文本标签
     */
    private String label;

    /**
     * 组件提示文本
     */
    private String hint;

    /**
     * 组件字体大小
     */
    private int fontSize;

    /**
     * 组件图标地址
     */
    private String iconUrl;

    /**
     * 组件权重
     */
    private float[] weights;

    /**
     * 项目标识值
     */
    private boolean[] flags;

    /**
     * 组件展示方式是否可见
     */
    private boolean visible;

    /**
     * visible starts false, so isVisible() reports false until setVisible(true); numeric fields
     * start at 0 and strings and arrays at null.
     */
    public Widget() {
        visible = false;
    }

    public String getName() {
        return name;
    }

    public int getHeight() {
        return height;
    }

    /**
     * color is a plain int that this class stores without conversion, so its format is whatever
     * the setter received.
     */
    public int getColor() {
        return color;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Returns the stored array itself, so changing its entries changes this widget; null until
     * setWeights is called.
     */
    public float[] getWeights() {
        return weights;
    }

    /**
     * The same sharing applies to flags; weights and flags are separate arrays, and nothing here
     * keeps their lengths in step.
     */
    public boolean[] getFlags() {
        return flags;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setWeights(float[] weights) {
        this.weights = weights;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
