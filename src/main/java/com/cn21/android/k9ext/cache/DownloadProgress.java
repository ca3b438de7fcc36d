/*
 * Counts downloaded bytes against a total and, on each addDownloaded, reports a 0 to 100
 * percentage to the listener if one is set.
 */
package com.cn21.android.k9ext.cache;

public class DownloadProgress {
	public interface ProgressListener
    {
        public void onProgress(int percent);
    }

    private long total;
    private long downloaded;
    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPercent() {
        if (total == 0) {
            return 0;
        }
        // Example: 50 bytes downloaded of 200 gives 5000 / 200 = 25.
        int pct = (int)(downloaded * 100 / total);

        return pct > 100 ? 100 : pct;
    }
    public long getTotal() {
        return total;
    }
    public void addDownloaded(long bytes) {
        downloaded += bytes;
        // The count is clamped to the total, so bytes added while the total is still 0 leave it at
        // 0.
        if (downloaded > total) {
            downloaded = total;
        }

        if (listener != null) {
            listener.onProgress(getPercent());
        }
    }
}
