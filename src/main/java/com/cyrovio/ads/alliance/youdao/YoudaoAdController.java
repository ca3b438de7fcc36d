/*
 * Loads the image by submitting a MaterialRequest to AdManager's pool. Its answer reaches
 * handleMessage on the main thread as message 13. Status 1 builds the image view, -2 (no network)
 * marks the load pending and waits for the network so resumeQueuedRequests can retry once, and any
 * other status is reported as a failure. The attach methods show the loaded image, and onClick
 * sends the tap report before it opens or hands over the landing page.
 */
package com.cyrovio.ads.alliance.youdao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.manage.BaseAdController;
import com.cyrovio.ads.request.AllianceReport;
import com.cyrovio.ads.request.MaterialRequest;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.view.AdContentView;
import com.cyrovio.ads.view.AdDialog;
import com.cyrovio.ads.view.AdImageView;

/**
 * Controller of an ad the arrangement gives from the "youdao" platform: an image (imageUrl) that
 * links to a landing page (url) and whose taps are counted at clickUrl. Results go to the listener
 * through onError (1 when the image is ready); the click count goes out as an AllianceReport whose
 * result reaches the handler set with setSlotId (the arrangement's, which resends failed reports).
 */
public class YoudaoAdController extends BaseAdController implements BaseAdController.AdEventListener {
    private final String url;
    private final String imageUrl;
    private final String clickUrl;
    /**
     * When null, tap reports answer this controller's own slotId instead.
     */
    private Handler reportHandler;
    private AdImageView imageView;
    /**
     * Set only on status -2. It is cleared by resumeQueuedRequests or clearLoading, so a network
     * return after clearLoading does not reload.
     */
    private boolean materialPending;

    public YoudaoAdController(Context context, String url, String imageUrl, String clickUrl, int sourceType) {
        // Passes no space id, since the ad comes from the platform's image and urls.
        super(context, null, sourceType);
        this.url = url;
        this.imageUrl = imageUrl;
        this.clickUrl = clickUrl;
    }

    public BaseAdController setSlotId(Handler reportHandler) {
        this.reportHandler = reportHandler;
        return this;
    }

    @Override
    public void loadAd() {
        // An empty image url fails at once with -1 and no request.
        if (TextUtils.isEmpty(imageUrl)) {
            onAdFailed(-1, "广告数据为空");
            return;
        }
        submitRequest(new MaterialRequest(getContext(), slotId).configure(sourceType, imageUrl));
    }

    @Override
    protected void handleMessage(Message msg) {
        // Only material answers are handled here, and other messages are ignored.
        if (msg.what != 13)
            return;
        Bundle data = msg.getData();
        int status = data.getInt("status", -1);
        if (status == 1) {
            imageView = new AdImageView(getHostContext(), sourceType);
            imageView.setOnAdMaterialListener(this);
            imageView.setImage(data.getString("bitmap"), null, null);
            // No drawable after setImage means the bitmap did not load. Dropping the view makes
            // both attach methods refuse to show the ad.
            if (imageView.getDrawable() != null) {
                onAdLoaded();
            } else {
                imageView = null;
                onAdFailed(-1, "加载广告图片失败");
            }
        } else if (status == -2) {
            materialPending = true;
            awaitNetwork();
        } else {
            // Any other status goes to the listener with the request's description.
            onAdFailed(status, data.getString("description"));
        }
    }

    @Override
    protected void resumeQueuedRequests() {
        if (materialPending) {
            materialPending = false;
            loadAd();
        }
    }

    @Override
    public void attachBannerView(AdContentView view) {
        if (imageView == null || view == null) {
            LogUtil.log("有道广告素材没有加载成功，展示不成功");
            return;
        }
        // Applies the controller's scale type and clickability before the view is placed at the
        // drawable's intrinsic size.
        prepareAdView(imageView);
        view.setOnAdMaterialListener(this);
        view.setAdView(imageView, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
    }

    @Override
    public void attachOverlayView(AdDialog dialog) {
        if (imageView == null || dialog == null) {
            LogUtil.log("有道广告素材没有加载成功，展示不成功");
            return;
        }
        prepareAdView(imageView);
        dialog.setOnAdMaterialListener(this);
        dialog.setAdView(imageView, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
        // Only the overlay path shows its container itself.
        dialog.show();
    }

    @Override
    public void onAdLoaded() {
        // Success is passed through onError with status 1, and the listener tells it apart by
        // status.
        if (listener != null)
            listener.onError(1, null);
    }

    @Override
    public void onAdFailed(int status, String description) {
        if (listener != null)
            listener.onError(status, description);
    }

    @Override
    public void onShow() {
        if (listener != null)
            listener.onShow();
    }

    @Override
    public void onClose() {
        if (listener != null)
            listener.onClose();
    }

    /** Counts the tap, then opens the landing page or, when the app handles ad events, hands it over. */
    @Override
    public void onClick() {
        // A tap with clicks disabled or with no landing url does nothing, not even a report.
        if (!clickable || TextUtils.isEmpty(url))
            return;
        if (!TextUtils.isEmpty(clickUrl)) {
            // The report's result goes to the setSlotId handler when one was set, otherwise to
            // this controller's handleMessage.
            AllianceReport report = new AllianceReport(getContext(), reportHandler != null ? reportHandler : slotId);
            report.addEvent(null, new String[] {clickUrl});
            submitRequest(report);
        }
        // When the app handles ad events, it gets onResult(1, url) instead of the page, and
        // onClick is not called.
        if (AdManager.getInstance().isAdEventHandleByAccessParty()) {
            if (listener != null)
                listener.onResult(1, url);
            return;
        }
        DeviceUtil.openWebUrl(getHostContext(), url);
        if (listener != null)
            listener.onClick();
    }

    @Override
    public void startDownload() {
        // Opens the same landing url as a tap.
        DeviceUtil.openWebUrl(getHostContext(), url);
    }

    @Override
    public void clearLoading() {
        materialPending = false;
    }

    @Override
    public void onMaterialLoadSuccess() {
        LogUtil.log("有道广告素材展示");
    }

    @Override
    public void onDimensionsChanged(boolean isMinimize, int width, int height) {
        LogUtil.log("有道广告尺寸：" + width + "x" + height);
    }
}
