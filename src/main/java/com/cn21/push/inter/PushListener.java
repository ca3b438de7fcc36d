package com.cn21.push.inter;

/**
 * Receives the pass-through push data (dispatch 0) of the app's publisher.
 */
public interface PushListener {
    void onPushResponse(String data, int msgType);
}
