package com.cyrovio.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.cyrovio.ads.listener.AdViewListener;

/**
 * 开屏广告视图: an ad view for the enter-screen position (manifest meta-data
 * "com.cyrovio.ads.enterscreen.position"). Setting its listener loads the ad; once loaded it
 * shows itself (fading in if asked), stays for the waiting duration and closes.
 */
public class YidaAdEnterScreenView extends YidaAdView {
    private int waitingDuration = 3000;
    private boolean animated;

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public YidaAdEnterScreenView(Context context) {
        this(context, null);
    }

    public YidaAdEnterScreenView(Context context, AttributeSet attrs) {
        super(context, attrs, "com.cyrovio.ads.enterscreen.position", 9);
        setCloseable(false);
    }

    /** Fades the ad in when it is shown. */
    public void setAnimationDefault() {
        animated = true;
    }

    /** How long the ad stays on screen, in ms. */
    public void setWaitingDuration(int ms) {
        waitingDuration = ms;
    }

    public void setAdEnterScreenListener(AdViewListener adListener) {
        setAdViewListener(adListener);
        start();
    }

    @Override
    protected void onAdLoaded() {
        show();
        if (animated) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            startAnimation(fadeIn);
        }
        super.onAdLoaded();
        postLater(waitingDuration, closer);
    }
}
