package com.cyrovio.mailapp.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;

/**
 * Counts the app's started activities. When the last one stops the app has gone to the
 * background, and with a gesture password set the lock is armed for the user's return.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0)
            startedActivities--;
        if (startedActivities == 0 && !activity.isChangingConfigurations()
                && !TextUtils.isEmpty(GesturePasswordStore.loadPassword(activity))) {
            Mail189App.gestureLocked = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only started/stopped decide whether the app is in the foreground.
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only started/stopped decide whether the app is in the foreground.
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only started/stopped decide whether the app is in the foreground.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Nothing of this class is kept across instances.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only started/stopped decide whether the app is in the foreground.
    }
}
