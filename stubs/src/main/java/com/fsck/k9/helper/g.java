// Replacement of the mail engine's notification builder under a short name, written from the app's calls.
package com.fsck.k9.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class g {
    private final Notification.Builder builder;
    private g(Context context) { builder = new Notification.Builder(context); }
    public static g a(Context context) { return new g(context); }
    /** Small icon. */
    public void a(int icon) { builder.setSmallIcon(icon); }
    /** Large icon. */
    public void a(Bitmap icon) { builder.setLargeIcon(icon); }
    /** Time shown. */
    public void a(long when) { builder.setWhen(when); }
    /** Whether the notification goes away when tapped. */
    public void a(boolean autoCancel) { builder.setAutoCancel(autoCancel); }
    /** Text. */
    public void a(String text) { builder.setContentText(text); }
    /** Title. */
    public void b(String title) { builder.setContentTitle(title); }
    /** Ticker text. */
    public void c(String ticker) { builder.setTicker(ticker); }
    /** Intent run when tapped. */
    public void a(PendingIntent intent) { builder.setContentIntent(intent); }
    /** Intent run when dismissed. */
    public void b(PendingIntent intent) { builder.setDeleteIntent(intent); }
    public Notification a() { return builder.getNotification(); }
}
