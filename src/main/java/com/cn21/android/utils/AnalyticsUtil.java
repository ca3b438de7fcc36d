/*
 * Forwards event names to AppStatistic, so screens record analytics through one static call.
 */
package com.cn21.android.utils;

import android.content.Context;

import com.cyrovio.mailapp.log.AppStatistic;

/**
 * Event tracking.
 */
public final class AnalyticsUtil {
    private AnalyticsUtil() {
    }

    public static void trackEvent(Context context, String event) {
        AppStatistic.trackEvent(context, event);
    }
}
