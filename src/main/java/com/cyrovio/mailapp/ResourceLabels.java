package com.cyrovio.mailapp;

import com.fsck.k9.K9;

public class ResourceLabels {

    /**
     * Resolved once at class load, so K9.app must already be set.
     */
    public static final String firstLabel = K9.app.getResources().getString(R.string.statusbar_title_prefix_launch);

    public static final String secondLabel = K9.app.getResources().getString(R.string.t106);

    public static final String thirdLabel = K9.app.getResources().getString(R.string.loading_cloudfolder_tips);

    /** The advertisement folder (the same as secondLabel). */
    public static final String AD_FOLDER = secondLabel;

    public static final String AD_FOLDER_NAME = secondLabel;

    public static final String fourthLabel = K9.app.getResources().getString(R.string.send_success);
}
