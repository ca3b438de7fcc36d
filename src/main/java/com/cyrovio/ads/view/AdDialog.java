/*
 * Wraps an AdContentView in a dialog without a title and gives both the same listener, so the
 * container's show, resize and detach events and the dialog's cancel all reach it.
 */
package com.cyrovio.ads.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.cyrovio.ads.manage.BaseAdController;

/**
 * Dialog an ad is shown in (its content is an AdContentView); cancelling it closes the ad.
 */
public class AdDialog extends Dialog {
    private final AdContentView content;
    private BaseAdController.AdEventListener adListener;

    public AdDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new AdContentView(context);
        setContentView(content);
        // Only a cancel, such as the back key or a touch outside, closes the ad; dismiss() does
        // not call this.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (adListener != null)
                    adListener.onClose();
            }
        });
    }

    public void setOnAdMaterialListener(BaseAdController.AdEventListener listener) {
        adListener = listener;
        content.setOnAdMaterialListener(listener);
    }

    public void setAdView(View view, int width, int height) {
        content.setAdView(view, width, height);
    }
}
