/*
 * Trims old report records from the database as a cancellable job. schedule() hands it to the
 * app's secondary executor, and ReportManager.runLoop also calls run() directly on its worker
 * thread. A cancel() before run starts makes run do nothing.
 */
package com.cyrovio.mailapp.report;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.report.dao.impl.ReportDbDaoImpl;
import com.fsck.k9.K9;

import common.base.core.util.CancellableRunnable;

public final class ReportCleanupTask implements CancellableRunnable {

    boolean cancelled;

    public void schedule() {
        Mail189App app = (Mail189App)K9.app;
        app.getSecondaryExecutor().execute(this);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }
        ReportDbDaoImpl reportDb = new ReportDbDaoImpl(K9.app);
        reportDb.trimOldMessages();
    }
}
