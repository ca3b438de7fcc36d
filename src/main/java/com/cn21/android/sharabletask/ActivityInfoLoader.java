package com.cn21.android.sharabletask;

import com.cyrovio.mailapp.mailapi.data.ActivityInfo;

import java.util.ArrayList;

/**
 * Reads the activities (advertising entries) that {@link AdActivityTask} stored.
 */
public final class ActivityInfoLoader {
    private ActivityInfoLoader() {
    }

    /** The stored activities of a place, without deleted ones; never null. */
    public static ArrayList<ActivityInfo.ActivityData> getActivityList(String key, String placeName, boolean is189,
            String email) {
        return AdActivityTask.loadBillActivities(key, placeName, is189, email);
    }
}
