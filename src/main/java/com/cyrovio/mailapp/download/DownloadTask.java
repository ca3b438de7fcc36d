package com.cyrovio.mailapp.download;

/**
 * One attachment download of DownloadManager; posted to the event subscribers at each change.
 * status: 1 waiting, 2 downloading, 3 done, 4 cancelled (a subscriber may set it to stop the
 * download), 5 failed.
 */
public class DownloadTask {
    public final long id;
    public final String name;
    public final String url;
    public volatile int status = 1;
    public volatile long downloadedBytes;
    public volatile long totalBytes;

    DownloadTask(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}
