package com.cyrovio.mailapp.onepixlive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's process alive while the user is signed in (start) and lets it go once the app
 * is suspended (stop). The service asks to be restarted if the system kills it while started.
 */
public class LiveService extends Service {
    private static Context appContext;

    /** Remembers the application context for later start/stop calls. */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void start(Context context) {
        Context c = appContext != null ? appContext : context.getApplicationContext();
        try {
            c.startService(new Intent(c, LiveService.class));
        } catch (IllegalStateException e) {
            // Background start not allowed (Android 8+): the app is not in the foreground now.
        }
    }

    public static void stop(Context context) {
        Context c = appContext != null ? appContext : context.getApplicationContext();
        c.stopService(new Intent(c, LiveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
