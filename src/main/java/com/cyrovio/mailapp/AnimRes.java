package com.cyrovio.mailapp;

/** Resource ids the code names through AnimRes: each is its R field. */
public final class AnimRes {
    public static final int enterAnim = R.anim.enterAnim;
    public static final int loading_rotate = R.anim.loading_rotate;
    public static final int main_exit_anim = R.anim.main_exit_anim;
    public static final int rotateLoading = R.anim.rotateLoading;
    public static final int scan_enter = R.anim.scan_enter;
    public static final int slide_in_bottom = R.anim.slide_in_bottom;
    public static final int slide_out_bottom = R.anim.slide_out_bottom;
}
