package com.cyrovio.ads.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovio.ads.listener.AdListener;
import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.manage.AdController;

/**
 * 广告视图: start() has an AdController load the ad of the position named by the manifest
 * meta-data "com.cyrovio.ads.banner.position" (its data, then its image) and tells the listener
 * onReceiveAd; the host then calls show(), which puts the ad here and reports the impression.
 * Without that position, or when loading fails, the listener gets onReceiveFailed with the
 * failing status. Taps go to the controller, which acts on them or, when AdManager leaves ad
 * events to the app, hands them to onClickAd. The ad tag and the close button can be switched on
 * and off; closing reports the close, hides the view and tells onCloseAd. When the ad's strategy
 * gives a refresh time and a number of rotations, a shown ad is followed by the next one.
 */
public class YidaAdView extends AdContentView implements AdListener {
    private final String positionMeta;
    private final int adType;
    private final TextView tagView;
    private final ImageView closeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected AdViewListener listener;
    private AdController controller;
    private String position;
    private ImageView.ScaleType scaleType;
    private Boolean adClickable;
    private int refreshSeconds;
    private int rotationsLeft;

    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            if (controller != null && getVisibility() == View.VISIBLE && rotationsLeft > 0) {
                rotationsLeft--;
                controller.loadAd();
            }
        }
    };

    public YidaAdView(Context context) {
        this(context, null);
    }

    public YidaAdView(Context context, AttributeSet attrs) {
        this(context, attrs, "com.cyrovio.ads.banner.position", 6);
    }

    protected YidaAdView(Context context, AttributeSet attrs, String positionMeta, int adType) {
        super(context, attrs);
        this.positionMeta = positionMeta;
        this.adType = adType;
        tagView = new TextView(context);
        tagView.setText("AD");
        tagView.setTextColor(Color.WHITE);
        tagView.setBackgroundColor(0x66000000);
        addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setVisibility(View.GONE);
    }

    public void setAdViewListener(AdViewListener adListener) {
        listener = adListener;
    }

    public void setCloseable(boolean closeable) {
        closeView.setVisibility(closeable ? View.VISIBLE : View.GONE);
    }

    public void setTagViewVisible(boolean visible) {
        tagView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (controller != null)
            controller.setScaleType(scaleType);
    }

    /** Also decides whether taps on the ad are acted upon. */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        adClickable = clickable;
        if (controller != null)
            controller.setClickable(clickable);
    }

    /** Loads the ad; the result comes to the listener. */
    public void start() {
        position = readPosition();
        if (TextUtils.isEmpty(position)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onReceiveFailed(-1);
                }
            });
            return;
        }
        if (controller == null) {
            controller = new AdController(getContext(), position, adType);
            controller.setListener(this);
            if (scaleType != null)
                controller.setScaleType(scaleType);
            if (adClickable != null)
                controller.setClickable(adClickable);
        }
        controller.loadAd();
    }

    /** Shows the loaded ad (reporting its impression). */
    public void show() {
        setVisibility(View.VISIBLE);
        if (controller != null)
            controller.attachBannerView(this);
    }

    /** Closes the ad: the close is reported, then onClose hides the view. */
    protected void close() {
        if (controller != null)
            controller.onClose();
        else
            onClose();
    }

    /** The ad's data and image are loaded. */
    protected void onAdLoaded() {
        if (listener != null)
            listener.onReceiveAd(position);
    }

    protected void postLater(long delay, Runnable r) {
        handler.postDelayed(r, delay);
    }

    /** The controller's result: 1 (also as 10001) when the ad is ready, otherwise the failure. */
    @Override
    public void onError(int code, String desc) {
        int status = code > 9000 ? code - 10000 : code;
        if (status == 1)
            onAdLoaded();
        else if (listener != null)
            listener.onReceiveFailed(status);
    }

    /** A tap the app is to act on: the ad's link type and address. */
    @Override
    public void onResult(int type, String msg) {
        handler.removeCallbacks(rotate);
        if (listener != null)
            listener.onClickAd(type, msg);
    }

    /** The controller acted on a tap itself; the ad stays. */
    @Override
    public void onClick() {
        handler.removeCallbacks(rotate);
    }

    /** The ad's refresh time, in seconds. */
    @Override
    public void onLoadStateChanged(int state) {
        refreshSeconds = state;
    }

    /** How many further ads follow this one. */
    @Override
    public void onProgress(int percent) {
        rotationsLeft = percent;
    }

    @Override
    public void onShow() {
        handler.removeCallbacks(rotate);
        if (refreshSeconds > 0 && rotationsLeft > 0)
            postLater(refreshSeconds * 1000L, rotate);
    }

    @Override
    public void onClose() {
        handler.removeCallbacks(rotate);
        setVisibility(View.GONE);
        if (listener != null)
            listener.onCloseAd();
    }

    private String readPosition() {
        try {
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(positionMeta);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
