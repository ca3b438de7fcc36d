/*
 * A FrameLayout that acts as its own click listener and gives a short haptic pulse on each click,
 * throttled so that pulses are at least 125 ms of uptime apart.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class MonthlyView extends FrameLayout implements View.OnClickListener, ViewMarker {

    private long lastVibrateTime;
    private Vibrator vibrator;
    private boolean vibrateEnabled = true;

    public MonthlyView(Context context) {
        super(context);
        Calendar.getInstance();
        new HashSet<>();
        new ArrayList<>();
    }

    public void vibrate() {
        if (vibrator != null && vibrateEnabled) {
            final long now = SystemClock.uptimeMillis();
            // Uptime cannot jump with wall-clock changes; a pulse inside the window is skipped,
            // not queued.
            if (now - lastVibrateTime >= 125) {
                vibrator.vibrate(5);
                lastVibrateTime = now;
            }
        }
    }

    @Override
    public void onClick(View view) {
        vibrate();
    }

}
