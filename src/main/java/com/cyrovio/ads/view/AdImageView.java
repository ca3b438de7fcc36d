package com.cyrovio.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.BaseAdController;
import com.cyrovio.ads.util.ImageCache;

/**
 * Shows an ad's image material (a downloaded file, decoded once and kept in the SDK's ImageCache)
 * and hands taps to the controller.
 */
public class AdImageView extends ImageView {
    private BaseAdController.AdEventListener adListener;

    /** adType is the ad space's type; images of every type are shown alike. */
    public AdImageView(Context context, int adType) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null)
                    adListener.onClick();
            }
        });
    }

    public void setOnAdMaterialListener(BaseAdController.AdEventListener listener) {
        adListener = listener;
    }

    /**
     * Shows the image in file; when it does not decode, placeholder (if any) is shown instead. A
     * non-null scaleType replaces the current one. The listener hears when the material is drawn.
     */
    public void setImage(String file, Bitmap placeholder, ScaleType scaleType) {
        if (scaleType != null)
            setScaleType(scaleType);
        Bitmap bitmap = null;
        if (file != null) {
            ImageCache cache = ImageCache.getInstance(getContext().getApplicationContext());
            bitmap = cache.getBitmap(file);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(file);
                if (bitmap != null)
                    cache.putBitmap(file, bitmap);
            }
        }
        if (bitmap == null) {
            LogUtil.log("ad material does not decode: " + file);
            if (placeholder != null)
                setImageBitmap(placeholder);
            return;
        }
        setImageBitmap(bitmap);
        if (adListener != null)
            adListener.onMaterialLoadSuccess();
    }
}
