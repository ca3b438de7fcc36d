/*
 * Background task that downloads one cloud file into the fragment's download directory and then
 * opens it. It checks that the target path stays inside that directory, registers the download
 * with the transfer manager and resumes it. It then polls the state every 100 ms until the
 * transfer finishes or fails, the fragment is destroyed, or the task is cancelled. Results and
 * errors reach the UI through runIfFragmentActive with small Show* runnables, and a finished file
 * is opened with an ACTION_VIEW intent. DownloadTaskRunner registers this task with the
 * controller, whose cancelAll reaches cancel().
 */
package com.cyrovio.mailapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import app.task.CancelableRunnable;
import cloud.base.app.transfer.TransferInfo;
import com.cyrovio.mailapp.activity.K9Activity;
import com.fsck.k9.mail.internet.MimeUtility;

import java.io.IOException;

class DownloadRunnable implements CancelableRunnable {

    /**
     * cancel() sets this under the instance lock, and the polling loop reads it under the same
     * lock.
     */
    private boolean cancelled;

    final DownloadTaskRunner runner;

    DownloadRunnable(DownloadTaskRunner runner) {
        this.runner = runner;
        cancelled = false;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Both paths are canonicalized, which resolves "..", relative parts and symbolic links, so a
     * name such as "../x" that leaves dir is rejected. The separator is added before the prefix
     * test. For dir "/d/down", the target "/d/downloads/x" then fails instead of matching on
     * shared text.
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new java.io.File(dir).getCanonicalPath();
        String target = new java.io.File(path).getCanonicalPath();
        // An empty file name makes the target equal to the directory itself, which counts as
        // inside.
        if (target.equals(base)) return true;
        String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
        return target.startsWith(prefix);
    }

    @Override
    public void run() {
        long transferId;
        try {
            String fileName = runner.file.name;
            // A null name becomes empty, so the concatenation below does not produce the text
            // "null".
            if (TextUtils.isEmpty(fileName)) fileName = "";
            // The name is appended directly, so downloadDir must already end with a separator.
            // With "/d/down" and "x", the target "/d/downx" fails the check below.
            String targetPath = runner.fragment.downloadDir + fileName;
            if (!isInsideDir(String.valueOf(runner.fragment.downloadDir), targetPath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // The returned transfer id is checked below, where 0 or less counts as a failed start.
            transferId = runner.fragment.transferManager.addDownload(runner.file.id, runner.file.size, runner.file.md5, targetPath);
        } catch (IOException e) {
            // An IOException from the path check or from addDownload ends the task with a failure
            // toast, unless the fragment is already destroyed.
            if (runner.fragment.isDestroyed()) return;
            ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ShowDownloadFailedToast(this));
            return;
        }

        if (transferId > 0) {
        	// The id is stored on the list item so that the status lookup below and the cancel
        	// listener's removal act on the same transfer.
        	runner.item.transferId = transferId;
        	runner.item.transferState = 1;
        	runner.fragment.transferManager.resume(transferId);
            // Each pass stops if the fragment is destroyed, stops and unregisters if cancelled,
            // and waits 100 ms before reading the transfer state. An interrupted sleep only makes
            // the next read come early.
            while (true) {
                if (runner.fragment.isDestroyed()) return;
                synchronized (this) {
                    if (isCancelled()) {
                        runner.fragment.getController().remove(this);
                        return;
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }


                TransferInfo info = runner.fragment.transferManager.getTransferInfo(runner.item.transferId);
                // Missing info means the transfer record is gone, as after the cancel listener
                // removes it, so the message is cleared and the task ends.
                if (info == null) {
                    ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ClearMessage(this));
                    return;
                }
                int state = info.state;

                // state 4: transfer finished; states 1 and 2 keep polling
                if (state == 4) {
                    runner.fragment.getController().remove(this);

                    if (runner.localFile.exists()) {
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24) {
							uri = FileProvider.getUriForFile(runner.fragment.mActivity,
									"com.cyrovio.mail189.fileprovider", runner.localFile);
						} else {
							uri = Uri.fromFile(runner.localFile);
						}

                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String mime = MimeUtility.getMimeTypeByExtension(runner.file.name);
                        intent.setDataAndType(uri, mime);
                        if (!mime.equals("*/*")) {
                            try {
                                // Passing null clears any shown message before the viewer opens.
                                // An exception from startActivity, such as no matching activity,
                                // posts the open-failed message.
                                runner.fragment.showErrorToast(null);
                                runner.fragment.startActivity(intent);
                            } catch (Exception e) {
                                ((K9Activity) runner.fragment.mActivity).runIfFragmentActive(runner.fragment,
                                        new ShowOpenFailedMessage(this));
                            }
                        } else {
                            ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ShowNoViewerMessage(this));
                        }
                    } else {
                        ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ShowSaveFileMessage(this));
                    }
                    break;
                } else if (state != 1 && state != 2) {
                    ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ShowDownloadIncompleteMessage(this));

                    // Any state other than 1, 2 or 4 posts a failure message and drops the
                    // transfer record before the loop ends.
                    runner.fragment.transferManager.remove(runner.item.transferId);
                    break;
                }
            }
        } else {
            // A transfer id of 0 or less means the download never started, so a start-failed toast
            // follows unless the fragment is gone.
            if (runner.fragment.isDestroyed()) return;
            ((K9Activity)runner.fragment.mActivity).runIfFragmentActive(runner.fragment, new ShowDownloadStartFailedToast(this));
        }
    }


}
