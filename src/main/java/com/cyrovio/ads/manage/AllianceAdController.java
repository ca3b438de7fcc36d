/*
 * Runs a waterfall of ad-network items for one ad slot. `loadAd` sends an `AdRequestTask`, and the
 * result arrives in `handleMessage` as an `AdResponse`. Each item in turn gets a child controller
 * that reports back to this object as its listener. A failed child advances `currentIndex`, and
 * one step past the last item falls back to the response's `AdSpace` through a `SelfAdController`.
 * Item success, failure and clicks are sent as `AllianceReport`s carrying the request id, raw JSON
 * and headers captured earlier. Requests and reports that fail with -2 are queued and replayed in
 * `resumeQueuedRequests`. Status codes above 9000 carry a 10000 offset that is stripped or added
 * depending on `sourceType`.
 */
package com.cyrovio.ads.manage;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cyrovio.ads.alliance.youdao.YoudaoAdController;
import com.cyrovio.ads.listener.AdListener;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.model.AdResponse;
import com.cyrovio.ads.model.AdSpace;
import com.cyrovio.ads.request.AdRequestTask;
import com.cyrovio.ads.request.AllianceReport;
import com.cyrovio.ads.view.AdContentView;
import com.cyrovio.ads.view.AdDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取及执行广告联盟任务
 *
 */
public class AllianceAdController extends BaseAdController implements AdListener {


    /**
     * Child controller for the current item; size, channel, refresh and scale setters are
     * forwarded to it, and it is released whenever `selectAdByIndex` moves on.
     */
    private BaseAdController activeController;
    /**
     * Position in `adResponse.getAds()`; a value equal to the list size selects the fallback
     * `AdSpace`. `loadAd`, `release` and `onAdFailed` reset it to 0.
     */
    private int currentIndex = 0;
    private AdResponse adResponse;
    private AdResponse.AdItem currentAd;
    private JSONObject responseJson;
    private Map<String, String> headers;
    /**
     * Event codes for `reportEvent`, which sends a different item field for each.
     */
    private final int reportSuccessType =1;
    private final int reportFailType =2;
    private final int reportClickType =3;
    /**
     * Slot id followed by the creation time in milliseconds; shared by every report from this
     * controller.
     */
    private String requestId;
    private boolean alliancePending = false;    //request pending.
    private boolean resultReportPending = false;// report pending.
    /**
     * Payloads of reports that failed with status -2, replayed and dropped by
     * `resumeQueuedRequests`.
     */
    private List<String> pendingReports;
    /**
     * Taken from `adResponse.isSuccess()`; decides whether `dispatchCallback` adds the offset.
     */
    private boolean handledByAccessParty = false;   //广告联盟广告请求是否由接入方处理

    public AllianceAdController(Context context, String adId,int type) {
        super(context, adId,type);
        this.context = context;
        requestId =  adId + System.currentTimeMillis() ;
    }

