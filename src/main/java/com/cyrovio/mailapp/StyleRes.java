package com.cyrovio.mailapp;

/** Resource ids the code names through StyleRes: each is its R field. */
public final class StyleRes {
    public static final int bottomDialogTheme = R.style.bottomDialogTheme;
}
