/*
 * Shows a toast of the given text and duration by handing it to AccountUtils.showToast.
 */
package com.cn21.android.utils;

import android.content.Context;

/**
 * Toasts.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void showToast(Context context, String message, int duration) {
        AccountUtils.showToast(context, message, duration);
    }
}
