// Replacement of the mail engine's NotificationBuilder, written from the app's calls: builds a notification.
package com.fsck.k9.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationBuilder {
    protected final Notification.Builder builder;
    protected NotificationBuilder(Context context) { builder = new Notification.Builder(context); }
    public static NotificationBuilder createInstance(Context context) { return new NotificationBuilder(context); }
    public void setSmallIcon(int icon) { builder.setSmallIcon(icon); }
    public void setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); }
    public void setWhen(long when) { builder.setWhen(when); }
    public void setTicker(String ticker) { builder.setTicker(ticker); }
    public void setContentTitle(String title) { builder.setContentTitle(title); }
    public void setContentText(String text) { builder.setContentText(text); }
    public void setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); }
    public void setDeleteIntent(PendingIntent intent) { builder.setDeleteIntent(intent); }
    public void setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); }
    public Notification getNotification() { return builder.getNotification(); }
}
