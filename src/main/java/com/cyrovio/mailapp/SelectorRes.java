package com.cyrovio.mailapp;

/** Resource ids the code names through SelectorRes: each is its R field. */
public final class SelectorRes {
    public static final int tab_selected_bg = R.drawable.tab_selected_bg;
}
