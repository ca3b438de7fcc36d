// Replacement of the QQ open SDK's entry class (no registry serves the SDK), written from the
// app's calls. QQ counts as not installed until a test calls setQqInstalled(true).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent extends c_2 {

    private Tencent(String appId, Context context) {
        super(appId, context);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** Test hook: whether the QQ app counts as installed. */
    public static void setQqInstalled(boolean installed) {
        qqInstalled = installed;
    }

    /**
     * Passes the result of a share started in QQ to the listener: OK completes (with the result's
     * extras), cancelled cancels, anything else is an error. Other request codes return false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "share failed", null));
        }
        return true;
    }
}
