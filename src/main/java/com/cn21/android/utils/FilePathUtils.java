package com.cn21.android.utils;

import android.content.Context;
import android.net.Uri;

/**
 * The local file of a uri.
 */
public final class FilePathUtils {
    private FilePathUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        return UriUtils.getPath(context, uri);
    }

    /** The file path a content provider keeps for the uri in its data column, or null. */
    public static String getDataColumn(Context context, Uri uri) {
        return AccountUtils.getPathFromUri(context, uri);
    }
}
