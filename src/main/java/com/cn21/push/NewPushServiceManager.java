/*
 * Process-wide singleton that starts the push client and runs its account and receipt requests.
 * initPushService must come first: it stops outside the main process or on bad arguments, sets
 * debug flags, clears the vendor flags, and copies the application context and credentials into
 * PushConstants. Only if the device is already registered does it keep the listener and possibly
 * schedule the message job. bindAccount, register and unBindAccount read those PushConstants
 * credentials and queue their tasks on a one-thread executor, so they run one after another;
 * reportAgent uses a separate two-thread pool. setDataResponse hands incoming data to the kept
 * listener.
 */
package com.cn21.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cn21.push.task.BindAccountTask;
import com.cn21.push.task.RegisterTask;
import com.cn21.push.task.ReportAgentTask;
import com.cn21.push.task.UnbindAccountTask;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.PermissionChecker;
import com.cn21.push.util.ProcessChecker;
import com.cn21.push.util.PushConstants;
import com.cn21.push.inter.PushListener;
import com.cn21.push.inter.ResponseListener;
import com.cn21.push.model.BindAccountInfo;
import com.cn21.push.model.BindResponse;
import com.cn21.push.netapi.JsonParser;
import com.cn21.push.service.NewPushMsgJobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NewPushServiceManager {
    private static final String TAG = NewPushServiceManager.class.getSimpleName() + "8";
    private static NewPushServiceManager instance;
    /**
     * Static, so the listener outlives any single call; it is set only by bindPushService after
     * the registration check passes, and read by setDataResponse.
     */
    private static PushListener mDefaultListener;
    private Context mContext;
    public static final int PUSH_NORMAL_MESSAGE=1;
    public static final int PUSH_HUAWEI_MESSAGE=2;
    public static final int PUSH_XIAOMI_MESSAGE=3;

    /**
     * One thread, so bind, register and unbind tasks queued here run strictly one at a time in
     * submission order.
     */
    public static ExecutorService LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * Receipt tasks go to this separate two-thread pool, so they do not wait behind the queued
     * account tasks.
     */
    public static ExecutorService EXTRA_TASK_EXECUTOR = Executors.newFixedThreadPool(2);

    private void bindPushService(PushListener pushListener) {
        // 是否已注册
        if (!DeviceInfo.isRegistered(mContext)) {
            LogUtil2.log(TAG, "bindPushService() ------> 无法绑定，未注册成功或缓存有误。");
            return;
        }
        // Kept only after the check, so an unregistered device gets no listener and
        // setDataResponse stays silent.
        mDefaultListener = pushListener;
        startMainService("cn21Push.START");
    }

    /**
     * Lazy singleton; synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized NewPushServiceManager getInstance() {
        if (instance == null) {
            instance = new NewPushServiceManager();
        }
        return instance;
    }

    /**
     * <p>
     * 绑定帐号
     * </p>
     *
     * @param context
     * @param imsi
     * @param callback 绑定结果回调
     */
    public void bindAccount(final Context context, final String imsi, final ResponseListener callback) {
        // Credentials come from the static PushConstants fields, so initPushService must have run
        // first to fill them.
        new BindAccountTask(context, PushConstants.appId, PushConstants.appSecret, imsi, new BindAccountTask.BindAccountCallback() {
            @Override
            public void onResult(BindAccountInfo bindAccountInfo) {
                // 处理绑定结果
                String authId = "";
                String errorMessage = "";
                // A null result or empty openId counts as failure: the callback gets code 0,
                // message "bind error" and an empty authId. On success it gets code 0, an empty
                // message and the openId.
                if (bindAccountInfo == null || TextUtils.isEmpty(bindAccountInfo.openId)) {
                    errorMessage = "bind error";
                } else {
                    authId = bindAccountInfo.openId;
                    if (callback != null) {
                        callback.onCallBack(JsonParser.buildResponse(0, "", authId));
                    }
                    return;
                }
                if (callback != null) {
                    callback.onCallBack(JsonParser.buildResponse(0, errorMessage, authId));
                }
            }
        }).executeOnExecutor(LIMITED_TASK_EXECUTOR);
    }

    /**
     * 初始化服务
     */
    public void initPushService(Context context, long appId, String dKey, boolean isDebug, PushListener pushListener) {
        LogUtil2.log(TAG, "initPushService()");

        // Initialization proceeds only in the app's main process; other processes return without
        // touching any state.
        if (!ProcessChecker.isMainProcess(context)) {
            LogUtil2.log(TAG, "非主进程，not start package");
            return;
        } else {
            LogUtil2.log(TAG, "主进程 start package:");
        }
        if (context == null) {
            LogUtil2.log(TAG, "Error! The context cannot be null");
            return;
        }
        // appId 0 or a null dKey aborts; an empty dKey still passes.
        if (appId == 0 || dKey == null) {
            LogUtil2.log(TAG, "Error! The appId or appSecret cannot be null");
            return;
        }
        //debug模式调试log用
        setDebugMode(context, isDebug);
        //没有具体的厂商
        PushConstants.isHuaWei = false;
        PushConstants.isXiaoMi = false;
        PushConstants.isVivo = false;
        PushConstants.isOppo = false;

        LogUtil2.log(TAG, "initPushService(),Constants.isHuaWei=" + PushConstants.isHuaWei);
        //初始化各种id
        paramInitialize(context, appId, dKey);
        //绑定服务
        bindPushService(pushListener);
    }

    protected void paramInitialize(Context context, long appId, String dKey) {

        // The application context is kept rather than the caller's, so holding it in the singleton
        // does not pin an Activity.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            LogUtil2.log(TAG, "paramInitialize ----> context: " + applicationContext + ", appId: " + appId + ", appSecret: 保密, appKey：保密");
            mContext = applicationContext;
            // Credentials go into static PushConstants fields, where the task-creating methods
            // below read them.
            PushConstants.appId = appId;
            PushConstants.appSecret = dKey;
            PushConstants.packageName = applicationContext.getPackageName();
        } else {
            LogUtil2.log(TAG, "register() applicationContext is null.");
        }
    }


    /**
     * <p>
     * 注册
     * </p>
     *
     * @param context
     * @param callback 注册结果回调
     */
    public void register(Context context, final ResponseListener callback) {
        // The callback fires only when a response arrives with a non-empty message; otherwise the
        // caller is never called back.
        new RegisterTask(context, PushConstants.appId, PushConstants.appSecret, new RegisterTask.RegisterCallback() {
            @Override
            public void onResult(BindResponse registerResponse) {
                if (registerResponse != null && !TextUtils.isEmpty(registerResponse.message)) {
                    if (callback != null) {
                        callback.onCallBack(JsonParser.buildResponse(registerResponse.resultCode, registerResponse.resultMessage, registerResponse.message));
                    }
                }
            }
        }).executeOnExecutor(LIMITED_TASK_EXECUTOR);
    }

    /**
     * 回执接口
     */
    public void reportAgent(Context context, String msgId, String result) {
        // No callback: the outcome of the report is not returned to the caller.
        new ReportAgentTask(context, PushConstants.appId, PushConstants.appSecret, msgId, result).executeOnExecutor(EXTRA_TASK_EXECUTOR);
    }

    @SuppressLint("NewApi")
    public void scheduleJob(Context context) {
        // Same job id on each call, so scheduling again replaces any pending job with id 1024
        // instead of adding another.
        final int PUSH_MSG_JOB__VALUE = 1024;
        final int HEART_BEAT_INTERVAL_MAX = 1000 * 10;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(PUSH_MSG_JOB__VALUE,
                new ComponentName(context.getPackageName(), NewPushMsgJobService.class.getName()));

        // Only one of the two is set because JobInfo.Builder rejects a periodic job that also has
        // a minimum latency. From Android N this is a one-off job delayed at least 10000 ms;
        // before N it is a job repeating every 5000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMinimumLatency(HEART_BEAT_INTERVAL_MAX);
        } else {
            builder.setPeriodic(HEART_BEAT_INTERVAL_MAX / 2);
        }
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // JobScheduler.schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a value of 0
        // or less means the job was not accepted.
        int result = jobScheduler.schedule(builder.build());
        if (result <= 0) {
            LogUtil2.logError(TAG, "schedule error！");
        }
    }


    public void setDataResponse(String data, int msgTpye) {
        // mContext is set by paramInitialize and the listener only by bindPushService on a
        // registered device; until both are set, data is dropped silently.
        if (mDefaultListener != null && mContext != null) {
            LogUtil2.log(TAG, "pushListener.onPushResponse  -----> data : " + data);
            mDefaultListener.onPushResponse(data,msgTpye);
        }
    }


    public void setDebugMode(Context context, boolean isDebugMode) {
        PushConstants.debugEnabled = isDebugMode;
        // File logging needs both debug mode and the external storage write permission; turning
        // debug off disables both flags.
        PushConstants.logToFileEnabled = isDebugMode && PermissionChecker.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void startMainService(String action) {
        // Null until paramInitialize has run with a non-null application context.
        if (mContext == null) {
            return;
        }
        // The job is scheduled only when DeviceInfo.shouldScheduleJob agrees; otherwise nothing
        // starts here.
        if (DeviceInfo.shouldScheduleJob()) {
            scheduleJob(mContext);
        }
    }

    /**
     * <p>
     * 解绑帐号
     * </p>
     *
     * @param context
     * @param imsi
     * @param callback 解绑结果回调
     */
    public void unBindAccount(final Context context, final String imsi, final ResponseListener callback) {
        // The task's string result is passed on unchanged; a null or empty result produces no
        // callback.
        new UnbindAccountTask(context, PushConstants.appId, PushConstants.appSecret, imsi, new UnbindAccountTask.UnbindAccountCallback() {
            @Override
            public void onResult(String unbindInfo) {
                // 处理解绑结果
                if (unbindInfo != null && !TextUtils.isEmpty(unbindInfo)) {
                    if (callback != null) {
                        callback.onCallBack(unbindInfo);
                    }
                }
            }
        }).executeOnExecutor(LIMITED_TASK_EXECUTOR);
    }
}
