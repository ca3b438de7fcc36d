/*
 * Callback contract an ad consumer implements to receive load-state changes, progress, errors,
 * results, display, clicks and closing.
 */
package com.cyrovio.ads.listener;

/**
 * 广告事件监听器
 */
public interface AdListener {
    /**
     * 广告加载状态改变回调
     */
    void onLoadStateChanged(int state);

    void onProgress(int percent);

    void onError(int code, String desc);

    void onResult(int type, String msg);

    void onShow();

    void onClick();

    /**
     * 广告关闭
     */
    void onClose();

}
