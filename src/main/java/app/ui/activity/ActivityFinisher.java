/*
 * Runnable that finishes the held Activity when run, so closing can be queued as a task.
 */
package app.ui.activity;

import android.app.Activity;

final class ActivityFinisher implements Runnable {

    final Activity activity;

    ActivityFinisher(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.finish();
    }
}
