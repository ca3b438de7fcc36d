package com.cyrovio.mailapp;

/** Resource ids the code names through ArrayRes: each is its R field. */
public final class ArrayRes {
    public static final int userGradeIcons = R.array.userGradeIcons;
}
