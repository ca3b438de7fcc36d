// Replacement of the legacy Alipay client pay helper (no registry serves it), written from the
// app's calls. Nothing is ever paid: the listener hears, on the main thread, the legacy result
// string of an order the user cancelled (resultStatus 6001).
package com.alipay.android.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AlixMobileSecurePayHelper {

    public interface AlixPayListener {
        void onPayFinish(String result);
    }

    static final String RESULT_CANCELLED = "resultStatus={6001};memo={};result={}";

    private final Activity activity;

    public AlixMobileSecurePayHelper(Activity activity) {
        this.activity = activity;
    }

    public void pay(String sign, String content, String signType, final AlixPayListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayFinish(RESULT_CANCELLED);
            }
        });
    }
}
