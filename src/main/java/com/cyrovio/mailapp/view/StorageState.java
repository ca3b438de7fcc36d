package com.cyrovio.mailapp.view;

import android.os.Environment;

/**
 * Whether the external storage can be written to.
 */
public final class StorageState {
    private StorageState() {
    }

    public static boolean isExternalReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
