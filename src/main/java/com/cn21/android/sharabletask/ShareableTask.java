package com.cn21.android.sharabletask;

import android.content.Context;

/**
 * A sharable task that runs the given work once for all its listeners (nothing when the work is
 * null).
 */
public class ShareableTask extends SharableTask<Void, Void> {
    protected final Context context;
    private final Runnable work;

    public ShareableTask(Context context, Runnable work) {
        super(null);
        this.context = context;
        this.work = work;
    }

    @Override
    protected Void doInBackground() throws Exception {
        if (work != null) {
            work.run();
        }
        return null;
    }
}
