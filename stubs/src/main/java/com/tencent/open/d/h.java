// Replacement of the QQ open SDK's thread helper (no registry serves the SDK; the app calls it under
// this name), written from the app's calls: b() is the main thread's handler.
package com.tencent.open.d;

import android.os.Handler;
import android.os.Looper;

public class h {

    private static Handler mainHandler;

    public static synchronized Handler b() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
