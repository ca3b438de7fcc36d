/*
 * Runs one ad slot from request to display. loadAd submits a display request through the base
 * class, and each reply comes back as a Message to handleMessage, which sends kinds 11 to 14 to
 * the data, event-report, material and third-party-report handlers. A successful data reply starts
 * a material download, and that download's success fills the image view and notifies the listener.
 * A failure with status -2 sets a pending flag and calls scheduleRetry, and resumeQueuedRequests
 * replays each flagged task. adResponse is shared state that every report, click and download
 * reads.
 */
package com.cyrovio.ads.manage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.model.AdContent;
import com.cyrovio.ads.model.Area;
import com.cyrovio.ads.model.Dimension;
import com.cyrovio.ads.model.response.FeedAd;
import com.cyrovio.ads.request.AdTrackRequest;
import com.cyrovio.ads.request.MaterialRequest;
import com.cyrovio.ads.request.ShowAdRequest;
import com.cyrovio.ads.request.ThirdPartyTrackRequest;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.view.AdContentView;
import com.cyrovio.ads.view.AdDialog;
import com.cyrovio.ads.view.AdImageView;
import com.cyrovio.ads.view.AdPagerView;
import com.cyrovio.ads.view.AdVideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * 广告展示控制器
 *
 */
public class AdController extends BaseAdController implements BaseAdController.AdEventListener {

    /**
     * 展示广告图片类型
     */
    private final int viewTypeImage = 1;

    /**
     * 展示广告视频类型
     */
    private final int viewTypeVideo = 2;

    /**
     * 展示多图滚动广告类型
     */
    private final int viewTypePager = 3;

    /**
     * 最大重试次数
     */
    private final int maxRetries = 5;

    /**
     * Built lazily on the first loadAd and reused after that, so size, device type and encoded
     * parameter values are read only once; later changes to them are not sent.
     */
    private ShowAdRequest adRequest = null;
    private AdTrackRequest eventRequest = null;
    private boolean initialized = false;

    /**
     * 广告图片
     */
    private AdImageView imageView = null;

    /**
     * 广告视频
     */
    private AdVideoView videoView = null;

    /**
     * 多图广告展示
     */
    private AdPagerView pagerView = null;

    /**
     * 广告数据响应参数
     */
    private FeedAd adResponse = null;

    /**
     * 当前展示的控件类型
     */
    private int viewType = viewTypeImage;

    /**
     * 正在加载中...
     */
    private boolean loading = false;

    /**
     * 待处理广告数据请求
     */
    private boolean retryRequest = false;

    /**
     * 待处理广告事件上报
     */
    private boolean pendingAdReport = false;

    /**
     * 待上报的广告事件，默认事件是展示
     */
    private int eventType = 101;

    /**
     * 待处理第三方广告监控访问
     */
    private boolean pendingThirdPartyReport = false;

    /**
     * 待处理广告素材加载
     */
    private boolean pendingMaterialLoad = false;

    /**
     * 重试次数
     */
    private int retryCount = 0;

    /**
     * 状态码是否加过固定值
     */
    private boolean statusOffsetApplied = false;

    /**
     * 构造广告控制器
     *
     * @param context  上下文环境
     * @param position 广告位
     */
    public AdController(Context context, String position, int adSpaceId) {
        // The context field is read by callPhone and sendSmsFromUrl for permission checks, while
        // user-facing actions go through getHostContext.
        super(context, position, adSpaceId);
        this.context = context;
    }

    /**
     * Every call, including the replay from resumeQueuedRequests, submits the same request object;
     * its reply arrives as message kind 11 and is handled by handleAdData.
     */
    @Override
    public void loadAd() {
        if (adRequest == null) {
            LogUtil.log("翼达广告控制器为空，初始化控制器之后再请求广告数据");
            Context context = getContext();
            adRequest = new ShowAdRequest(context, slotId);
            adRequest.setPosition(spaceId, 6);
            adRequest.setAdSize(width, height);
            adRequest.setEncodedParam(encodedParam);
            adRequest.setDeviceType(deviceType);
            submitRequest(adRequest);
        } else {
            LogUtil.log("翼达广告控制器不为空，直接请求广告数据");
            submitRequest(adRequest);
        }
    }

