/*
 * Finds the current pid in the list of running app processes and compares that entry's name with
 * the package name.
 */
package com.cn21.push.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class ProcessChecker {

    /**
     * True in the process named after the package (the one without a ":suffix").
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the activity service is missing or there is no process list, the answer is false.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.pid == pid) {
                // The first entry with this pid decides the result; if the pid is not listed, the
                // answer is false.
                return context.getPackageName().equals(p.processName);
            }
        }
        return false;
    }
}
