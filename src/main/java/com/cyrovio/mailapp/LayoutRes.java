package com.cyrovio.mailapp;

/** Resource ids the code names through LayoutRes: each is its R field. */
public final class LayoutRes {
    public static final int socialReceiver = R.layout.socialReceiver;
    public static final int socialReceiverItem = R.layout.socialReceiverItem;
    public static final int toastDialog = R.layout.toastDialog;
    public static final int uploadEcloudDialog = R.layout.uploadEcloudDialog;
    public static final int userGradePrompt = R.layout.userGradePrompt;
}
