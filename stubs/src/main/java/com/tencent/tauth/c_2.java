// Replacement of the QQ open SDK's share core (no registry serves the SDK; the app calls it under
// this name), written from the app's calls. a(...) hands a share to the QQ app: while QQ counts as
// not installed (see Tencent.setQqInstalled) the listener gets an error at once; otherwise QQ is
// started for a result, which comes back through Tencent.onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class c_2 {

    /** Request code of the share started in QQ. */
    public static final int REQUEST_QQ_SHARE = 10103;
    /** Error code given to the listener when QQ is not installed. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    static boolean qqInstalled;

    protected final String appId;
    protected final Context context;

    protected c_2(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    /** Shares the given parameters (req_type, title, summary, targetUrl or imageLocalUrl ...) to QQ. */
    public void a(Activity activity, Bundle params, IUiListener listener) {
        if (!qqInstalled) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq");
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }
}
