// Replacement of the mail engine's time-format helper, written from the app's calls.
package com.fsck.k9.helper;

import android.content.Context;
import android.text.format.DateFormat;

public class TimeFormatHelper {
    private static java.text.DateFormat timeFormat;
    /** Reads the user's 12/24 hour setting again. */
    public static void refresh(Context context) { timeFormat = DateFormat.getTimeFormat(context); }
    public static java.text.DateFormat timeFormat() { return timeFormat; }
}
