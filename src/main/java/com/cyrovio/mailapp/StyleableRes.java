/*
 * Attribute ids for the CircleProgress and LunarView custom views: each int[] is the attribute set
 * a view passes to obtainStyledAttributes, and each int is an index into the TypedArray that call
 * returns. The CircleProgress indexes are stored under their bare attribute names.
 */
package com.cyrovio.mailapp;

/** Resource ids the code names through StyleableRes: each is its R field. */
public final class StyleableRes {
    public static final int[] CircleProgress = R.styleable.CircleProgress;
    public static final int[] LunarView = R.styleable.LunarView;
    /**
     * The LunarView indexes keep their prefix and are valid only in a TypedArray obtained with
     * LunarView.
     */
    public static final int LunarView_showLunarDates = R.styleable.LunarView_showLunarDates;
    public static final int LunarView_showSolarDates = R.styleable.LunarView_showSolarDates;
    public static final int LunarView_showWeekHeader = R.styleable.LunarView_showWeekHeader;
    /**
     * Every field from here down is an index into the CircleProgress set; reading it from a
     * TypedArray obtained with LunarView gives an unrelated attribute.
     */
    public static final int antiAlias = R.styleable.CircleProgress_antiAlias;
    public static final int bgWidth = R.styleable.CircleProgress_bgWidth;
    public static final int bottomColor = R.styleable.CircleProgress_bottomColor;
    public static final int bottomSize = R.styleable.CircleProgress_bottomSize;
    public static final int bottomText = R.styleable.CircleProgress_bottomText;
    public static final int centerColor = R.styleable.CircleProgress_centerColor;
    public static final int centerSize = R.styleable.CircleProgress_centerSize;
    public static final int duration = R.styleable.CircleProgress_duration;
    public static final int frontColor = R.styleable.CircleProgress_frontColor;
    public static final int frontWidth = R.styleable.CircleProgress_frontWidth;
    public static final int gradientColors = R.styleable.CircleProgress_gradientColors;
    /**
     * max and progress are positions, not values; the value comes from the TypedArray, e.g.
     * getInt(max, 100) returns 100 when the layout leaves the attribute out.
     */
    public static final int max = R.styleable.CircleProgress_max;
    public static final int progress = R.styleable.CircleProgress_progress;
    public static final int ratio = R.styleable.CircleProgress_ratio;
    public static final int startAngle = R.styleable.CircleProgress_startAngle;
    public static final int style = R.styleable.CircleProgress_style;
    public static final int sweepAngle = R.styleable.CircleProgress_sweepAngle;
    public static final int topColor = R.styleable.CircleProgress_topColor;
    public static final int topSize = R.styleable.CircleProgress_topSize;
    public static final int topText = R.styleable.CircleProgress_topText;
}
