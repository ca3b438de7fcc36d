// Replacement of the APM agent's UI event hook (no registry serves the agent), written from the
// app's calls: a click handler reports its view here first; the click is only logged.
package com.cloudapm.agent.android.instrumentation;

import android.util.Log;
import android.view.View;

public class UiEventCollector {

    /** Logs the clicked view's id (verbose level); handling the click stays with the caller. */
    public static void callOnClick(View view) {
        Log.v("UiEventCollector", "click on view " + (view == null ? "null" : Integer.toHexString(view.getId())));
    }
}
