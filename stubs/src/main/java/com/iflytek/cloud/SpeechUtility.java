// Replacement of the speech SDK's entry class (no registry serves the SDK), written from the
// app's calls: createUtility sets the SDK up once per process with the app's parameters.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    /** Later calls return the first instance. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null)
            utility = new SpeechUtility(context, params);
        return utility;
    }
}
