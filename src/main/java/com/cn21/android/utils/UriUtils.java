package com.cn21.android.utils;

import android.content.Context;
import android.net.Uri;

/**
 * The local file of a picked item's uri.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /** The file path of a file or media content uri; null when it has none. */
    public static String getPath(Context context, Uri uri) {
        return AccountUtils.getPathFromUri(context, uri);
    }

    public static String getFilePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getFilePathFromUriFallback(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getLocalFilePath(Context context, Uri uri) {
        return getPath(context, uri);
    }

    public static String getRealPath(Context context, Uri uri) {
        return getPath(context, uri);
    }
}
