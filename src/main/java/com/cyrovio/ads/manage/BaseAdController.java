package com.cyrovio.ads.manage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.cyrovio.ads.listener.AdListener;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.view.AdContentView;
import com.cyrovio.ads.view.AdDialog;

/**
 * Base of the ad controllers. A controller serves one ad space (spaceId, of type sourceType) with
 * the size, refresh and channel settings its host gives, and reports to its AdListener. Requests
 * run on AdManager's pool and answer the handler slotId, whose messages reach handleMessage on
 * the main thread. A request that failed for want of network calls awaitNetwork; once the network
 * is back resumeQueuedRequests runs. After release nothing more is handled.
 */
public abstract class BaseAdController {

    /** What the views showing an ad tell its controller. */
    public interface AdEventListener {
        /** The ad is on screen. */
        void onShow();

        /** The user closed the ad. */
        void onClose();

        /** The user tapped the ad. */
        void onClick();

        /** The user agreed to download what the ad offers. */
        void startDownload();

        /** The view let go of the ad (it left the window). */
        void clearLoading();

        /** The ad's material is drawn. */
        void onMaterialLoadSuccess();

        /** The ad view got a new size. */
        void onDimensionsChanged(boolean isMinimize, int width, int height);
    }

    protected Context context;
    protected final Handler slotId;
    protected final String spaceId;
    protected final int sourceType;
    protected int width;
    protected int height;
    protected int refreshInterval;
    protected String channel;
    protected boolean autoRefresh;
    protected boolean clickable = true;
    protected String encodedParam;
    protected int deviceType;
    protected AdListener listener;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private BroadcastReceiver networkWatcher;
    private boolean released;

    protected BaseAdController(Context context, String spaceId, int sourceType) {
        this.context = context;
        this.spaceId = spaceId;
        this.sourceType = sourceType;
        slotId = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!released)
                    BaseAdController.this.handleMessage(msg);
            }
        };
    }

    public abstract void loadAd();

    protected abstract void handleMessage(Message msg);

    /** Runs the requests that waited for the network. */
    protected abstract void resumeQueuedRequests();

    /** Shows the loaded ad in the view. */
    public abstract void attachBannerView(AdContentView view);

    /** Shows the loaded ad in the dialog. */
    public abstract void attachOverlayView(AdDialog dialog);

    public abstract void onAdLoaded();

    public abstract void onAdFailed(int status, String description);

    /** Context for requests: the application's. */
    protected Context getContext() {
        return context.getApplicationContext();
    }

    /** Context for views, dialogs and the actions an ad starts: the host's. */
    protected Context getHostContext() {
        return context;
    }

    protected void submitRequest(Runnable request) {
        AdManager.getInstance().postTask(request);
    }

    /** Calls resumeQueuedRequests once the device is connected again. */
    protected synchronized void awaitNetwork() {
        if (networkWatcher != null || released)
            return;
        networkWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (!DeviceUtil.isNetworkConnected(c))
                    return;
                stopWatchingNetwork();
                if (!released)
                    resumeQueuedRequests();
            }
        };
        getContext().registerReceiver(networkWatcher, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private synchronized void stopWatchingNetwork() {
        if (networkWatcher != null) {
            try {
                getContext().unregisterReceiver(networkWatcher);
            } catch (IllegalArgumentException e) {
                LogUtil.log(e.getMessage());
            }
            networkWatcher = null;
        }
    }

    public void release() {
        released = true;
        stopWatchingNetwork();
        slotId.removeCallbacksAndMessages(null);
        listener = null;
    }

    public BaseAdController setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void setRefreshInterval(int intervalSeconds) {
        refreshInterval = intervalSeconds;
    }

    public BaseAdController setChannel(String channelId) {
        channel = channelId;
        return this;
    }

    public BaseAdController setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        return this;
    }

    public BaseAdController setListener(AdListener listener) {
        this.listener = listener;
        return this;
    }

    /** Whether taps on the ad are acted upon. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    /** Gives an ad view the scale type and clickability of this controller. */
    protected void prepareAdView(View view) {
        if (view == null)
            return;
        if (view instanceof ImageView)
            ((ImageView) view).setScaleType(scaleType);
        view.setClickable(clickable);
    }

    /** Asks the user; on yes the target starts the download. */
    protected void showConfirmDialog(String title, String message, final AdEventListener target) {
        try {
            new AlertDialog.Builder(getHostContext()).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            target.startDownload();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (RuntimeException e) {
            LogUtil.log("confirm dialog failed: " + e.getMessage());
        }
    }
}
