/*
 * Starts one of the app's activities by its class name.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityUtils {

    /** Starts the activity of this class name in the app. */
    public static void startActivity(Context context, String className) {
        Intent intent = new Intent();
        intent.setClassName(context, className);
        // A context that is not an Activity has no task to start in, so the intent needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
