/*
 * Keeps one DownloadTask per attachment id in a map and runs downloads on a single worker thread,
 * so they proceed one after another in queue order. startDownload records and posts the task, then
 * queues download, which moves it through the statuses of DownloadTask, posting it at each change
 * and about every 64 KiB. Bytes go to a .part file that is renamed to the final name only when the
 * transfer completes; a subscriber that sets status 4 stops the loop before its next read.
 */
package com.cyrovio.mailapp.download;

import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads attachments by address, one at a time, into the attachment directory as
 * "id_name". Each change of a task is posted through SdkProvider (onEventMainThread(DownloadTask)).
 */
public final class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Guarded by this; a finished, cancelled or failed task stays here until the same id is
     * started again.
     */
    private final Map<Long, DownloadTask> tasks = new HashMap<Long, DownloadTask>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DownloadManager() {
    }

    public synchronized DownloadTask getTask(long id) {
        return tasks.get(id);
    }

    /**
     * Queues the download unless the same id is waiting or running.
     */
    public void startDownload(long id, String name, String url) {
        final DownloadTask task;
        synchronized (this) {
            DownloadTask old = tasks.get(id);
            // Statuses 1 and 2 block a duplicate; after 3, 4 or 5 a new task replaces the old one.
            if (old != null && (old.status == 1 || old.status == 2)) {
                return;
            }
            task = new DownloadTask(id, name, url);
            tasks.put(id, task);
        }
        // Posted outside the lock and before the download is queued, so subscribers see status 1
        // first.
        SdkProvider.get().post(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        });
    }

    private void download(DownloadTask task) {
        // A task cancelled while still waiting is skipped, with no final post.
        if (task.status != 1) {
            return;
        }
        task.status = 2;
        SdkProvider.get().post(task);
        // getName drops any directory part of the name, so id 42 and name docs/a.pdf give
        // 42_a.pdf.
        File dest = new File(AppStorage.getAttachmentDir(), task.id + "_" + new File(String.valueOf(task.name)).getName());
        File part = new File(dest.getPath() + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
            try {
                // Integer division accepts only 2xx codes; for example 404 / 100 is 4, which
                // throws.
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                // HttpURLConnection gives -1 here when the server sends no length.
                task.totalBytes = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    long lastPost = 0;
                    while (task.status == 2 && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        task.downloadedBytes += n;
                        // With 16 KiB reads the task is posted after every fourth full buffer, at
                        // 65536, 131072 bytes and so on.
                        if (task.downloadedBytes - lastPost >= 64 * 1024) {
                            lastPost = task.downloadedBytes;
                            SdkProvider.get().post(task);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            // A cancelled task skips the rename, so only a complete transfer produces the final
            // file.
            if (task.status == 2) {
                if (!part.renameTo(dest)) {
                    throw new IOException("Cannot move " + part + " to " + dest);
                }
                task.status = 3;
            }
        } catch (IOException e) {
            // A cancel keeps status 4 even when closing the streams raises an error.
            if (task.status == 2) {
                task.status = 5;
            }
        } finally {
            // Removes a partial or cancelled file; after a successful rename there is no .part
            // file left to delete.
            part.delete();
        }
        SdkProvider.get().post(task);
    }
}
