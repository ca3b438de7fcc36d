/*
 * Delivers a task's result list, flagged as from network or not, or its exception.
 */
package com.cyrovio.mailapp.business;

import java.util.List;

public interface ResultCallback<T> {
    void onSuccess(List<T> datas,boolean isFromNet);
    void onError(Exception e);
}
