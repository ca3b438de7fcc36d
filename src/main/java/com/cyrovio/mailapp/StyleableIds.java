/*
 * Attribute ids for the CN21TabBar view: the int[] is the set passed to obtainStyledAttributes,
 * and each int is an index into the TypedArray that call returns.
 */
package com.cyrovio.mailapp;

/** Resource ids the code names through StyleableIds: each is its R field. */
public final class StyleableIds {
    public static final int[] CN21TabBar = R.styleable.CN21TabBar;
    /**
     * Valid only in a TypedArray obtained with CN21TabBar.
     */
    public static final int CN21TabBar_centerIcon = R.styleable.CN21TabBar_centerIcon;
    public static final int CN21TabBar_normalIcons = R.styleable.CN21TabBar_normalIcons;
    public static final int CN21TabBar_normalTextColor = R.styleable.CN21TabBar_normalTextColor;
    public static final int CN21TabBar_selectedIcons = R.styleable.CN21TabBar_selectedIcons;
    public static final int CN21TabBar_selectedTextColor = R.styleable.CN21TabBar_selectedTextColor;
    public static final int CN21TabBar_titles = R.styleable.CN21TabBar_titles;
}
