package com.cyrovio.ads.listener;

/**
 * 广告视图监听器: what an ad view tells its host. The ad view calls onReceiveAd (with the ad
 * space's position id) once its ad is loaded, onReceiveFailed when no ad could be loaded,
 * onClickAd with the ad's interaction type and target url, and onCloseAd when the ad has finished
 * showing.
 */
public abstract class AdViewListener {
    public abstract void onReceiveAd(String position);

    public abstract void onReceiveFailed(int status);

    public abstract void onClickAd(int type, String url);

    public void onCloseAd() {
        // Hosts that keep no state for a finished ad have nothing to undo here.
    }
}
