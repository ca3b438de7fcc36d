// Replacement of the mail engine's NotificationBuilderHelper, written from the app's calls: the alert parts of a notification.
package com.fsck.k9.helper;

import android.content.Context;
import android.net.Uri;

public class NotificationBuilderHelper extends NotificationBuilder {
    public NotificationBuilderHelper(Context context) { super(context); }
    public void setSound(Uri sound) { builder.setSound(sound); }
    public void setVibrate(long[] pattern) { builder.setVibrate(pattern); }
    public void setLights(int argb, int onMs, int offMs) { builder.setLights(argb, onMs, offMs); }
}