    /**
     * Only forwards to the listener; the 101 report is sent from attachBannerView and
     * attachOverlayView, not here.
     */
    @Override
    public void onShow() {
        LogUtil.log("翼达广告展示，上报事件");
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * Reports event 6 to both tracking endpoints; when no response is loaded both reports are
     * skipped and only the listener is told.
     */
    @Override
    public void onClose() {
        LogUtil.log("翼达广告关闭");
        reportAdEvent(adResponse, 6);
        reportThirdPartyEvent(adResponse, 6);
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Acts only when clicks are enabled, a response is loaded and its content has a non-empty url;
     * event 1 is reported to both endpoints before any action runs.
     */
    @Override
    public void onClick() {
        if (!clickable) {
            LogUtil.log("翼达广告不处理点击");
            return;
        }
        if (adResponse == null) {
            return;
        }
        AdContent content = adResponse.content;
        if (content != null && !TextUtils.isEmpty(content.url)) {
            LogUtil.log("翼达广告点击");
            reportAdEvent(adResponse, 1);
            reportThirdPartyEvent(adResponse, 1);
            try {
                int linkType = content.type;
                // The stored url is percent-decoded as UTF-8, so for example "tel%3A123" becomes
                // "tel:123" before the handlers below split it.
                String url = URLDecoder.decode(content.url, "UTF-8");
                // When the host app handles events, it gets the raw link type and the decoded url
                // through onResult, and listener.onClick is not called.
                if (AdManager.getInstance().isAdEventHandleByAccessParty()) {
                    if (listener != null) {
                        listener.onResult(linkType, url);
                    }
                    return;
                }
                // Types 1 to 5 open a web page, ask to download, dial, mail or text; any other
                // type does nothing here but still reaches listener.onClick.
                switch (linkType) {
                    case 1:
                        DeviceUtil.openWebUrl(getHostContext(), url);
                        break;
                    case 2:
                        showDownloadPrompt();
                        break;
                    case 3:
                        callPhone(url);
                        break;
                    case 4:
                        sendEmail(url);
                        break;
                    case 5:
                        sendSmsFromUrl(url);
                        break;
                    default:
                        break;
                }
                if (listener != null) {
                    listener.onClick();
                }
            } catch (UnsupportedEncodingException e) {
                LogUtil.log("yida ad click exception:" + e.getMessage());
            }
        }
    }

    /**
     * showDownloadPrompt passes this controller to the confirm dialog, and this method opens the
     * decoded ad url the same way as link type 1; with no url it only logs.
     */
    @Override
    public void startDownload() {
        LogUtil.log("翼达广告确认开始下载");
        if (adResponse != null) {
            AdContent content = adResponse.content;
            if (content != null && !TextUtils.isEmpty(content.url)) {
                try {
                    DeviceUtil.openWebUrl(getHostContext(), URLDecoder.decode(adResponse.content.url, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        LogUtil.log("翼达广告下载链接为空，不执行下载操作");
    }

    /**
     * Needs both a listener and a loaded response; passes the response area to notifyStrategy,
     * then hands the server ret and msg to the listener.
     */
    @Override
    public void onAdLoaded() {
        LogUtil.log("翼达广告加载成功");
        try {
            if (listener != null && adResponse != null) {
                int status = adResponse.ret;
                notifyStrategy(adResponse.area);
                LogUtil.log("YidaAdcontroller onReceivedCallback status " + status + ", resultCode " + adResponse.ret);
                listener.onError(status, adResponse.msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdFailed(int status, String description) {
        LogUtil.log("翼达广告加载失败:" + description);
        if (listener != null) {
            // Codes below 9000 are shifted by 10000 before reaching the listener, so -1 becomes
            // 9999 and 0 becomes 10000; codes of 9000 or more pass unchanged.
            if (!statusOffsetApplied && status < 9000) {
                status = status + 10000;
            }
            LogUtil.log("翼达广告控制器 onAdMaterialFail status " + status);
            listener.onError(status, description);
        }
    }

    @Override
    public void clearLoading() {
        loading = false;
    }

    /**
     * Needs a response whose content carries video metadata, since the view size comes from
     * video.width and video.height; event 101 is reported before the view is attached.
     */
    @Override
    public void attachBannerView(AdContentView contentView) {
        if (adResponse != null && adResponse.content != null && adResponse.content.video != null) {
            if (contentView == null) {
                LogUtil.log("翼达广告控制器--显示的contentView为空，展示不成功");
                return;
            }
            LogUtil.log("翼达广告控制器展示创意");
            reportAdEvent(adResponse, 101);
            reportThirdPartyEvent(adResponse, 101);
            contentView.setOnAdMaterialListener(this);

            int width = adResponse.content.video.width;
            int height = adResponse.content.video.height;
            // loadMaterialUrl always sets the image type, and only the image and pager views get
            // prepareAdView before being attached.
            if (viewType == viewTypeImage) {
                prepareAdView(imageView);
                contentView.setAdView(imageView, width, height);
            } else if (viewType == viewTypeVideo) {
                contentView.setAdView(videoView, width, height);
            } else if (viewType == viewTypePager) {
                prepareAdView(pagerView);
                contentView.setAdView(pagerView, width, height);
            }
        } else {
            LogUtil.log("当前创意为空或者素材没有加载成功，展示不成功");
        }
    }

    @Override
    public void attachOverlayView(AdDialog contentDialog) {
        // Any exception in the steps below is logged and swallowed, so a failure after the 101
        // reports leaves those reports already sent and the dialog not shown.
        try {
            if (adResponse == null || adResponse.content == null || adResponse.content.video == null) {
                LogUtil.log("当前创意为空或者素材没有加载成功，展示不成功");
                return;
            }
            if (contentDialog == null) {
                LogUtil.log("翼达广告控制器--显示的contentDialog为空，展示不成功");
                return;
            }
            LogUtil.log("翼达广告平台控制器展示创意");
            reportAdEvent(adResponse, 101);
            reportThirdPartyEvent(adResponse, 101);
            contentDialog.setOnAdMaterialListener(this);

            int width = adResponse.content.video.width;
            int height = adResponse.content.video.height;
            if (viewType == viewTypeImage) {
                prepareAdView(imageView);
                contentDialog.setAdView(imageView, width, height);
            } else if (viewType == viewTypeVideo) {
                contentDialog.setAdView(videoView, width, height);
            } else if (viewType == viewTypePager) {
                prepareAdView(pagerView);
                contentDialog.setAdView(pagerView, width, height);
            }
            contentDialog.show();
        } catch (Exception e) {
            LogUtil.log("翼达广告平台控制器 show ad exception:" + e.getMessage());
        }
    }

    @Override
    public void onMaterialLoadSuccess() {
        // do nothing
    }

    @Override
    public void onDimensionsChanged(boolean isMinimize, int width, int height) {
        // do nothing
    }

    @Override
    public void release() {
        LogUtil.log("翼达广告平台控制器finish");
        super.release();
    }

    /**
     * 按消息类型分发请求结果
     *
     * @param msg 参数数据
     */
    @Override
    protected void handleMessage(Message msg) {
        // A message without a Bundle is treated as a load failure with code -1, which the listener
        // then sees as 9999.
        Bundle data = msg.getData();
        if (data == null) {
            onAdFailed(-1, "广告数据为空");
            return;
        }
        LogUtil.log("翼达广告平台控制器 handle status " + data.getInt("status"));
        // Reply kinds: 11 ad data, 12 own event report, 13 material download, 14 third-party
        // report.
        switch (msg.what) {
            case 11:
                // The response is stored before its status is checked; handleAdData sets it back
                // to null on any failure.
                adResponse = (FeedAd) data.getSerializable("data");
                handleAdData(data);
                break;
            case 12:
                onEventReported(data);
                break;
            case 13:
                onMaterialLoaded(data);
                break;
            case 14:
                onThirdPartyEventReported(data);
                break;
            default:
                break;
        }
    }

    /**
     * 广告数据响应处理
     *
     * @param data 响应参数
     */
    protected void handleAdData(Bundle data) {
        if (data == null) {
            onAdFailed(-1, "加载广告图片失败");
            return;
        }
        // A missing status reads as -1 and so is handled as a plain failure.
        final int status = data.getInt("status", -1);
        LogUtil.log("翼达广告控制器 handle status " + status);
        int adStatus = status;
        // Status above 9000 is taken as carrying a 10000 offset, so 10001 counts as success 1 and
        // 9998 as retry status -2.
        if (status > 9000) {
            adStatus = status - 10000;
            statusOffsetApplied = false;
        }
        if (adStatus == 1 && adResponse != null) {
            // A successful data reply resets the shared retry counter, giving all pending tasks
            // five new retries.
            retryCount = 0;
            prepareMaterial(adResponse.content);
        } else {
            String failMessage = data.getString("description");
            LogUtil.log("翼达广告控制器请求广告数据失败：" + failMessage + "(" + adStatus + ")");
            adResponse = null;
            // Only -2 is queued for replay; any other code goes to onAdFailed, where a code such
            // as 0 is shifted to 10000.
            if (adStatus == -2) {
                retryRequest = true;
                scheduleRetry();
            } else {
                onAdFailed(adStatus, failMessage);
            }
        }
    }

    /**
     * 新广告素材处理
     *
     * @param content 广告创意
     */
    private void prepareMaterial(AdContent content) {
        // The material url is taken from content.video; if it is missing, the listener gets code
        // -1, shown as 9999.
        if (content != null && content.video != null && !TextUtils.isEmpty(content.video.url)) {
            LogUtil.log("翼达广告控制器准备素材加载事项");
            this.loadMaterialUrl(content.video.url);
        } else {
            LogUtil.log("翼达广告控制器素材信息为空，不执行素材加载事项");
            onAdFailed(-1, "广告数据为空");
        }
    }

    /**
     * 广告事件上报响应
     *
     * @param response 参数数据
     */
    protected void onEventReported(Bundle response) {
        if (response == null) {
            return;
        }
        // Success and -2 both record the returned event type, but only -2 sets the replay flag.
        final int status = response.getInt("status", -1);
        if (status == 1) {
            // eventType is shared with onThirdPartyEventReported, so whichever reply arrives last
            // sets the type both replays send.
            eventType = response.getInt("event_type");
            LogUtil.log("翼达广告控制器上报事件成功");
        } else {
            LogUtil.log("翼达广告控制器上报事件失败：" + response.getString("description") + "(" + status + ")");
            if (status == -2) {
                pendingAdReport = true;
                eventType = response.getInt("event_type");
                scheduleRetry();
            }
        }
    }

    /**
     * 第三方监控平台事件上报响应
     *
     * @param response 参数数据
     */
    protected void onThirdPartyEventReported(Bundle response) {
        if (response == null) {
            return;
        }
        final int status = response.getInt("status", -1);
        if (status == 1) {
            eventType = response.getInt("event_type");
            LogUtil.log("翼达广告控制器上报第三方事件成功");
        } else {
            LogUtil.log("翼达广告控制器上报第三方事件失败：" + response.getString("description") + "(" + status + ")");
            if (status == -2) {
                pendingThirdPartyReport = true;
                eventType = response.getInt("event_type");
                scheduleRetry();
            }
        }
    }

    /**
     * 广告素材加载响应
     *
     * @param response 参数数据
     */
    protected void onMaterialLoaded(Bundle response) {
        if (response == null) {
            onAdFailed(-1, "加载广告图片失败");
            return;
        }
        // Status 1 hands the "bitmap" string to the image view and then calls onAdLoaded; -2
        // queues a retry; any other status is only logged and the listener is not told.
        final int status = response.getInt("status", -1);
        if (status == 1) {
            LogUtil.log("翼达广告素材加载成功");
            if (imageView != null) {
                imageView.setImage(response.getString("bitmap"), null, null);
            }
            onAdLoaded();
        } else if (status == -2) {
            pendingMaterialLoad = true;
            scheduleRetry();
        } else {
            LogUtil.log("翼达广告素材下载失败");
        }
    }

    /**
     * 重试加载
     */
    private void scheduleRetry() {
        // One counter covers every task kind: calls made while it is 0 to 4 raise it and wait for
        // the network, and the sixth drops the task until a data success resets the counter.
        if (retryCount >= maxRetries) {
            return;
        }
        retryCount++;
        awaitNetwork();
    }

    /**
     * Each flag is cleared before its task runs, so a new -2 from that task can set it again;
     * reports and material loads use whatever adResponse holds when this runs.
     */
    @Override
    protected void resumeQueuedRequests() {
        if (retryRequest) {
            LogUtil.log("网络正常，执行翼达广告控制器的请求任务");
            retryRequest = false;
            loadAd();
        }
        if (pendingAdReport) {
            LogUtil.log("网络正常，执行自平台广告事件上报任务");
            pendingAdReport = false;
            reportAdEvent(adResponse, eventType);
        }
        if (pendingThirdPartyReport) {
            LogUtil.log("网络正常，执行翼达广告控制器的第三方监控访问任务");
            pendingThirdPartyReport = false;
            reportThirdPartyEvent(adResponse, eventType);
        }
        if (pendingMaterialLoad) {
            LogUtil.log("网络正常，执行翼达广告控制器的素材加载任务");
            pendingMaterialLoad = false;
            if (adResponse != null) {
                prepareMaterial(adResponse.content);
            }
        }
    }

    /**
     * 加载广告素材
     *
     * @param url 素材网络地址
     */
    private void loadMaterialUrl(String url) {
        LogUtil.log("翼达广告加载广告地址");
        // Each material load switches display back to the image view; the view is created once,
        // then reused with its listener and clickable setting.
        viewType = viewTypeImage;
        if (imageView == null) {
            imageView = new AdImageView(getHostContext(), sourceType);
            imageView.setOnAdMaterialListener(this);
            imageView.setClickable(clickable);
        }
        // The download result returns as message kind 13 and is handled by onMaterialLoaded.
        MaterialRequest materialRequest = new MaterialRequest(getContext(), slotId);
        materialRequest.configure(sourceType, url);
        submitRequest(materialRequest);
    }

    /**
     * 上报广告事件
     *
     * @param content 广告响应参数
     * @param event   事件类型
     */
    private void reportAdEvent(FeedAd content, int event) {
        // Without a response nothing is sent, so a pending replay is lost if adResponse was
        // cleared in the meantime.
        if (content == null) {
            LogUtil.log("广告展示接口的响应参数为空，翼达广告控制器不执行请求上报事件");
            return;
        }
        LogUtil.log("翼达广告控制器请求上报事件，上报事件类型event = " + event);
        // Optional ids are copied from the response only when non-empty: title as bid id,
        // content.title as creative id, thumbnail.url as position id, area.label as strategy id.
        // The reply returns as message kind 12.
        AdTrackRequest request = new AdTrackRequest(getContext(), slotId, event);
        if (!TextUtils.isEmpty(content.title)) {
            request.setBidId(content.title);
        }
        if (content.content != null && !TextUtils.isEmpty(content.content.title)) {
            request.setCreativeId(content.content.title);
        }
        if (content.thumbnail != null && !TextUtils.isEmpty(content.thumbnail.url)) {
            request.setPositionId(content.thumbnail.url);
        }
        if (content.area != null && !TextUtils.isEmpty(content.area.label)) {
            request.setStrategyId(content.area.label);
        }
        request.setDeviceType(deviceType);
        submitRequest(request);
    }

    /**
     * 上报第三方监控数据
     *
     * @param replyResult 请求响应参数
     * @param event       事件类型
     */
    private void reportThirdPartyEvent(FeedAd replyResult, int event) {
        if (replyResult == null) {
            LogUtil.log("广告展示接口的响应参数为空，翼达广告控制器不执行请求上报第三方事件");
            return;
        }
        LogUtil.log("翼达广告控制器请求上报第三方事件，上报第三方事件类型event = " + event);
        // The response dimensions list, when present, becomes the request's track configuration;
        // the reply returns as message kind 14.
        ThirdPartyTrackRequest request = new ThirdPartyTrackRequest(getContext(), slotId, event);
        List<Dimension> dimensions = replyResult.dimensions;
        if (dimensions != null) {
            request.setTrackConfigs(dimensions);
        }
        request.setDeviceType(deviceType);
        submitRequest(request);
    }

    /**
     * 发送短信
     *
     * @param url 处理URL
     */
    private void sendSmsFromUrl(String url) {
        try {
            // From Android M on, a missing SEND_SMS permission makes this return silently with no
            // log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Expects "scheme:number?key=text", so "sms:123?body=hi" gives number "123" and text
            // "hi". A url without '?' throws on splitArray[1], and the catch below logs it.
            String[] splitArray = url.split("\\?");
            String phoneNum = splitArray[0].substring(splitArray[0].indexOf(":") + 1);
            String content = splitArray[1].substring(splitArray[1].indexOf("=") + 1);
            DeviceUtil.sendSms(getHostContext(), phoneNum, content);
        } catch (Exception e) {
            LogUtil.log("发短信格式错误:" + e.getMessage());
        }
    }

    /**
     * 下载提示
     */
    private void showDownloadPrompt() {
        // Passes this controller to the dialog, so confirming leads to startDownload.
        showConfirmDialog("提示", "是否下载此应用?", this);
    }

    /**
     * 打电话
     *
     * @param url 打电话的URL
     */
    private void callPhone(String url) {
        try {
            // From Android M on, a missing CALL_PHONE permission makes this return silently with
            // no log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Everything after the first colon is the number, so "tel:123" gives "123"; with no
            // colon indexOf returns -1 and the whole string is used.
            int index = url.indexOf(":");
            String phoneNum = url.substring(index + 1);
            DeviceUtil.callPhone(getHostContext(), phoneNum);
        } catch (Exception e) {
            LogUtil.log("打电话格式错误：" + e.getMessage());
        }
    }

    /**
     * 发邮件
     *
     * @param url 发邮件的URL
     */
    private void sendEmail(String url) {
        try {
            String[] splitArray = url.split("\\?");
            String email = splitArray[0].substring(splitArray[0].indexOf(":") + 1);
            String body = splitArray[1].substring(splitArray[1].indexOf("=") + 1);
            String subject = splitArray[2].substring(splitArray[2].indexOf("=") + 1);
            DeviceUtil.sendEmail(getHostContext(), new String[] {email}, subject, body, null);
        } catch (Exception e) {
            LogUtil.log("发邮件格式错误:" + e.getMessage());
        }
    }

    /**
     * 广告策略通知
     *
     * @param strategy 策略参数
     */
    private void notifyStrategy(Area strategy) {
        // With no area the listener gets neither call.
        if (strategy == null) {
            LogUtil.log("当前广告策略为空，不支持操作");
            return;
        }
        if (listener != null) {
            // The area's width and height are passed as they stand to onLoadStateChanged and
            // onProgress.
            listener.onLoadStateChanged(strategy.width);
            listener.onProgress(strategy.height);
        }
    }

}
