package com.cyrovio.mailapp.view;

/**
 * Callbacks of scrolling message views.
 */
public final class ScrollCallbacks {
    private ScrollCallbacks() {
    }

    /** Told a progress value (e.g. how many attachments are listed) as it changes. */
    public interface IntProgressListener {
        void onProgress(int progress);
    }
}
