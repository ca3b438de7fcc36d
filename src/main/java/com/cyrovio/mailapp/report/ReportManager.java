/*
 * Queues report records in a local database and sends them from one worker thread. Each report
 * method builds a bean, stores its JSON in the record's userId field, inserts the record and opens
 * wakeCondition; all but reportNetFlow do the insert inside a ReportTask on the secondary
 * executor. runLoop takes the first pending record, picks a BaseReportAction by netType and
 * executes it. It deletes the record on success and counts retries on failure. start() must run
 * first, since it sets application and reportDao and launches the loop. Every public entry point
 * returns at once when AppFlavor.isEnabled() is false.
 */
package com.cyrovio.mailapp.report;

import android.app.Application;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.android.utils.NetworkUtils;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.report2.AccountConfig;
import com.cyrovio.mailapp.report2.ActivateBean;
import com.cyrovio.mailapp.report2.AddUserBean;
import com.cyrovio.mailapp.report2.NetFlowBean;
import com.cyrovio.mailapp.report2.ServerConfig;
import com.cyrovio.mailapp.report2.StatusBean;
import com.cyrovio.mailapp.report.dao.impl.ReportDbDaoImpl;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.task.BackgroundTask;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Description: [上报管理]
 * 
 */
public final class ReportManager {
    
    /**
     * Record type codes kept in ReportInfo.netType. createTask maps each one to its sending
     * action, so a new type needs an entry there as well.
     */
    public static final class NETTYPE {
        public static final int CLIENT_START = 100;
        public static final int ADD_USER = 101;
        public static final int USER_STATUS = 102;
        public static final int NET_FLOW = 103;
        public static final int SMS_TO_CLIENT = 104;
        public static final int ADD_ACTIVE = 105;
    };

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ReportManager instance;
    private Application application;
    
    /**
     * Null until start() runs; all inserts and the worker loop go through it.
     */
    private ReportDbDaoImpl reportDao = null;
    /**
     * A failing record is retried until its resultCode reaches this count; see runLoop.
     */
    protected int maxRetries = 9; //　最大重试次数
    /**
     * How long the idle worker waits for a wake-up: 180000 ms, or three minutes. When the wait
     * runs out it clears errors and polls again.
     */
    protected int timeoutMs = 180000; //　无记录的处理间隔
    /**
     * Starts closed. Producers open it after inserting, and runLoop closes it at the start of each
     * pass and blocks on it when idle.
     */
    private ConditionVariable wakeCondition = new ConditionVariable(false);

    /**
     * Created by the first start() call and runs runLoop for the life of the process.
     */
    private Thread workerThread = null;
    /**
     * Set by runLoop and removed again by stopReporting.
     */
    private SyncStartReporter syncListener;

    /**
     * Time of the last successful queueing for each email for USER_STATUS, guarded by
     * synchronizing on the map itself.
     */
    private HashMap<String, Long> userStatusTimes = new HashMap<String, Long>();
    private long userStatusTtl = 3600000L; // 1小时

