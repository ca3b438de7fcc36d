package com.cyrovio.ads.view;

import android.content.Context;
import android.widget.VideoView;

/**
 * View of a video ad (AdController's video view type).
 */
public class AdVideoView extends VideoView {
    public AdVideoView(Context context) {
        super(context);
    }
}
