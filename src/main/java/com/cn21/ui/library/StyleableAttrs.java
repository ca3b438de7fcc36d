/*
 * Re-exports the library's R.styleable attribute arrays and indices under constants of one class.
 * An array is passed to obtainStyledAttributes, and each matching index is the position of one
 * attribute within the TypedArray it returns.
 */
package com.cn21.ui.library;

/** The library views' attribute sets, as their R.styleable fields. */
public final class StyleableAttrs {
    /**
     * Pairs with the CN21AnnouncementLayout_ indices below, which are valid only for a TypedArray
     * obtained with this array.
     */
    public static final int[] ANNOUNCEMENT_ATTRS = R.styleable.CN21AnnouncementLayout;
    public static final int CN21AnnouncementLayout_cn21Text = R.styleable.CN21AnnouncementLayout_cn21Text;
    public static final int CN21AnnouncementLayout_cn21ImageSrc = R.styleable.CN21AnnouncementLayout_cn21ImageSrc;
    public static final int CN21AnnouncementLayout_cn21HasIV = R.styleable.CN21AnnouncementLayout_cn21HasIV;
    public static final int CN21AnnouncementLayout_cn21Background = R.styleable.CN21AnnouncementLayout_cn21Background;

    /**
     * Pairs with the CN21HeadBar_ indices below, which are valid only for a TypedArray obtained
     * with this array.
     */
    public static final int[] CN21HeadBarAttrs = R.styleable.CN21HeadBar;
    public static final int CN21HeadBar_cn21CenterTitle = R.styleable.CN21HeadBar_cn21CenterTitle;
    public static final int CN21HeadBar_cn21LeftIcons = R.styleable.CN21HeadBar_cn21LeftIcons;
    public static final int CN21HeadBar_cn21RightIcons = R.styleable.CN21HeadBar_cn21RightIcons;
    public static final int CN21HeadBar_cn21LeftBackground = R.styleable.CN21HeadBar_cn21LeftBackground;
    public static final int CN21HeadBar_cn21RightBackground = R.styleable.CN21HeadBar_cn21RightBackground;

    /**
     * Private, as the class only holds constants.
     */
    private StyleableAttrs() {
    }
}