    /**
     * The same for ADD_ACTIVE, keyed by email followed by code.
     */
    private HashMap<String, Long> activeTimes = new HashMap<String,Long>();
    private long activeTtl = 300000; // 5分钟
    
    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Repeated calls refresh application and reportDao but start the worker thread only once.
     */
    public void start() {
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	application = K9.app;
        reportDao = new ReportDbDaoImpl(this.application);
        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                public void run() {
                    runLoop();
                }
            });
            workerThread.start();
        }
    }

    /**
     * Returns true when a report of this type for key may be queued. The stored time is removed
     * and put back only while it is still inside the window, so a passing check leaves no entry
     * until recordThrottle stores a fresh time. Example for USER_STATUS: if the time stored is
     * 1,000,000 ms, a check at 2,800,000 gives a gap of 1,800,000, below 3,600,000, so the result
     * is false. A check at 4,600,000 gives a gap of 3,600,000, so the result is true. Zero or
     * negative stored times always pass, and other types always get false.
     */
    private boolean checkThrottle(int type, String key) {
        if(type == NETTYPE.USER_STATUS) {
            synchronized (userStatusTimes) {
                Long t1 = userStatusTimes.remove(key);
                Long t2 = new Date().getTime();
                if (t1 == null || t1 <= 0L || t2 - t1 >= userStatusTtl) {
                    return true;
                }
                userStatusTimes.put(key, t1);
            }
        }else if(type == NETTYPE.ADD_ACTIVE) {
            synchronized (activeTimes) {
                Long t1 = activeTimes.remove(key);
                Long t2 = new Date().getTime();
                if (t1 == null || t1 <= 0L || t2 - t1 >= activeTtl) {
                    return true;
                }
                activeTimes.put(key, t1);
            }
        }
        return false;
    }

    /**
     * Stores the current time as the last send. Callers invoke it only after insertReport returns
     * true, so a failed insert leaves the key open for the next call. Other types are ignored.
     */
    private void recordThrottle(int type, String key) {
        Long value = new Date().getTime();
        if(type == NETTYPE.USER_STATUS) {
            synchronized (userStatusTimes) {
                userStatusTimes.remove(key);
                userStatusTimes.put(key, value);
            }
        }else if(type == NETTYPE.ADD_ACTIVE) {
            synchronized (activeTimes) {
                activeTimes.remove(key);
                activeTimes.put(key, value);
            }
        }
    }
    
    /**
     * Trims old records on the secondary executor, then queues the client-start report.
     */
    public void startReporting() {
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	new ReportCleanupTask().schedule();
    	reportClientStart();
        return;
    }
    
    public void reportClientStart() {
    	if(!AppFlavor.isEnabled()){
            return;
        }
      	// AccountConfig is reused here only as a carrier: its fields hold the network type,
      	// version, channel id, source, device model and formal flag, as the inline notes say.
      	ReportAction action = new ReportAction() {
          public void perform() {
              AccountConfig config = new AccountConfig();
              config.id = getNetworkType(application);
              config.userName = CommonUtils.getVersionName(K9.app);//版本号
              config.password = Integer.toString(CommonUtils.getApmChannelId());//渠道号
              config.port = 1; //客户端来源信息
              config.server = CommonUtils.getDeviceModel(K9.app.getApplicationContext());//手机型号
              config.type = Integer.parseInt(AppFlavor.isFormal() ? "0" : "1");//客户端用户标记
              // The record is queued only when JSON was produced and hasUserName() holds. A fixed
              // deviceId tags which report it is.
              String json = JsonUtils.toJson(config);
              if (!TextUtils.isEmpty(json) && config.hasUserName()) {
              	com.cyrovio.mailapp.report2.ReportInfo reportInfo = new com.cyrovio.mailapp.report2.ReportInfo();
                  reportInfo.netType = NETTYPE.CLIENT_START;
                  reportInfo.timestamp = System.currentTimeMillis();
                  reportInfo.userId = json; //存json串
                  reportInfo.deviceId = "start_client";
                  reportDao.insertReport(reportInfo);
                  // Wakes runLoop so the new record is sent without waiting out timeoutMs.
                  wakeCondition.open();
              }
          }
      	};
      	
      	// The database insert runs on the secondary executor, not on the calling thread.
      	Executor executor = ((Mail189App) application).getSecondaryExecutor();
   	    new ReportTask(action).executeOnExecutor(executor);
    };

    /**
     * Body of the worker thread. It trims old records once, registers the sync listener, then
     * loops forever sending one record per pass.
     */
    private void runLoop() {
    	// 清除多余的记录对象
        new ReportCleanupTask().run();

        // Registering here means inbox sync starts produce user-status reports only after the
        // worker has started.
        syncListener = SyncStartReporter.getInstance();
        MessagingController.getInstance(application).addListener(syncListener);
        
        do {
            // Closing before polling keeps any open() made by a producer during this pass, so the
            // later block returns at once.
            wakeCondition.close();

            // The labeled block lets a cancellation jump straight to the wait. Each continue skips
            // the wait and polls again at once.
            sending: {
                Exception exception = null;
                // With no connection or no pending record, control falls through to the timed
                // wait.
                if (isNetworkConnected()) {
                	com.cyrovio.mailapp.report2.ReportInfo reportInfo = pollRecord();
                    if (reportInfo != null) {
                        BaseReportAction task = createTask(reportInfo);
                        if (task == null) {
                            continue;
                        }
                        try {
                            task.execute(reportInfo);
                        } catch (Exception e) {
                            // A cancelled send leaves the record untouched for a later pass.
                            if (e instanceof CancellationException) {
                                // 取消时不处理记录，直接等待下次唤醒
                                break sending;
                            }
                            exception = e;
                        }
                        // On success the record is deleted and the next one is polled straight
                        // away.
                        if (exception == null) {
                            finishRecord(reportInfo);
                            continue;
                        } else if (isNetworkConnected()) {
                            // resultCode counts failed sends. A record at 8 fails, is bumped to 9
                            // and saved; its next failure finds 9 > maxRetries - 1 = 8 and deletes
                            // it.
                            if (reportInfo.resultCode > maxRetries - 1) {
                                finishRecord(reportInfo);
                            } else {
                                reportInfo.resultCode = reportInfo.resultCode + 1;
                                reportInfo.errorMessage = "-1";
                                saveRecord(reportInfo);
                            }
                            continue;
                        }
                    }
                }
            }
            // block returns false when timeoutMs passed with no open(); only then is
            // clearAllErrors called.
            if (!wakeCondition.block(timeoutMs)) {
            	reportDao.clearAllErrors();
            }
        } while (true);
    }

    /**
     * Returns false when there is no active network.
     */
    protected boolean isNetworkConnected() {
        NetworkInfo info = CommonUtils.getActiveConnectedNetwork(K9.app);
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * Returns the sending action for each NETTYPE code. Any other code, or a null record, gives
     * null.
     */
    BaseReportAction createTask(com.cyrovio.mailapp.report2.ReportInfo reportInfo) {
        if (reportInfo != null) {
            switch (reportInfo.netType) {
            	case NETTYPE.CLIENT_START:
            		return new ClientStartReportAction(application);
                case NETTYPE.ADD_USER:
                    return new AddUserReportAction(application);
                case NETTYPE.USER_STATUS:
                    return new StatusReportTask(application);
                case NETTYPE.NET_FLOW:
                    return new FlowStatReportAction(application);                   
                case NETTYPE.SMS_TO_CLIENT:
                    return new SmsToClientReportTask();
                case NETTYPE.ADD_ACTIVE:
                    return new ActivateReportTask();
            }
        }
        return null;
    }
    
    /**
     * getFirstPendingMessage decides which record goes next; null means there is nothing to send.
     */
    protected com.cyrovio.mailapp.report2.ReportInfo pollRecord() {
	    return reportDao.getFirstPendingMessage();
	}

	/**
	 * Deleting the row is how both success and running out of retries remove a record.
	 */
	protected void finishRecord(com.cyrovio.mailapp.report2.ReportInfo reportInfo) {
        reportDao.deleteReport(reportInfo);
    }
    
    /**
     * Writes back the raised resultCode and errorMessage so they are seen on the next poll.
     */
    protected void saveRecord(com.cyrovio.mailapp.report2.ReportInfo reportInfo) {
        reportDao.updateReport(reportInfo);
    }

    /**
     * Only detaches the sync listener; the worker thread and its loop are left running.
     */
    public void stopReporting() {
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	MessagingController messageController = MessagingController.getInstance(application);
        if(null != syncListener) {
        	messageController.removeListener(syncListener);
	        syncListener = null;
        };
    	return;
    }

    /**
     * Queues at most one status record per email per hour (userStatusTtl). The bean is built on
     * the calling thread, and the insert runs in the background.
     */
    public void reportUserStatus(final String email, final String defaultMail, final String emailName) {
    	if(!AppFlavor.isEnabled()){
            return;
        }
        if (checkThrottle(NETTYPE.USER_STATUS, email)) {
            final StatusBean report = new StatusBean();
            report.aliasName = email;
            report.emailName = emailName;
            report.registType = Integer.toString(CommonUtils.getApmChannelId());
            report.defaultMail = defaultMail;
            // The type comes from the address's domain. Four known suffixes map to 0 through 3,
            // and anything else maps to -1. reportAddActive, reportAddUser and buildNetFlowRecord
            // repeat this mapping, so the copies must stay in step.
            int emailType = -1;
            if (email.contains("@189.cn")) {
                emailType = 0;
            } else if (email.contains("@21cn.com")) {
                emailType = 2;
            } else if (email.contains("@corp.21cn.com")) {
                emailType = 3;
            } else if (email.contains("@corp.189.cn")) {
                emailType = 1;
            }
            report.emailType = emailType;
            report.version = CommonUtils.getVersionName(K9.app);
            report.clientFlag = 1;
            report.machineFlag = CommonUtils.getDeviceModel(K9.app.getApplicationContext());
            // Set to 0 for a formal build and 1 otherwise.
            report.clientFrom = Integer.parseInt(AppFlavor.isFormal() ? "0" : "1");
            final String json = JsonUtils.toJson(report); //创建串
            // Nothing is queued if serialization failed or isValid() rejects the bean, and then
            // the throttle is not stamped.
            if (!TextUtils.isEmpty(json) && report.isValid()) {
                ReportTask task = new ReportTask(new ReportAction() {
                    public void perform() {
                    	com.cyrovio.mailapp.report2.ReportInfo record = new com.cyrovio.mailapp.report2.ReportInfo();
                        record.netType = NETTYPE.USER_STATUS;
                        record.timestamp = System.currentTimeMillis();
                        record.userId = json;
                        record.deviceId = "user_status";
                        record.extraData = email;
                        // The throttle is stamped only after a successful insert.
                        boolean ret = reportDao.insertReport(record);
                        if (ret) {
                            recordThrottle(NETTYPE.USER_STATUS, email);
                        }
                        wakeCondition.open();
                    }
                });
                task.executeOnExecutor(((Mail189App) application).getSecondaryExecutor());
            }
        }
    }
    
    /**
     * Not throttled: every call with a host queues one record.
     */
    public void reportSmsToClient(final String smsChannelId, final String email, final int openClientType) {
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	// Any openClientType other than 3 clears Mail189App.pendingText before the report is
    	// built.
    	if (openClientType != 3)
            Mail189App.pendingText = "";
        
        // ServerConfig is reused as a carrier. host holds the version, path the SMS channel id,
        // port the client flag, token the email and protocol the open type, and
        // SmsToClientReportTask reads them back by the same fields.
        ServerConfig report = new ServerConfig();
        report.host = CommonUtils.getVersionName(K9.app); // 版本号
        report.path = smsChannelId; // 短信渠道号
        report.port = 1; // 客户端用户标记
        report.token = email;
        report.protocol = openClientType;
        final String json = JsonUtils.toJson(report); // 创建串
        if (!TextUtils.isEmpty(json) && report.hasHost()) {
            ReportTask task = new ReportTask(new ReportAction() {
                public void perform() {
                	com.cyrovio.mailapp.report2.ReportInfo reportInfo = new com.cyrovio.mailapp.report2.ReportInfo();
                    reportInfo.netType = NETTYPE.SMS_TO_CLIENT;
                    reportInfo.timestamp = System.currentTimeMillis();
                    reportInfo.userId = json;
                    reportInfo.deviceId = "sms_to_client";
                    reportInfo.extraData = email;
                    reportDao.insertReport(reportInfo);
                    wakeCondition.open();
                }
            });
            task.executeOnExecutor(((Mail189App) application).getSecondaryExecutor());
        }
    }
    
    /**
     * Queues an activity record for an account and feature code, at most once per five minutes
     * (activeTtl) for each email+code pair. Example: the same code from one account at 0 ms and
     * again at 200,000 ms queues once, while a different code is queued separately.
     */
    public void reportAddActive(final Account sourceAccount, final String code) {
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	if (sourceAccount == null)
            return;
        final String email = sourceAccount.getEmail();       
        if (checkThrottle(NETTYPE.ADD_ACTIVE, email + code)) {
            ActivateBean activate = new ActivateBean();
            activate.version = CommonUtils.getVersionName(K9.app); // 版本号
            activate.registType = CommonUtils.getApmChannelId() + "";
            // emailName is the value getReportInfo gives for this address.
            activate.emailName = com.cn21.android.utils.CommonUtils.getReportInfo(K9.app, email);
            activate.aliasName = email; // 登录账号
            activate.defaultMail = ""; // 默认邮箱

            final CalendarAccount activeAccount = ((CalendarManager) null).getInstance().getActiveAccount();
            // defaultMail stays empty unless an active calendar account is found; then it holds
            // that account's email.
            if (activeAccount != null) {
                activate.defaultMail = activeAccount.getAccountEmail();
            }

            int emailType = -1;
            if (email.contains("@189.cn")) {
                emailType = 0;
            } else if (email.contains("@21cn.com")) {
                emailType = 2;
            } else if (email.contains("@corp.21cn.com")) {
                emailType = 3;
            } else if (email.contains("@corp.189.cn")) {
                emailType = 1;
            }
            activate.emailType = emailType;
            activate.clientFlag = 1; // 客户端用户标记
            activate.machineFlag = CommonUtils.getDeviceModel(K9.app.getApplicationContext());
            // Stored as the text of getNetworkType, so "4" on 4G and "0" on Wi-Fi.
            activate.netType = getNetworkType(application) + "";
            // Fixed to 0 here, whereas the other reports derive it from AppFlavor.isFormal().
            activate.clientFrom = 0;
            activate.code = code;
            final String json = JsonUtils.toJson(activate);
            if (!TextUtils.isEmpty(json) && activate.isValid()) {
                ReportTask task = new ReportTask(new ReportAction() {
                    public void perform() {
                    	com.cyrovio.mailapp.report2.ReportInfo record = new com.cyrovio.mailapp.report2.ReportInfo();
                        record.netType = NETTYPE.ADD_ACTIVE;
                        record.timestamp = System.currentTimeMillis();
                        record.userId = json;
                        record.deviceId = "add_active";
                        if (sourceAccount != null) {
                            record.extraData = sourceAccount.getEmail();
                        } else {
                            record.extraData = "mail_is_null@163.com";
                        }
                        boolean ret = reportDao.insertReport(record);
                        if (ret) {
                            recordThrottle(NETTYPE.ADD_ACTIVE, email + code);
                        }
                        wakeCondition.open();
                    }
                });
                task.executeOnExecutor(((Mail189App) application).getSecondaryExecutor());
            }
        }
    }
    
    /** Names the callers use for reportAddActive: a use of the feature named by code. */
    public void reportAction(Account account, String code) { reportAddActive(account, code); }
    /**
     * Each of these aliases forwards its arguments unchanged, so they share the throttle and
     * validation of reportAddActive.
     */
    public void trackAction(Account account, String code) { reportAddActive(account, code); }
    public void reportEvent(Account account, String code) { reportAddActive(account, code); }
    public void record(Account account, String code) { reportAddActive(account, code); }
    public void recordAction(Account account, String code) { reportAddActive(account, code); }
    public void reportFeatureUsage(Account account, String code) { reportAddActive(account, code); }
    public void logEvent(Account account, String code) { reportAddActive(account, code); }
    public void report(Account account, String code) { reportAddActive(account, code); }
    public void onEvent(Account account, String code) { reportAddActive(account, code); }
    public void requestSync(Account account, String code) { reportAddActive(account, code); }
    public void trackEvent(Account account, String code) { reportAddActive(account, code); }

    /** Names the callers use for reportUserStatus (after a sync or a sign-in). */
    public void syncAccount(String email, String defaultMail, String emailName) { reportUserStatus(email, defaultMail, emailName); }

    /** Name the main screen uses for startReporting. */
    public void initialize() { startReporting(); }

    /**
     * Queues an add-user record. It is not throttled, so every call with a valid bean inserts one.
     */
    public void reportAddUser(final String email, final String registType, final String emailName){
    	if(!AppFlavor.isEnabled()){
            return;
        }
    	AddUserBean bean = new AddUserBean();
        bean.emailAddress = email;
        bean.emailName = emailName;
        // versionCode carries the channel id, while version carries the version name.
        bean.versionCode = Integer.toString(CommonUtils.getApmChannelId());
        bean.registType = registType;
        bean.netType = getNetworkType(application);

        int accountType = -1;
        if (email.contains("@189.cn")) {
            accountType = 0;
        } else if (email.contains("@21cn.com")) {
            accountType = 2;
        } else if (email.contains("@corp.21cn.com")) {
            accountType = 3;
        } else if (email.contains("@corp.189.cn")) {
            accountType = 1;
        }
        bean.emailType = accountType;
        bean.version = CommonUtils.getVersionName(K9.app);
        bean.clientFlag = 1;
        bean.machineFlag = CommonUtils.getDeviceModel(K9.app.getApplicationContext());
        bean.clientFrom = Integer.parseInt(AppFlavor.isFormal() ? "0" : "1");
        final String json = JsonUtils.toJson(bean);
        if (!TextUtils.isEmpty(json) && bean.isValid()) {
            ReportTask task = new ReportTask(new ReportAction() {
                public void perform() {
                	com.cyrovio.mailapp.report2.ReportInfo reportInfo = new com.cyrovio.mailapp.report2.ReportInfo();
                    reportInfo.netType = NETTYPE.ADD_USER;
                    reportInfo.timestamp = System.currentTimeMillis();
                    reportInfo.userId = json;
                    reportInfo.deviceId = "add_user";
                    reportInfo.extraData = email;
                    reportDao.insertReport(reportInfo);
                    wakeCondition.open();
                }
            });
            task.executeOnExecutor(((Mail189App) application).getSecondaryExecutor());
        }
    }
    
    /**
     * Inserts a Wi-Fi record and a mobile record directly on the calling thread, without a
     * ReportTask. The result shows which inserts failed: 0 means both succeeded (or reporting is
     * disabled), 1 means only the mobile one failed, 2 means only the Wi-Fi one failed, and 3
     * means both failed. A null or invalid bean counts as a failed insert.
     */
    public int reportNetFlow(final com.cyrovio.mailapp.report2.AccountFlow accountFlow) {
        if(!AppFlavor.isEnabled()){
            return 0;
        }
    	boolean wifiSuccess = true;
        boolean mobileSuccess = true;
        
        
        final NetFlowBean wifiBean = buildNetFlowRecord(accountFlow, 0);
        final NetFlowBean mobileBean = buildNetFlowRecord(accountFlow, 1);
        final String wifiJson = JsonUtils.toJson(wifiBean);
        final String mobileJson = JsonUtils.toJson(mobileBean);
        if (!TextUtils.isEmpty(wifiJson) && wifiBean != null && wifiBean.isValid()) {
        	com.cyrovio.mailapp.report2.ReportInfo reportInfo = new com.cyrovio.mailapp.report2.ReportInfo();
            reportInfo.netType = NETTYPE.NET_FLOW;
            reportInfo.timestamp = System.currentTimeMillis();
            reportInfo.userId = wifiJson;
            reportInfo.deviceId = "net_flow_wifi";
            reportInfo.extraData = accountFlow.email;;
            wifiSuccess = reportDao.insertReport(reportInfo);
        } else {
            wifiSuccess = false;
        }
        if (!TextUtils.isEmpty(mobileJson) && mobileBean != null && mobileBean.isValid()) {
        	com.cyrovio.mailapp.report2.ReportInfo reportInfo = new com.cyrovio.mailapp.report2.ReportInfo();
            reportInfo.netType = NETTYPE.NET_FLOW;
            reportInfo.timestamp = System.currentTimeMillis();
            reportInfo.userId = mobileJson;
            reportInfo.deviceId = "net_flow_moblie";
            reportInfo.extraData = accountFlow.email;
            mobileSuccess = reportDao.insertReport(reportInfo);
        } else {
        	mobileSuccess = false;
        }
        
        int result = 0;
        if (!wifiSuccess || !mobileSuccess) {
            if (!wifiSuccess && !mobileSuccess) {
                result = 3;
            } else if (wifiSuccess && !mobileSuccess) {
                result = 1;
            } else if (!wifiSuccess && mobileSuccess) {
                result = 2;
            } else
                result = -1;
        }

        // The worker is woken only if at least one record was stored.
        if (wifiSuccess || mobileSuccess) {
            wakeCondition.open();
        }

        return result;	
    }
    /**
     * Runs one ReportAction off the caller's thread, on whichever executor executeOnExecutor is
     * given. A null callback does nothing.
     */
    private class ReportTask extends BackgroundTask<Void, Void, Void> {
        ReportAction callback;
        
        ReportTask(ReportAction callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (callback != null) {
                callback.perform();
            }
            return null;
        }
    }

    /**
     * Maps the type name from NetworkUtils to a report code: "wifi" gives 0, "4G" gives 4, "3G"
     * gives 3, "2G" gives 2, and any other name, null included, gives 1.
     */
    private int getNetworkType(Context context) {
        String networkType = NetworkUtils.getNetworkTypeName(context);
        if ("wifi".equals(networkType))
            return 0;
        if ("4G".equals(networkType))
            return 4;
        if ("3G".equals(networkType))
            return 3;
        if ("2G".equals(networkType))
            return 2;

        return 1;
    }
    
    /**
     * Builds the flow bean for one network kind. A value of 0 fills in the Wi-Fi name, the Wi-Fi
     * IP and the app-wide SSID; 1 fills in the mobile APN and IP; any other value fills in
     * neither. An exception anywhere yields null, which reportNetFlow treats as a failed insert.
     */
    private NetFlowBean buildNetFlowRecord(com.cyrovio.mailapp.report2.AccountFlow accountFlow, int networkType) {
        try {
            NetFlowBean bean = new NetFlowBean();
            bean.email = accountFlow.email;
            bean.clientIp = accountFlow.clientIp;
            bean.versionCode = Integer.toString(CommonUtils.getApmChannelId());
            String userId = "";
            // A null or empty userId falls back to the default account's email, or to "" if that
            // lookup throws.
            if (accountFlow.userId == null || "".equals(accountFlow.userId)) {
                try {
                    userId = Preferences.getPreferences(application).getDefaultAccount().getEmail();
                } catch (Exception e) {
                    userId = "";
                }
            } else {
                userId = accountFlow.userId;
            }
            bean.userId = userId;

            if (networkType == 0) {
                bean.networkName = accountFlow.ssid;
                bean.networkIp = accountFlow.wifiIp;
                bean.wifiSsid = Mail189App.wifiSsid;
            } else if (networkType == 1) {
                bean.networkName = accountFlow.mobileApn;
                bean.networkIp = accountFlow.mobileIp;
            }
            // Same domain-to-type mapping as the other report methods: the four known suffixes
            // give 0 to 3, and anything else gives -1.
            bean.accountType = accountFlow.email.contains("@189.cn") ? 0
                    : accountFlow.email.contains("@21cn.com") ? 2 : accountFlow.email.contains("@corp.21cn.com") ? 3
                            : accountFlow.email.contains("@corp.189.cn") ? 1 : -1;
            bean.networkType = networkType;
            bean.clientVersion = CommonUtils.getVersionName(K9.app);
            bean.appType = 1;
            bean.deviceModel = CommonUtils.getDeviceModel(K9.app.getApplicationContext());
            bean.clientFlag = Integer.parseInt(AppFlavor.isFormal() ? "0" : "1");

            return bean;
        }
        catch (Exception localException){

        }
        return null;
    }

    /**
     * The work that ReportTask runs in the background; each report method supplies one that builds
     * and inserts its record.
     */
    interface ReportAction {
        public void perform();
    }
}
