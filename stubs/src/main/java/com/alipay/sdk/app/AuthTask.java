// Replacement of the Alipay SDK's authorisation call (no registry serves the SDK), written from the
// app's calls. Nothing is ever authorised: every request comes back cancelled (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {

    private final Activity activity;

    public AuthTask(Activity activity) {
        this.activity = activity;
    }

    /** Result keys as the SDK gives them: resultStatus, result and memo. */
    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.cancelled();
    }
}
