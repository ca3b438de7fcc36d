package com.cyrovio.mailapp.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores repeated fast taps: a click less than MIN_INTERVAL_MS after the
 * last accepted one goes to onFastClick instead of onSafeClick.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClickTime = -MIN_INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            onFastClick();
            return;
        }
        lastClickTime = now;
        onSafeClick();
    }

    protected abstract void onSafeClick();

    protected abstract void onFastClick();
}
