// Replacement of the mail engine's SizeFormatter, written from the app's calls.
package com.fsck.k9.helper;

import android.content.Context;
import android.text.format.Formatter;

public class SizeFormatter {
    public static String formatSize(Context context, long size) { return Formatter.formatFileSize(context, size); }
}