    /**
     * When `sourceType` is 9 and the access party does not handle the ad, codes below 9000 gain
     * 10000, e.g. 1 becomes 10001. Other source types lose the offset, e.g. 10001 becomes 1.
     * Listener exceptions are caught and printed.
     */
    private void dispatchCallback(int status,String message) {

        try {
            if (listener != null) {
                int statusTemp = status;
                if (!handledByAccessParty && statusTemp < 9000 && 9 == sourceType) {
                    statusTemp += 10000;
                }
                if (9 != sourceType && statusTemp > 9000) {
                    statusTemp -= 10000;
                }
                LogUtil.log("alliance controller onReceivedCallback status " + statusTemp + ", resultCode " + status);
                listener.onError(statusTemp,message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the previous child before choosing. With three items, indexes 0 to 2 load items, 3
     * loads the fallback `AdSpace` and 4 fails.
     */
    private void selectAdByIndex(int index){
        LogUtil.log("设置目标广告平台");
        if (activeController != null) {
            activeController.release();
            activeController = null;
        }

        if(adResponse == null || adResponse.getAds() == null) {
            onAdFailed(-1,"广告数据为空");
            return;
        }
        if(index < adResponse.getAds().size()){
            currentAd = adResponse.getAds().get(index);
            loadAdItem(currentAd);
        } else if(index == adResponse.getAds().size()){
            loadAdSpace(adResponse.getAdConfig());
        } else {
            onAdFailed(-1,"广告数据为空");
        }
    }

    private void reportEvent(int event){
        // Skips reporting when no item is selected or the item is the "self" placeholder,
        // including the one built in `handleMessage`.
        if(currentAd == null || currentAd.getTitle().equals("self")){
            return;
        }
        AllianceReport report = new AllianceReport(getContext(), this.slotId);
        report.setRequestId(requestId).setResponseJson(responseJson).setHeaders(headers);
        if(event == reportSuccessType ){
            // The clickable flag marks success as already reported, so a success is sent at most
            // once per item; failures send the description and other events the brand.
            if(!currentAd.isClickable()) {
                LogUtil.log("联盟广告请求成功上报");
                currentAd.setClickable(true);
                report.addEvent(currentAd.getDeepLink(), currentAd.getImages());
            }
        } else if(event == reportFailType){
            //请求失败
            LogUtil.log("联盟广告请求失败上报");
            report.addEvent( currentAd.getDescription(), currentAd.getImages());
        } else {
            //点击
            LogUtil.log("联盟广告点击上报");
            report.addEvent( currentAd.getBrand(), currentAd.getImages());
        }
        submitRequest(report);
    }

    public AllianceAdController applyChannel(String channelId) {
        super.setChannel(channelId);
        if(activeController != null){
            activeController.setChannel(channelId);
        }
        return this;
    }

    @Override
    public BaseAdController setSize(int width,int height) {
        return applySize(width,height);
    }

    @Override
    public void setRefreshInterval(int intervalSeconds) {
        this.refreshInterval = intervalSeconds;
        if(activeController != null){
            activeController.setRefreshInterval(intervalSeconds);
        }
    }

    @Override
    public BaseAdController setChannel(String channelId){
        return applyChannel(channelId);
    }

    @Override
    public BaseAdController setAutoRefresh(boolean autoRefresh) {
        return applyAutoRefresh(autoRefresh);
    }

    /**
     * Each flag is cleared before its work runs so a new -2 result can queue the task again.
     */
    @Override
    protected void resumeQueuedRequests() {
        if(alliancePending){
            alliancePending = false;
            LogUtil.log("网络正常，执行联盟队列请求任务");
            loadAd();
        }
        if(resultReportPending){
            resultReportPending = false;
            LogUtil.log("网络正常，执行联盟结果事件上报任务");
            if(pendingReports != null) {
                // The list is detached before the loop so reports that fail again collect in a new
                // list.
                List<String> temp = pendingReports;
                pendingReports = null;
                for (String s : temp) {
                    AllianceReport report = new AllianceReport(getContext(), slotId);
                    report.addEvent(s, null);
                    submitRequest(report);
                }
            }
        }
    }

    public AllianceAdController applySize(int width,int height) {
        super.setSize(width,height);
        if(activeController != null){
            activeController.setSize(width,height);
        }
        return this;
    }

    /**
     * Dropping the response and index and releasing the child makes the next `loadAd` start a
     * fresh server request.
     */
    @Override
    public void release() {
        LogUtil.log("联盟队列控制器finish");
        super.release();
        adResponse = null;
        currentIndex = 0;
        if (activeController != null) {
            activeController.release();
            activeController = null;
        }
    }

    public AllianceAdController applyAutoRefresh(boolean autoRefresh){
        super.setAutoRefresh(autoRefresh);
        if(activeController != null){
            activeController.setAutoRefresh(autoRefresh);
        }
        return this;
    }

    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        super.setScaleType(scaleType);
        if(activeController != null){
            activeController.setScaleType(scaleType);
        }
    }

    /**
     * Called by the child. The offset is stripped first, e.g. 10001 becomes 1. Any other value
     * records a failure and moves on to the next item, while 1 records success and passes the
     * original status on.
     */
    @Override
    public void onError(int status,String message) {
        int statusTemp = status;
        if (statusTemp > 9000) {
            statusTemp -= 10000;
        }
        LogUtil.log("alliance controller onAdReceive status " + status + ", result " + statusTemp);
        if(statusTemp  != 1  ) {
            reportEvent(reportFailType);
            currentIndex ++ ;
            selectAdByIndex(currentIndex);
        } else {
            reportEvent(reportSuccessType);
            dispatchCallback(status,message);
        }
    }

    /**
     * Without a child, the item list is requested again from index 0; otherwise the current child
     * reloads.
     */
    @Override
    public void loadAd() {
        if(activeController == null) {
            currentIndex = 0;
            Context context = getContext();
            AdRequestTask task = new AdRequestTask(context, slotId);
            task.setRefreshInterval(refreshInterval);
            task.setSpaceInfo(spaceId, sourceType);
            task.setSize(width, height);
            task.setChannel(channel);
            submitRequest(task);
        } else {
            activeController.loadAd();
        }
    }

    @Override
    public void onShow() {
        if ( listener != null ) {
            listener.onShow();
        }
    }

    @Override
    public void onClick() {
        reportEvent(reportClickType);
        if ( listener != null ) {
            listener.onClick();
        }
    }

    /**
     * Sends the same report as a click before forwarding the result.
     */
    @Override
    public void onResult(int status, String description) {
        reportEvent(reportClickType);
        if ( listener != null ) {
            listener.onResult(status, description);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * Hooks that do nothing in this class.
     */
    public void onAdVisibilityChanged(boolean visible, int x, int y) {

    }

    public void onAdPaused() {

    }

    public void onAdResumed() {

    }

    public void onAdClosed() {

    }

    public void onAdDestroyed() {

    }

    @Override
    public void attachBannerView(AdContentView view) {
        if (activeController != null) {
            activeController.attachBannerView(view);
        }
    }

    @Override
    public void attachOverlayView(AdDialog dialog) {
        if (activeController != null) {
            activeController.attachOverlayView(dialog);
        }
    }

    /**
     * Message code 10 carries raw response data, 7 carries the ad request result and 2 carries a
     * report result; other codes are ignored. A missing bundle fails at once.
     */
    @Override
    protected void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null) {
            onAdFailed(-1, "广告数据为空");
            return;
        }

        int status = bundle.getInt("status");
        switch (msg.what) {
            case 10: {
                LogUtil.log("接收平台传输的特定数据");
                parseResponseBundle(bundle);
                break;
            }
            case 7: {

                if (status == 1) {
                    adResponse = (AdResponse) bundle.getSerializable("data");
                    selectAdByIndex(currentIndex);
                    if (adResponse != null) {
                        handledByAccessParty = adResponse.isSuccess();
                        LogUtil.log("alliance controller handle " + handledByAccessParty);
                    }
                } else if(status == -10) {
                    LogUtil.log("没有缓存广告，通知接入方处理");
                    dispatchCallback(-10,null);
                } else {
                    LogUtil.log("alliance controller handle status " + status);
                    // Strips the offset, e.g. 10002 becomes 2, and marks the ad as not handled by
                    // the access party.
                    if (status > 9000) {
                        status -= 10000;
                        handledByAccessParty = false;
                    }

                    // -2 queues the whole request for replay. Any other failure loads a "self"
                    // placeholder item without keeping a response, so `selectAdByIndex` would
                    // later report empty data.
                    if(status == -2 ) {
                        alliancePending = true;
                        awaitNetwork();
                    }else {
                        AdResponse.AdItem ad = new AdResponse.AdItem();
                        ad.setTitle("self");
                        adResponse = null;
                        currentAd = ad;
                        loadAdItem(ad);
                    }
                }
                break;
            }
            case 2:{
                if(status == 1){
                    LogUtil.log("联盟广告结果上报成功");
                } else {
                    String desc = bundle.getString("description");
                    LogUtil.log("联盟广告结果上报失败：" + desc + "(" + status + ")");

                    // Only -2 results are queued, with the report's `data` payload kept for
                    // `resumeQueuedRequests`.
                    if (status == -2) {
                        //非法操作的不重试
                        resultReportPending = true;
                        if (pendingReports == null) {
                            pendingReports = new ArrayList<String>(1);
                        }
                        String data = bundle.getString("data");
                        pendingReports.add(data);
                        awaitNetwork();
                    }
                }
                break;
            }
        }
    }

    /**
     * Any failure, including a missing JSON string, is printed and leaves the previous JSON and
     * headers in place.
     */
    private void parseResponseBundle(Bundle bundle) {
        if (bundle != null) {
            try {
                responseJson = new JSONObject(bundle.getString("json"));
                headers = (HashMap<String, String>) bundle.getSerializable("header");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The item title picks the child: "self" builds a `SelfAdController` on `spaceId`, "youdao"
     * builds a `YoudaoAdController` from the item URLs. Any other title leaves no child and fails
     * the waterfall. Exceptions while configuring or loading the child are only printed.
     */
    private void loadAdItem(AdResponse.AdItem ad) {
        if (ad == null) {
            onAdFailed(-1, "广告数据为空");
            return;
        }
        String title = ad.getTitle();
        if (TextUtils.equals(title, "self")) {
            activeController = new SelfAdController(getHostContext(),spaceId,sourceType);
        } else if (TextUtils.equals(title, "youdao")) {
            activeController = new YoudaoAdController(getHostContext(),
                    ad.getUrl(), ad.getImageUrl(),ad.getClickUrl(),sourceType).setSlotId(slotId);
        } else if (TextUtils.equals(title, "google")) {
            // no controller is created for this platform
        }
        if (activeController == null) {
            onAdFailed(-1, "找不到广告联盟数据");
            return;
        }
        try {
            activeController.setRefreshInterval(refreshInterval);
            activeController.setScaleType(getScaleType());
            activeController.setChannel(channel).setAutoRefresh(autoRefresh).setSize(width, height).setListener(this).loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fallback uses the space's own slot id rather than this controller's `spaceId`.
     */
    private void loadAdSpace(AdSpace adSpace) {
        if (adSpace != null) {
            LogUtil.log("开始默认广告请求");
            activeController = new SelfAdController(getHostContext(), adSpace.getSlotId(),sourceType).setAdSpace(adSpace);
            activeController.setScaleType(getScaleType());
            activeController.setChannel(channel);
            activeController.setSize(width, height);
            activeController.setAutoRefresh(autoRefresh);
            activeController.setListener(this);
            activeController.setRefreshInterval(this.refreshInterval);
            activeController.loadAd();
        } else {
            onAdFailed(-1, "广告数据为空");
        }
    }


    /**
     * A child loaded: report success and tell the listener with status 1.
     */
    @Override
    public void onAdLoaded() {
        reportEvent(reportSuccessType);
        dispatchCallback(1,null);
    }

    /**
     * Ends the waterfall: clears the child and index so the next `loadAd` issues a new request,
     * and passes the status through the offset rules.
     */
    @Override
    public void onAdFailed(int statusCode,String description) {
        activeController = null;
        currentIndex = 0;
        dispatchCallback(statusCode,description);
    }

    @Override
    public void onClose() {
        if(listener != null){
            listener.onClose();
        }
    }

    @Override
    public void onLoadStateChanged(int loadState) {
        if (listener != null) {
            listener.onLoadStateChanged(loadState);
        }
    }
}
