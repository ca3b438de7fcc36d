package com.cn21.cn21log;

/**
 * Result callback of an asynchronous log operation, e.g. whether a file upload succeeded.
 */
public interface CLogCallback<T> {
    void onCallBack(T result);
}
