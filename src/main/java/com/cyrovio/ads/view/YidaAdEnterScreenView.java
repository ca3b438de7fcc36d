package com.cyrovio.ads.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.model.response.FeedAd;
import com.cyrovio.ads.request.MaterialRequest;
import com.cyrovio.ads.request.ShowAdRequest;

/**
 * 开屏广告视图: once a listener is set it loads the enter-screen ad of the position named by the
 * manifest meta-data "com.cyrovio.ads.enterscreen.position" (ShowAdRequest, then its image through
 * MaterialRequest), shows it for the waiting duration and closes. Without that position, or when
 * any step fails, the listener gets onReceiveFailed with the failing status.
 */
public class YidaAdEnterScreenView extends FrameLayout {
    private static final String POSITION_META = "com.cyrovio.ads.enterscreen.position";
    private static final int SHOW_REQUEST = 11;
    private static final int MATERIAL_REQUEST = 13;

    private final ImageView imageView;
    private AdViewListener listener;
    private int waitingDuration = 3000;
    private boolean animated;
    private FeedAd ad;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int status = data.getInt("status", -1);
            if (status != 1) {
                LogUtil.log("enter screen ad failed: " + data.getString("description"));
                if (listener != null)
                    listener.onReceiveFailed(status);
            } else if (msg.what == SHOW_REQUEST) {
                ad = (FeedAd) data.getSerializable("data");
                String image = ad.content != null && ad.content.video != null ? ad.content.video.url : null;
                new Thread(new MaterialRequest(getContext(), this).configure(9, image)).start();
            } else if (msg.what == MATERIAL_REQUEST) {
                show(data.getString("bitmap"));
            }
        }
    };

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
            if (listener != null)
                listener.onCloseAd();
        }
    };

    public YidaAdEnterScreenView(Context context) {
        this(context, null);
    }

    public YidaAdEnterScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && ad != null && ad.content != null)
                    listener.onClickAd(ad.content.type, ad.content.url);
            }
        });
    }

    /** Fades the ad in when it is shown. */
    public void setAnimationDefault() {
        animated = true;
    }

    /** How long the ad stays on screen, in ms. */
    public void setWaitingDuration(int ms) {
        waitingDuration = ms;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setAdEnterScreenListener(AdViewListener adListener) {
        listener = adListener;
        String position = readPosition();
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
        ShowAdRequest request = new ShowAdRequest(getContext(), handler);
        request.setPosition(position, 9);
        new Thread(request).start();
    }

    private String readPosition() {
        try {
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(POSITION_META);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void show(String file) {
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file);
        if (bitmap == null) {
            if (listener != null)
                listener.onReceiveFailed(-1);
            return;
        }
        imageView.setImageBitmap(bitmap);
        setVisibility(View.VISIBLE);
        if (animated) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            startAnimation(fadeIn);
        }
        if (listener != null)
            listener.onReceiveAd(ad.content.url);
        handler.postDelayed(closer, waitingDuration);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
