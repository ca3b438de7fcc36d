package com.cn21.android.utils;

import android.content.Context;
import android.net.Uri;

/**
 * The local file of a uri, as {@link UriUtils} finds it.
 */
public final class UriPathUtils {
    private UriPathUtils() {
    }

    public static String getPath(Context context, Uri uri) {
        return UriUtils.getPath(context, uri);
    }
}
