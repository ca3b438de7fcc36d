package com.cn21.push.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.util.PushLogger;
import com.cn21.push.util.VersionUtil;

/**
 * The heartbeat job: each run sends cn21Push.KEEP_ALIVE to NewPushMsgService, which connects or
 * pings. From N on the job is one-shot, so each run schedules the next one.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NewPushMsgJobService extends JobService {
    private static final String TAG = "NewPushMsgJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(this, NewPushMsgService.class);
        intent.setAction("cn21Push.KEEP_ALIVE");
        try {
            if (VersionUtil.isOreoOrAbove()) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException e) {
            PushLogger.error(TAG, "start NewPushMsgService", e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewPushServiceManager.getInstance().scheduleJob(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
