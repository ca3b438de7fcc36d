package com.cn21.android.utils;

import android.widget.ImageView;

/**
 * Shows the icon of a file's type.
 */
public final class FileIconHelper {
    private FileIconHelper() {
    }

    public static void setFileIcon(ImageView view, String fileName) {
        CommonUtils.setFileIcon(view, fileName);
    }
}
