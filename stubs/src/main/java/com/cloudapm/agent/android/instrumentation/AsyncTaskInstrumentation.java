// Replacement of the APM agent's AsyncTask wrapper (no registry serves the agent), written from
// the app's calls: execute calls the wrapped AsyncTask.execute and returns its result.
package com.cloudapm.agent.android.instrumentation;

import android.os.AsyncTask;

public class AsyncTaskInstrumentation {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
