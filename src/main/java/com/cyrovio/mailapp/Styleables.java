/*
 * Attribute ids for CustomCircleProgressView: the int[] is the set passed to
 * obtainStyledAttributes, and each int is an index into the TypedArray that call returns.
 */
package com.cyrovio.mailapp;

/** Resource ids the code names through Styleables: each is its R field. */
public final class Styleables {
    public static final int[] CustomCircleProgressView = R.styleable.CustomCircleProgressView;
    /**
     * Each index points into the CustomCircleProgressView set only; a TypedArray read with another
     * set gives a different attribute at that position.
     */
    public static final int CustomCircleProgressView_backgroundColor = R.styleable.CustomCircleProgressView_backgroundColor;
    public static final int CustomCircleProgressView_diameter = R.styleable.CustomCircleProgressView_diameter;
    public static final int CustomCircleProgressView_maxProgress = R.styleable.CustomCircleProgressView_maxProgress;
    public static final int CustomCircleProgressView_progressColor = R.styleable.CustomCircleProgressView_progressColor;
    public static final int CustomCircleProgressView_progressbgColor = R.styleable.CustomCircleProgressView_progressbgColor;
    public static final int CustomCircleProgressView_strok = R.styleable.CustomCircleProgressView_strok;
}
