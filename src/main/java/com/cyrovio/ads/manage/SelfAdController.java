package com.cyrovio.ads.manage;

import android.content.Context;

import com.cyrovio.ads.model.AdSpace;

/**
 * The ad platform's own ("self") controller within an alliance arrangement: an AdController that,
 * when it serves the arrangement's default ad space, keeps that space's loaded and closed state.
 */
public class SelfAdController extends AdController {
    private AdSpace adSpace;

    public SelfAdController(Context context, String position, int adSpaceId) {
        super(context, position, adSpaceId);
    }

    public SelfAdController setAdSpace(AdSpace adSpace) {
        this.adSpace = adSpace;
        return this;
    }

    @Override
    public void onAdLoaded() {
        if (adSpace != null)
            adSpace.setLoaded(true);
        super.onAdLoaded();
    }

    @Override
    public void onClose() {
        if (adSpace != null)
            adSpace.setClosed(true);
        super.onClose();
    }
}
