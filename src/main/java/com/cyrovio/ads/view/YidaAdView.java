package com.cyrovio.ads.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.model.response.FeedAd;
import com.cyrovio.ads.request.MaterialRequest;
import com.cyrovio.ads.request.ShowAdRequest;

/**
 * 广告视图: start() loads the ad of the position named by the manifest meta-data
 * "com.cyrovio.ads.banner.position" (ShowAdRequest, then its image through MaterialRequest) and
 * tells the listener onReceiveAd; the host then calls show(). Without that position, or when any
 * step fails, the listener gets onReceiveFailed with the failing status. The ad tag and the close
 * button can be switched on and off; closing hides the view and tells onCloseAd.
 */
public class YidaAdView extends FrameLayout {
    private static final int SHOW_REQUEST = 11;
    private static final int MATERIAL_REQUEST = 13;

    private final String positionMeta;
    private final int adType;
    protected final ImageView imageView;
    private final TextView tagView;
    private final ImageView closeView;
    protected AdViewListener listener;
    protected FeedAd ad;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int status = data.getInt("status", -1);
            if (status != 1) {
                LogUtil.log("ad failed: " + data.getString("description"));
                if (listener != null)
                    listener.onReceiveFailed(status);
            } else if (msg.what == SHOW_REQUEST) {
                ad = (FeedAd) data.getSerializable("data");
                String image = ad.content != null && ad.content.video != null ? ad.content.video.url : null;
                new Thread(new MaterialRequest(getContext(), this).configure(adType, image)).start();
            } else if (msg.what == MATERIAL_REQUEST) {
                String file = data.getString("bitmap");
                Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file);
                if (bitmap == null) {
                    if (listener != null)
                        listener.onReceiveFailed(-1);
                } else {
                    imageView.setImageBitmap(bitmap);
                    onAdLoaded();
                }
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
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && ad != null && ad.content != null)
                    listener.onClickAd(ad.content.type, ad.content.url);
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
        imageView.setScaleType(scaleType);
    }

    /** Loads the ad; the result comes to the listener. */
    public void start() {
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
        request.setPosition(position, adType);
        new Thread(request).start();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    protected void close() {
        setVisibility(View.GONE);
        if (listener != null)
            listener.onCloseAd();
    }

    /** The ad's image is in place. */
    protected void onAdLoaded() {
        if (listener != null)
            listener.onReceiveAd(ad.content.url);
    }

    protected void postLater(long delay, Runnable r) {
        handler.postDelayed(r, delay);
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
