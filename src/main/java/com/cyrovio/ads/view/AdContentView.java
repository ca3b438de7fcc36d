package com.cyrovio.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyrovio.ads.manage.BaseAdController;

/**
 * Container an ad is shown in. The controller puts the ad's view here with the material's size;
 * the container then keeps that width:height ratio across its width (unless its height is fixed)
 * and tells the controller when the ad is on screen, resized, and when it leaves the window.
 */
public class AdContentView extends FrameLayout {
    private BaseAdController.AdEventListener adListener;
    private View adView;
    private int materialWidth;
    private int materialHeight;

    public AdContentView(Context context) {
        this(context, null);
    }

    public AdContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAdMaterialListener(BaseAdController.AdEventListener listener) {
        adListener = listener;
    }

    /** Shows view (in place of the previous ad) for material of width x height pixels. */
    public void setAdView(View view, int width, int height) {
        if (view == null)
            return;
        if (adView != null && adView != view)
            removeView(adView);
        if (view.getParent() != this) {
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        adView = view;
        materialWidth = width;
        materialHeight = height;
        setVisibility(VISIBLE);
        requestLayout();
        if (adListener != null)
            adListener.onShow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (materialWidth > 0 && materialHeight > 0 && width > 0
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * materialHeight / materialWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (adListener != null)
            adListener.onDimensionsChanged(false, w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (adListener != null)
            adListener.clearLoading();
        super.onDetachedFromWindow();
    }
}
