/*
 * Permission callback that starts downloading one cloud file for CloudFileFragment once the
 * permission check passes. onPass shows a loading dialog whose cancel listener stops the download.
 * It then builds a DownloadRunnable, adds it to the fragment's controller so cancelAll can reach
 * it, and runs it on the app's default executor. Its fields carry the fragment, list item, cloud
 * file and local target to that task.
 */
package com.cyrovio.mailapp.fragment;

import app.task.CancelableRunnable;
import com.cn21.sdk.ecloud.netapi.bean.File;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.PermissionResultHandler;

import java.util.concurrent.Executor;

class DownloadTaskRunner extends PermissionResultHandler {
    final CloudFileFragment fragment;

    final CloudFileFragment.ListItem item;

    final File file;

    final java.io.File localFile;

    DownloadTaskRunner(CloudFileFragment fragment, CloudFileFragment.ListItem item, File file,
            java.io.File localFile) {
		this.fragment = fragment;
		this.item = item;
		this.file = file;
		this.localFile = localFile;
	}

    @Override public void onPass() {
        fragment.progressDialog = DialogUtils.showLoadingDialog(
        		fragment.mActivity, fragment.mActivity.getResources().getString(StringRes.downloading_file));
        fragment.progressDialog.setOnCancelListener(new DownloadCancelListener(this));
        
		Executor executor = ((Mail189App) fragment.mActivity.getApplicationContext()).getDefaultExecutor();
        CancelableRunnable task = new DownloadRunnable(this);
		fragment.getController().add(task);
		executor.execute(task);
    }
}
