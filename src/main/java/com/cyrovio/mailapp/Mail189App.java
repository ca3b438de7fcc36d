/*
 * Application subclass for the mail client's main process. It wires the mail library's account,
 * report, transport, socket and store factories, starts reporting, push, calendar, ad and logging
 * services, and keeps app-wide state in static fields. In a process other than the main one,
 * onCreate only starts push and returns. In the main process it installs the factories, loads
 * saved preferences into the static flags, upgrades stored accounts and enables the mail and
 * traffic components. The gestureLocked flag is set from startup, the home key, screen off and
 * suspension, and an authentication failure reads it to decide whether to open the account editor.
 */
package com.cyrovio.mailapp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.k9ext.MailApp;
import com.cn21.android.k9ext.auth.CnAuthenticationException;
import com.cn21.android.k9ext.factory.AccountFactory;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.factory.StoreFactory;
import com.cn21.android.k9ext.factory.TransportFactory;
import com.cn21.android.k9ext.provider.PluginRegistry;
import com.cn21.android.k9ext.socket.ConnectionSettings;
import com.cn21.android.k9ext.socket.ParamSocketFactory;
import com.cn21.android.k9ext.socket.ReportListener;
import com.cn21.android.k9ext.socket.ReportListenerProvider;
import com.cn21.android.sharabletask.ChinaTelecomAccountTask;
import com.cn21.android.sharabletask.UserAgreementTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ListenerHub;
import com.cn21.android.utils.task.DirectionalFlowTask;
import com.cn21.app.SdkProvider;
import com.cn21.cn21log.CLogProxyManager;
import com.cn21.cn21log.LogConfig;
import com.cn21.msclib.Helper;
import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.ued.apm.util.UEDAgent;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.activity.MessageSignatureSetupActivity;
import com.cyrovio.mailapp.avatar.ImageCache;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.helper.NotificationHelper;
import com.cyrovio.mailapp.lifecycle.LifecycleCallbacks;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.GmailAuthenticatorFactory;
import com.cyrovio.mailapp.mailapi.TokenCache;
import com.cyrovio.mailapp.onepixlive.LiveService;
import com.cyrovio.mailapp.protocol.auth.XOauth2Factory;
import com.cyrovio.mailapp.x.upload.AttachmentUploadTransport;
import com.cyrovio.mailapp.push.PushBindState;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.report.FlowManager;
import com.cyrovio.mailapp.report.ReportManager;
import com.cyrovio.mailapp.service.AdVersionSyncer;
import com.cyrovio.mailapp.service.FlowControlReceiver;
import com.cyrovio.mailapp.service.FlowReportService;
import com.cyrovio.mailapp.service.Mail189Receiver;
import com.cyrovio.mailapp.service.TrafficStatsAddtoDbService;
import com.cyrovio.mailapp.service.TransferManagerHolder;
import com.fsck.k9.Account;
import com.fsck.k9.AccountStats;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.provider.AttachmentProvider;
import com.fsck.k9.service.BootReceiver;
import com.fsck.k9.service.CoreReceiver;
import com.fsck.k9.service.MailService;
import com.fsck.k9.service.PushService;
import com.fsck.k9.service.SleepService;
import com.iflytek.cloud.SpeechUtility;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.cache.CalendarReminder;
import app.flowcontrol.ProxyFlowControl;
import app.flowcontrol.ProxyFlowControl.ProxyState;
import app.task.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Mail189App extends MailApp
{
    static {
        // Glide keeps its requests under this tag id, off the views' plain tags, which the mail
        // list's rows set on the same image views (the badge address).
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
    }

    /**
     * Feature switches below are filled by loadPreferences from keys of similar names; until
     * onCreate has loaded them they hold their Java defaults or the initializers shown here.
     */
    public static boolean freeFlow;
    public static boolean scanEnabled;
    public static boolean kyEnabled;
    public static boolean pushWindowEnabled;
    public static boolean marketingAdsWindowEnabled;
    public static boolean qosSpeedup;
    public static boolean badgeEnabled;
	public static boolean signetEnabled;
    public static boolean superVipEnabled;
    public static boolean enterpriseSwitchEnabled;
    public static boolean gatewayEnabled;
    public static boolean subjectModeEnabled;
    public static boolean personMoreEnabled;
	public static boolean signetOpened;
	//是否显示过引导图
	public static boolean introducePageShown = false;
	
    public static Mail189App instance;
    public static Context sContext;

	public static boolean reservedFlagD = false;
	public static boolean showBillInvoiceRedicon = false;
	
	public static boolean reservedFlagF = false;
	public static boolean showVipRedicon = false;
	
	public static boolean showCalendarAdRedicon = false;
	
	public static boolean showVipIcon = false;
	
	/**
	 * Read from "isMailConversationModel" on load; the true written here is also the load default.
	 */
	public static boolean mailConversationModel = true; //默认是会话模式 
	
	public static boolean replyOriginal = true;
	
	public static boolean showCalendarNotify = true;
	public static boolean calSynMailToTel = true;
	public static boolean calSynTelToMail = true;
	
	/**
	 * Loaded from "isOpenFreeFlow" with a default of true, so it stays on unless that key is
	 * explicitly saved as false.
	 */
	public static boolean openFreeFlow = true;//免流量服务
	public static boolean reservedFlagR = false;
	/**
	 * Stored under a key prefixed with the current version name label, so each app version starts
	 * from the default true until it saves its own value.
	 */
	public static boolean supportFingerprint = true;
	
	public static int upgradeState=0;
	/**
	 * onCreate sets this from the active network type at startup (true only for a Wi-Fi
	 * connection) and copies it into onWifiCached; it stays false when no network is connected.
	 */
	public static boolean	onWifi	= false;
	public static boolean onWifiCached = false;
	public static int		lastAppVersionCode			= 0 ;
	/**
	 * Set to true whenever a gesture password exists and the app is suspended, the screen turns
	 * off, the home key is pressed or the process starts; notifyPassWordErrorException reads it
	 * before prompting for a new mail password.
	 */
	public static boolean gestureLocked = false;
	public static boolean gestureTrackShow = true;
	public static long firstUseTime = 0;
	
	public static boolean wifiAutoDownloadUpgrade = true;
	public static String pendingText = "";

    /**
     * Both are assigned in onCreate from the ReportManager and FlowManager singletons;
     * setCloudEnabled dereferences cloudManager, so it must not be called before onCreate.
     */
    public static ReportManager cloudManager;
    public static FlowManager accountSession;
    /**
     * Gates the authentication failure handling in onCreate's listener; logout resets it to false,
     * so no password prompt is raised after logout.
     */
    public static boolean accountNotifyEnabled = false;
    public static boolean accountNotifyEnabled2 = false;
    /**
     * Read and written only through the synchronized static accessors isSyncActive and
     * setSyncActive, which share the class lock.
     */
    private static boolean syncActive = false;
    
    /**
     * Guarded by the synchronized accessors setActiveAccount and getActiveAccountUuid;
     * restoreActiveAccount and saveActiveAccount touch it without the lock.
     */
    private String activeAccountUuid;
    public NotificationHelper appHelper;
    public MessagingController messagingListenerRegistry;
    /**
     * Created lazily by registerFlowControlReceiver and set back to null by
     * unregisterFlowControlReceiver, so a later register creates a fresh receiver.
     */
    private FlowControlReceiver flowControlReceiver;    // 接收流量控制信息
    /**
     * Each executor field is created on first use by its synchronized getter and kept for the
     * process lifetime; none is ever shut down here.
     */
    private Executor defaultExecutor;
    private Executor twoThreadExecutor;
    private Executor taskExecutor;
    private Executor secondaryExecutor;
    private boolean appSuspended = false;

    public static long showCalendarAdTime;
    public static long showBillTime;
    public static long requestAccountStatusTime;
    
    /**
     * Shared loader whose load runs inside loadPreferences and whose save runs inside
     * saveSettings, so both must be used with the same SharedPreferences file.
     */
    private static final PreferenceLoader preferenceLoader = new PreferenceLoader();
    
    public static String defaultSenderUuid;
    public static boolean mailModeSimplify;
    public static int naviSkinBackgroundPosition;
    public static boolean authorizeInvoiceSwitch;
    public static String wifiSsid,lastWifiSsid;
    public static int backgroundMode = 1;
    public static boolean backgroundSyncEnabled = true;
    public static boolean backgroundNotifyEnabled = true;
    public static boolean privacyDisabled;
    /** While set, the list does not offer to turn on notifications. */
    public static boolean legacyFlag;
    /** The marketing float layer is showing; it may still be shown (once, until dismissed). */
    public static boolean activityFloatShowing;
    /**
     * Starts true and is only initialized here; no code in this class changes it.
     */
    public static boolean activityFloatPending = true;
    
    /**
     * 监听锁屏的广播，手势锁使用
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While the app is suspended, home key and screen off events are ignored;
			// setAppSuspended(true) has already set gestureLocked.
			if(isSuspended()){
				return;
			}
			
			String action = intent.getAction();		        
	        // ACTION_CLOSE_SYSTEM_DIALOGS also fires for other reasons such as the recent apps
	        // list; only the "homekey" reason locks, and a null reason is skipped by the check
	        // below.
	        if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
	        	String reson = intent.getStringExtra("reason");
	      		if(reson != null && reson.equals("homekey")){
	      			// The lock only arms when a gesture password has been saved; with a blank
	      			// password the flag is left untouched, so users without a gesture lock are
	      			// never locked out.
	      			String password = GesturePasswordStore.loadPassword(context);
	      			if(!StringHelper.isBlank(password)){
	      				if(!gestureLocked){
	      					gestureLocked = true;
	      				}
	      			}
	      		}
	      	}
	        // Screen off locks under the same rule as the home key: a non-blank stored gesture
	        // password sets gestureLocked, which is never cleared by this receiver.
	        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
	        	String password = GesturePasswordStore.loadPassword(context);
	      		if(!StringHelper.isBlank(password)){
	      			if(!gestureLocked){
	      				gestureLocked = true;
	      			}
	      		}
	        }
		}   	
    };

    /**
     * Both arrays are filled from resources by upgradeAccounts and reused as scratch state; they
     * are null until that method has run with at least one account.
     */
    String[] accountUuidList;
    String[] displayCountOptions;
    
    /**
     * Runs once per main process start, after preferences are loaded, to bring every stored
     * account up to the current settings format; an empty or null account list skips every step,
     * including the common signature rewrite at the end.
     */
    private void upgradeAccounts()
    {
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        Context context_account = getApplicationContext();
        
        if (accounts != null && (accounts.length > 0))
        {                        	
            accountUuidList = context_account.getResources().getStringArray(R.array.account_uuid_list);

            for (int i = 0; i < accounts.length; i++)
            {
                // The value compared against the account_uuid_list resource is the account's mail
                // days fetch setting turned into a string; when it matches no entry, the display
                // count is reset from the global "mailDisplayCount" preference, falling back to
                // K9.DEFAULT_DISPLAY_COUNT.
                String accountUid = String.valueOf(accounts[i].getMailDaysFetch());
                boolean neededChange = false;
                boolean exist = false;

                // 查看所有的邮箱id 中是否包含指定的id
                for (String u : accountUuidList)
                {
                    if (u.equals(accountUid))
                    {
                        exist = true;
                        break;
                    }
                }
                if (!exist)
                {
                    neededChange = true;
                    accounts[i].setDisplayCount(Preferences.getPreferences(this).getPreferences().getInt("mailDisplayCount", K9.DEFAULT_DISPLAY_COUNT));
                }
                
                
                displayCountOptions = context_account.getResources().getStringArray(R.array.display_count_options);
                
                // The cast relies on every account coming from the MailAccount factory installed
                // in onCreate; any other Account type would throw ClassCastException here.
                if (((MailAccount) accounts[i]).usesDefaultDisplayCount())
                {
                    int displayCount=accounts[i].getAutomaticCheckIntervalMinutes();
                    // The first display count option is parsed as an integer, so a non-numeric
                    // first entry throws NumberFormatException; if it parses to N and the check
                    // interval differs from N, the interval is set to N and the account is marked
                    // for saving.
                    int count = Integer.parseInt(displayCountOptions[0]);
                    if (displayCount!=count)
                    {
                        neededChange = true;
                        accounts[i].setAutomaticCheckIntervalMinutes(count);
                    }
                }

                // A signature equal to the setting_other_domain_name2 text is swapped for the
                // setting_other_domain_name text, so old default signatures move to the new
                // wording.
                String senderName = accounts[i].getAccountSignature();
                if (null != senderName && senderName.equals(getResources().getString(R.string.setting_other_domain_name2))) {
                    neededChange = true;
                    accounts[i].setSignature(getResources().getString(R.string.setting_other_domain_name));
                }
                
                // Pending changes are written once per account here; the protocol conversion below
                // saves separately when it runs.
                if (neededChange || !exist)
                {
                    accounts[i].save(Preferences.getPreferences(this));
                }

                // 自动转换imap/smtp协议
                if (!accounts[i].isStoreUriUpdated())
                {
                	// For a non-telecom account whose store URI is not yet marked updated, IMAP
                	// and SMTP URIs are rebuilt and the account is re-enabled; telecom accounts
                	// keep their URIs.
                	if (!AccountUtils.isTelecomAccount(accounts[i]))
                	{
            			String imapUri = AccountUtils.getImapUri(accounts[i], true);
                        String smtpUri = AccountUtils.getSmtpUri(accounts[i], true);
                    	
	                    accounts[i].setStoreUri(imapUri);
	    		        accounts[i].setTransportUri(smtpUri);
	    		        accounts[i].setEnabled(true);
	    		        accounts[i].save(Preferences.getPreferences(this));
                	}
                    
                    
                }
                
                // 企业邮箱自动兼容
                if(accounts[i].getEmail().endsWith("@enterprise.example")){
                	String imapUri = AccountUtils.getImapUri(accounts[i], true);
                    String smtpUri = AccountUtils.getSmtpUri(accounts[i], true);
                	
                    accounts[i].setStoreUri(imapUri);
			        accounts[i].setTransportUri(smtpUri);
			        accounts[i].setEnabled(true);
			        accounts[i].save(Preferences.getPreferences(this));
                }

                if (AccountUtils.isTelecomAccount(accounts[i]))
                {
        			// Telecom accounts each start their own ChinaTelecomAccountTask, with a null
        			// callback.
        			ChinaTelecomAccountTask chinatelTask = new ChinaTelecomAccountTask(accounts[i]);
        			chinatelTask.start(null);
                }
            }
            
            // The app-wide personal signature gets the same old-text-to-new-text swap as the
            // per-account signatures above.
            String commonSigName = MessageSignatureSetupActivity.getPersonalSignatureText();
            Resources resource= getResources();
            if (null != commonSigName && commonSigName.equals(resource.getString(R.string.setting_other_domain_name2))) {
                MessageSignatureSetupActivity.saveAppMessageSignature(resource.getString(R.string.setting_other_domain_name));
            }
        }
    }
    
    /**
     * 初始化云SDK参数
     */
    private void initEcloudSdk() {
		// The cloud platform key and secret come from Helper as byte arrays turned into strings;
		// Helper.init() runs earlier in onCreate, before this method is called.
		String platformAppKey = new String(Helper.sa6b19());
		String platformAppSecret = new String(Helper.sa2747());
        ECloudConfig.msAppKey = platformAppKey;
        ECloudConfig.msAppSecret = platformAppSecret;
        // The platform SDK is given K9.app rather than this, so K9's application field must
        // already be set; onCreate calls this after super.onCreate() and initialize().
        ECloudConfig.msSessionKeyName = "AccessToken";
        // 初始化平台SDK
		ECloudServiceFactory.get().init(K9.app, ECloudConfig.msAppKey, ECloudConfig.msAppSecret);
		
		// The transfer manager holder keeps this application context; setAppSuspended(true) later
		// calls release() on the same holder.
		TransferManagerHolder.getInstance().setContext(this);
	}
    
    public static PreferenceLoader getPreferenceLoader()
    {
        return preferenceLoader;
    }
    
    /**
     * 初始化任务相关的内容
     */
    private void initTaskQueue() {
    	// Called only when onCreate finds a connected network; the VIP check is started with
    	// argument 0.
    	DirectionalFlowTask.startVipCheck(0);
	}
    
    /**
     * Delegates to AppStorage, which onCreate initializes with AppStorage.init() before most other
     * services start.
     */
    @SuppressLint("NewApi")
	public static File getAppDirectory() {
        return AppStorage.getAppDirectory();
    }
    
    /**
	 * 使用云SDK进行埋点sdk的初始化
	 */
	private void initLogSdk2() {
		// App key and channel are read from manifest meta-data; the device id is always left empty
		// and a missing UX id becomes an empty string, so LogConfig never receives null for those
		// two.
		String appKey = CommonUtils.getMetaDataString(this, "CLOG_APM_APP_KEY");
		String apmChannel = CommonUtils.getMetaDataString(this, "UED_APM_APP_CHANNEL");
		String uxId = UEDAgent.getUxId();
		
		LogConfig logConfig = new LogConfig();
		logConfig.setAppKey(appKey);
		logConfig.setChannel(apmChannel);
		logConfig.setDeviceId("");
		if(uxId != null){
			logConfig.setUxid(uxId);
		} else {
			logConfig.setUxid("");
		}
		
		CLogProxyManager.getInstance().setDebugMode(false).init(this, logConfig);
		// 可以普通日志可以直接输出内容到控制台
		CLogProxyManager.getInstance().consoleLog(true);
		// 补充每个账号使用云SDK进行埋点统计
		String userId = AppStatistic.getUserIds(this);
		CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
		if (account != null && account.getAccountEmail().indexOf("@189.cn") >= 0) {
			int i = account.getAccountEmail().indexOf("@189.cn");
			String account_no = account.getAccountEmail().substring(0, i);
			CLogProxyManager.getInstance().setUserId(userId, account_no);
			CLogProxyManager.getInstance().log(1, "Mail189App", "initLogSdk() -> setUserId,userId=" + userId + ",phoneNumber=" + account_no);
		}
	}
	
	/**
     * 注册 流量控制 监听信息
     */
    private void registerFlowControlReceiver()
    {
        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
        // process with the two flow-control actions reach the receiver.
        if (flowControlReceiver == null)
            flowControlReceiver = new FlowControlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cn21.flowcon.vpn.flow.action");
        intentFilter.addAction("com.cn21.flowcon.vpn.exception.action");

        LocalBroadcastManager.getInstance(this).registerReceiver(flowControlReceiver, intentFilter);
    }
    
    /**
     * Synchronized on the class, so the flag read here is the one last written by setSyncActive
     * from any thread.
     */
    public static synchronized boolean isSyncActive()
    {
        return syncActive;
    }

    private void initSharableTasks()
    {
        // The user agreement task is started with a null argument and a null start callback, and
        // no result is kept.
        UserAgreementTask task = new UserAgreementTask(null);
        task.start(null);
    }
    
    /**
     * 注册签名监测广播接收器
     */
    private void registerSignCheckReceiver() {
        // The receiver is local to this process and is never unregistered; a new instance is
        // created on each call, so calling twice would count a failure twice.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(); 
        filter.addAction("LIB_LOCAL_ACTION");  
        SignCheckReceiver receiver = new SignCheckReceiver();
        manager.registerReceiver(receiver, filter);
    }
    
    /**
     * Counts a signature check failure for statistics when the "key_result" extra is -1; a missing
     * extra reads as 0 and is ignored, as is any other value.
     */
    class SignCheckReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                int key = intent.getIntExtra("key_result",0);
                if(key == -1) {
                    //签名校验不通过
                    AppStatistic.trackEvent(K9.app,"signCheckFail");
                }
            }
        }
    }
    
    /**
     * Safe to call repeatedly: after the first call the field is null and nothing is unregistered
     * again.
     */
    private void unregisterFlowControlReceiver()
    {
        if (flowControlReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(flowControlReceiver);
            flowControlReceiver = null;
        }
    }
    
    /**
     * Order matters: enabling turns the mail components on before reporting restarts and the
     * traffic baseline is taken, while disabling stops reporting and saves flow data before the
     * mail components go off. Traffic components are toggled last in both cases.
     */
    public static void setCloudEnabled(Context context, boolean enabled)
    {
        // Any exception from these steps, including a null cloudManager before onCreate has set
        // it, ends the method without rethrowing, and the steps after the failing one are skipped.
        try
        {
            if (enabled)
            {
                Mail189App.setMailComponentsEnabled(context, enabled);
                Mail189App.cloudManager.start();
                FlowManager.getInstance().initTrafficBaseline();
            }
            else
            {
                Mail189App.cloudManager.stopReporting();
                FlowManager.getInstance().saveAll();
                Mail189App.setMailComponentsEnabled(context, enabled);
            }
            Mail189App.setTrafficComponentsEnabled(context, enabled);
        }
        catch (Exception e)
        {

        }
    }
    
    /**
     * Synchronized on the class to pair with isSyncActive.
     */
    public static synchronized void setSyncActive(boolean value)
    {
        syncActive = value;
    }
    
    /**
     * Both StatFs values are widened to long before multiplying, so large volumes do not overflow;
     * for example 4096-byte blocks with 1,000,000 free blocks give 4,096,000,000 bytes.
     */
    public static long getAvailableBytes(String filePath)
    {
        StatFs stats = new StatFs(filePath);
        long blockSize = stats.getBlockSize();
        long availableBlocks = stats.getAvailableBlocks();
        return blockSize * availableBlocks;
    }
    
    /**
     * 获取当前的活动账户邮箱
     *
     * @return
     */
    public String getActiveAccountEmail()
    {
        // Looks up the active uuid first; if it is empty or names no stored account, the default
        // account's email is used, and null comes back only when neither account exists.
        String result = null;

        String activeUuid = getActiveAccountUuid();
        Account account = null;

        if (!TextUtils.isEmpty(activeUuid) && (account = Preferences.getPreferences(getApplicationContext()).getAccount(activeUuid)) != null)
        {
            result = account.getEmail();
        }

        if (result == null)
        {
            account = Preferences.getPreferences(this).getDefaultAccount();
            if (account != null)
            {
                result = account.getEmail();
            }
        }

        return result;
    };
    
    /**
     * Single-thread pool, so tasks such as the image cache cleanup in onCreate and the avatar and
     * client-info users run one at a time in submission order.
     */
    public synchronized Executor getTaskExecutor()
    {
        if (null == this.taskExecutor)
            this.taskExecutor = Executors.newFixedThreadPool(1);
        return this.taskExecutor;
    }

    public synchronized Executor getSecondaryExecutor()
    {
        if (null == this.secondaryExecutor)
            this.secondaryExecutor = Executors.newFixedThreadPool(1);
        return this.secondaryExecutor;
    }

    /**
     * The only pool here with two threads; its tasks can run concurrently with each other.
     */
    public synchronized Executor getTwoThreadExecutor()
    {
        if (null == this.twoThreadExecutor)
            this.twoThreadExecutor = Executors.newFixedThreadPool(2);
        return this.twoThreadExecutor;
    }

    /**
     * onCreate hands this pool to BackgroundTask as its default executor, so background tasks
     * share one worker thread.
     */
    public synchronized Executor getDefaultExecutor()
    {
        if (this.defaultExecutor == null)
        {
            this.defaultExecutor = Executors.newFixedThreadPool(1);
        }
        return this.defaultExecutor;
    }
    
    public boolean isAppSuspended()
    {
        return appSuspended;
    }
    
    /**
     * Logout closes the ad manager, stops authentication prompts and suspends the app, which also
     * locks the gesture screen and stops LiveService, before recording the exit and clearing the
     * push binding.
     */
    public void logout()
    {
		AdManager.getInstance().close();
		accountNotifyEnabled = false;
        setAppSuspended(true);

        AppStatistic.exitApp();

        PushBindState.getInstance().clearBinding();
    }

    /**
     * MultiDex is installed right after the base context is attached, before onCreate, so classes
     * in secondary dex files can be loaded during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Suspending releases transfers, arms the gesture lock, stops LiveService and refreshes
     * calendar reminders; resuming only starts LiveService again and leaves gestureLocked as it
     * was.
     */
    public void setAppSuspended(boolean suspended)
    {
        appSuspended = suspended;

        if (appSuspended)
        {
            TransferManagerHolder.getInstance().release();
            gestureLocked = true;
            LiveService.stop(this);
            CalendarReminder.refresh();
        }
        else
        {
            LiveService.start(this);
        }

    }
    
    /**
     * When the proxy state says the flow plan must stop or must resume, the locally stored order
     * info and access token for directional flow are deleted; an empty token is then passed to
     * SdkProvider in every case.
     */
    @Override
    public void release()
    {
    	ProxyFlowControl.logDebug("-->Mail189App.\u901a\u77e5\u66f4\u65b0\u6d41\u91cf\u63a7\u63d0\u793a...");
		ProxyState state = ProxyFlowControl.getState();
    	boolean isExpire = state.stopRequired;
    	boolean isUsedOut = state.resumeRequired;
    	if (isExpire || isUsedOut) { // 删除保存到本地的过期状态
    		ProxyFlowControl.logDebug("-->\u5df2\u8fc7\u671f\u6216\u5957\u9910\u6d41\u91cf\u5df2\u7528\u5b8c..."
			+ "isExpire = " + isExpire + ", isUsedOut = " + isUsedOut);
    		DirectionalFlowTask.removeOrderInfo("DirectionalFlowToken");
    		DirectionalFlowTask.removeAccessToken("DirectionalFlowToken");
    	}
    	
    	SdkProvider.get().setToken(new String(""));
    }
    
    /**
     * Change the active account
     *
     * @param uuid the new active account
     */
    public synchronized void setActiveAccount(String uuid)
    {
        // Because && binds tighter than ||, the update runs when no account was active, when the
        // new uuid is empty, or when it differs from the current one. For example, switching from
        // uuid A to B commits A's traffic under A's email and stores B; setting A again while A is
        // active changes nothing.
        if (TextUtils.isEmpty(this.activeAccountUuid)      // first set
            || (TextUtils.isEmpty(uuid)                     // second clear
                || !TextUtils.isEmpty(uuid) // second set
                    && !this.activeAccountUuid.equals(uuid)))
        {
            // Traffic is committed under the previous account's email before the uuid changes; if
            // that uuid no longer matches a stored account, the commit is skipped.
            if(!TextUtils.isEmpty(this.activeAccountUuid)) {
                Account fromAccount = Preferences.getPreferences(this).getAccount(this.activeAccountUuid);
                if(fromAccount != null) {
                    String oriAccountName = fromAccount.getEmail();
                    FlowManager.getInstance().commitFlow(oriAccountName);
                }
            }
            this.activeAccountUuid = uuid;
        }
    }
    
    /**
     * Setup order matters: the account factory is installed before super.onCreate(), K9 is
     * initialized before the cloud SDK that uses K9.app, preferences load before accounts are
     * upgraded, and cloud components are enabled near the end.
     */
    @Override
    public void onCreate()
    {
    	// Secondary processes only need push, so they return before any account, reporting or
    	// receiver setup.
    	if (!CommonUtils.isMainProcess(this)){
    		PushManager.getInstance(this).initPush();
    		return;
    	}
    	
        // Every account created through MailComponents becomes a MailAccount; upgradeAccounts and
        // the password error handler below cast accounts to MailAccount and depend on this.
        MailComponents.getInstance().setAccountFactory(new AccountFactory() {
			
			@Override
			public Account createAccountFor(Preferences preferences, String uuid) {
				return new MailAccount(preferences, uuid);
			}
			
			@Override
			public Account createAccount(Context context) {
				return new MailAccount(Mail189App.this);
			}
		});
    	
        super.onCreate();
        instance = this;
        sContext = this;
        
        registerSignCheckReceiver();
        
    	Helper.init();
    	
    	registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    	
        AppStatistic.startAgent(this);

        // Background tasks get the single-thread default executor from here on.
        BackgroundTask.setDefaultExecutor(Mail189App.this.getDefaultExecutor());

        // The attachment provider URI is built from the authority string resource, so it follows
        // whatever authority the build's resources define.
        AttachmentProvider.CONTENT_URI = Uri.parse("content://" + getString(R.string.attachment_provider_authority));
        
        // Each request for a report listener gets a new AppStatistic instance.
        MailComponents.getInstance().setReportProvider(new ReportListenerProvider() {
			
			@Override
			public ReportListener getReportListener() {
				return new AppStatistic();
			}
		});
		
		if (AppFlavor.isEAccountEnabled()) {
			EAccountHelper.initSdk(K9.app);
		}

        AppStorage.init();

        this.appHelper = NotificationHelper.getInstance(K9.app);

        this.messagingListenerRegistry = MessagingController.getInstance(K9.app);
        this.messagingListenerRegistry.addListener(appHelper);
        
        Mail189App.cloudManager = ReportManager.getInstance();
		Mail189App.cloudManager.start();
		Mail189App.accountSession = FlowManager.getInstance();

        // With no connected network, onWifi and onWifiCached keep their previous values, which are
        // false on a fresh process.
        NetworkInfo info = CommonUtils.getActiveConnectedNetwork(Mail189App.this);
        if (info != null)
        {
            Mail189App.onWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            Mail189App.onWifiCached = onWifi;
        }
        
        if(Mail189App.onWifi){
        	// On Wi-Fi, the current SSID is stored as both the current and the last SSID; any
        	// exception from the Wi-Fi service leaves both as empty strings.
        	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	        if(wifiManager != null){
	        	try {
	        		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            	if(wifiInfo != null){
	            		lastWifiSsid = wifiSsid = wifiInfo.getSSID();
	            	}
				} catch (Exception e) {
					wifiSsid = "";
					lastWifiSsid = "";
				}
	        }
        }
        
        this.appSuspended = false;

        SharedPreferences prefs = Preferences.getPreferences(this).getPreferences();
        Mail189App.loadPreferences(prefs);
        
        CalendarManager.getInstance().init(this, prefs);

        initSharableTasks();
        AdVersionSyncer.getInstance().start(this);
        
        // Avatar image cache and temp cache cleanup runs on the single-thread task executor, off
        // the main thread.
        Mail189App.this.getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ImageCache.getInstance().cleanCache();
				ImageCache.getInstance().cleanTempCache();
			}
		});
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Background operations are forced to ALWAYS and written to preferences on each start,
        // overriding any stored choice.
        K9.setBackgroundOps(K9.BACKGROUND_OPS.ALWAYS);
		
        K9.save(editor);
        editor.commit();

        /**如果支持流量统计则不需要注册此监听器*/
        if(!accountSession.isTrafficSupported()){
        	ListenerHub.getInstance().addListener(accountSession);
        }
        
        // A saved gesture password locks the app at process start, so the gesture screen is
        // expected before mail is shown.
        String password = GesturePasswordStore.loadPassword(this);
      	if(!StringHelper.isBlank(password)){
      		gestureLocked = true;
      	}
        
        MessagingController.getInstance(this).addListener(new MessagingListener()
        {
        	private void broadcastEvent(String action, Account account, String folder,
                    Message message)
            {
                try
                {
                    // URI scheme for the account is "email"
                    // account UUID as first path segment is next
                    // top level folder is third
                    // message UID is the last segment
                    Uri uri = Uri.parse("email://messages/" + account.getAccountNumber() + "/" + Uri.encode(folder) + "/" + Uri.encode(message.getUid()));

                    Intent intent = new Intent(action, uri);
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.ACCOUNT", account.getDescription());
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.FOLDER", folder);
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.SENT_DATE", message.getSentDate());
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.FROM", Address.toString(message.getFrom()));
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.TO", Address.toString(message.getRecipients(Message.RecipientType.TO)));
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.CC", Address.toString(message.getRecipients(Message.RecipientType.CC)));
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.BCC", Address.toString(message.getRecipients(Message.RecipientType.BCC)));
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.SUBJECT", message.getSubject());
                    intent.putExtra("com.cyrovio.mailapp.intent.extra.FROM_SELF", account.isAnIdentity(message.getFrom()));
                    Mail189App.this.sendBroadcast(intent);

                    if (K9.DEBUG)
                    {
                        Log.d("k9", "Broadcasted: action=" + action
                                + " account=" + account.getDescription()
                                + " folder=" + folder
                                + " message uid=" + message.getUid());
                    }
                }
                catch (MessagingException e)
                {
                    // A MessagingException from reading the message's headers or recipients stops
                    // the broadcast; only a warning is logged.
                    Log.w("k9", "Error: action=" + action
                            + " account=" + account.getDescription()
                            + " folder=" + folder
                            + " message uid=" + message.getUid());
                }
            }

            @Override
            public void synchronizeMailboxRemovedMessage(Account account, String folder,
                    Message message)
            {
                broadcastEvent("com.cyrovio.mailapp.intent.action.EMAIL_DELETED", account, folder, message);
            }

            @Override
            public void searchStats(AccountStats stats)
            {
                // A search stats result only sends a refresh broadcast with no data; the stats
                // themselves are not passed on.
                Mail189App.this.sendBroadcast(new Intent("com.cyrovio.mailapp.intent.action.REFRESH_OBSERVER", null));
            }

            @Override
            public void messageDeleted(Account account, String folder, Message message)
            {
                broadcastEvent("com.cyrovio.mailapp.intent.action.EMAIL_DELETED", account, folder, message);
            }
			
            @Override
            public void synchronizeMailboxNewMessage(Account account, String folder,
                    Message message)
            {
                broadcastEvent("com.cyrovio.mailapp.intent.action.EMAIL_RECEIVED", account, folder, message);
            }
            
            @Override
            public void notifyPassWordErrorException(String accountUuid, AuthenticationFailedException e) {
                super.notifyPassWordErrorException(accountUuid, e);
                
                Account account = null;
                if (!TextUtils.isEmpty(accountUuid)) {
    				account = Preferences.getPreferences(K9.app).getAccount(accountUuid);
                    String email = "";
                    if (account != null) {
                    	email = account.getEmail();
                        if(email.toLowerCase().endsWith("@mail.example") && email.contains("@")) {
                            email = email.substring(0,email.indexOf("@"));
                        }
                        
                        TokenCache.getInstance().invalidate(email);
                    }
                }
                
                // The rest runs only while notifications are enabled and the app is in the
                // background.
                if (accountNotifyEnabled && !CommonUtils.isAppInForeground(K9.app)) {
                	boolean isTokenException = false;
                    // For CnAuthenticationException, error code 1 is ignored, code 3 shows a long
                    // toast on the main looper saying the password was changed on another device,
                    // and any other code is treated as a token failure. Every other exception
                    // type, including null, is also treated as a token failure.
                    if (e != null && e instanceof CnAuthenticationException) {
                        CnAuthenticationException ce = (CnAuthenticationException) e;
                        if (ce.getErrorCode() != 1) {
                            if (ce.getErrorCode() == 3) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtils.showLongToast(K9.app,
                                                K9.app.getResources().getString(R.string.token_error_other_device_modify_password));
                                    }
                                });
                                
                            } else {
                                isTokenException = true;
                            }
                        }
                    } else {
                        isTokenException = true;
                    }
                    
                    if (isTokenException) {
                        // Gmail addresses never open the account editor here. With a gesture
                        // password set, the editor opens only while gestureLocked is true; without
                        // one it may open at once.
                        if (!TextUtils.isEmpty(accountUuid) && account != null) {
                            boolean isGmail = account.getEmail().toLowerCase().endsWith("@gmail.com");
                            if (!isGmail) {
                            	String password = GesturePasswordStore.loadPassword(getApplicationContext());
                            	if(!StringHelper.isBlank(password)){
                                	 if(gestureLocked){
                                		 MailAccount acc = (MailAccount)account;
                                		 // shouldPromptPasswordError and markPasswordErrorPrompted
                                		 // are paired so a prompted account is marked before
                                		 // M189AccountEdit starts, which limits repeat prompts to
                                		 // what those MailAccount methods allow.
                                		 if(acc.shouldPromptPasswordError(Preferences.getPreferences(K9.app))){
                                			  acc.markPasswordErrorPrompted(Preferences.getPreferences(K9.app));
                                			  M189AccountEdit.start(K9.app, accountUuid);
                                		 }
                                	 }
                            	}else{
                          		  MailAccount acc = (MailAccount)account;
                          		  if(acc.shouldPromptPasswordError(Preferences.getPreferences(K9.app))){
                          			  acc.markPasswordErrorPrompted(Preferences.getPreferences(K9.app));
                          			  M189AccountEdit.start(K9.app, accountUuid);
                          		  }
                                }
                            }
                        }
                    }
                }
                
            }
        });
        
        // initialize() runs before the cloud SDK setup, which reads K9.app.
        initialize();
        LiveService.init(this);
        // 初始化云SDK
        initEcloudSdk();
        
        MailComponents.getInstance().setTransportFactory(new TransportFactory() {
			
			@Override
			public Transport createTransport(Account account)
					throws MessagingException {
				// Accounts whose email contains "@mail.example" send through
				// AttachmentUploadTransport; all others use the library's default transport.
				if (account.getEmail().contains("@mail.example")) {
					return new AttachmentUploadTransport(account);
				} else {
					return Transport.getInstance(account);
				}
			}
		});
        
        // Every socket is created by a fresh GmailAuthenticatorFactory, whatever the account.
        MailComponents.getInstance().setSocketFactory(new ParamSocketFactory() {
			
			@Override
			public Socket createSocket2(String s, ConnectionSettings connectionsettings)
					throws SocketException, IOException {
				return new GmailAuthenticatorFactory().createSocket2(s, connectionsettings);
			}
		});
        
        // The XOAUTH2 mechanism is registered with the plugin registry before the store factory is
        // installed and before accounts are synced or upgraded below.
        PluginRegistry.getInstance().registerFactory("XOAUTH2", new XOauth2Factory());

		MailComponents.getInstance().setStoreFactory(new StoreFactory() {
			
			@Override
			public Store createRemoteStore(Account account)
					throws MessagingException {
				return Store.getRemoteInstance(account);
			}
			
			@Override
			public LocalStore createLocalStore(Account account, Application app)
					throws MessagingException {
				return Store.getLocalInstance(account, app);
			}
		});
		
		// 注册广播接收器
		final IntentFilter screenOffFilter = new IntentFilter();
		screenOffFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		screenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Registered on the application context and never unregistered in this class, so it lives
		// as long as the process.
		this.registerReceiver(screenStateReceiver, screenOffFilter);
		
		PushManager.getInstance(K9.app).initPush();
		
        // All accounts are synced by BusinessVoCenter before upgradeAccounts rewrites their
        // settings.
        BusinessVoCenter.getInstance().syncAllAccounts(this);
        
        //遍历帐号升级数据库
        upgradeAccounts();
		
		initLogSdk2();

        // Turns on mail and traffic components and restarts reporting; onCreate already started
        // cloudManager above, so start() is called a second time here.
        Mail189App.setCloudEnabled(this, true);
        
		SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");
		// 初始化流量控制信息，增加定向流量
		boolean isDebug = false;
		// The directional gateway and MMSC addresses come from string resources; the numbers 2 and
		// 300 are passed through unchanged, and debug logging is off.
		ProxyFlowControl.initProxy(this, getResources().getString(R.string.directional_gw_addr), getResources().getString(R.string.directional_mmsc_addr), 2, 300, isDebug);

		registerFlowControlReceiver();

		// Network type 1 is logged as "wifi" and 0 as "mobile"; any other value is logged as "no
		// network".
		int nType = CommonUtils.getNetworkType2(this);
		String strNetwrokType = "no network";
		if (nType == 1) {
			strNetwrokType = "wifi";
		} else if (nType == 0) {
			strNetwrokType = "mobile";
		}
		ProxyFlowControl.logDebug("-->Mail189.app onCreate, netWork = " + strNetwrokType);

		// 启动任务队列 
		boolean isNetWorkOk = (CommonUtils.getActiveConnectedNetwork(this) != null);
		// The VIP check task starts only when a network is connected at startup.
		if (isNetWorkOk) {
			initTaskQueue();
		}
    }

    /**
     * Only the flow control receiver is unregistered here; the screen state and signature check
     * receivers stay registered. The statistics agent is released after super.onTerminate().
     */
    @Override
    public void onTerminate()
    {
    	ProxyFlowControl.logDebug("-->Mail189.app onTerminate,");
    	unregisterFlowControlReceiver();
    	
    	super.onTerminate();
        
		AppStatistic.releaseAgent();
    }
    
    /**
	 * 
	 * @return true if the app has been suspended
	 */
	public boolean isSuspended() {
		// Returns the same flag as isAppSuspended; both are read without synchronization.
		return appSuspended;
	}    
    
    /**
     * Synchronized to pair with setActiveAccount; may return null before an account is set or
     * after one is cleared.
     */
    public synchronized String getActiveAccountUuid()
    {
        return this.activeAccountUuid;
    }
    
    /**
     * Enable/disable a large number of services, broadcast receivers etc.<br>
     * 控制组件在手机里面的状态
     */
    public static void setTrafficComponentsEnabled(Context context, boolean enabled)
    {

        // Components are switched only when their state differs from the target. A component in
        // its manifest default state counts as not enabled, so enabling writes ENABLED, while
        // disabling leaves it in its default state.
        PackageManager pm = context.getPackageManager();
      	
      	// Scheduled work is cancelled while the services are still enabled, before the loop below
      	// disables them; a service in its default state gets no cancel call.
      	if(enabled == false && pm.getComponentEnabledSetting(new ComponentName(context, FlowReportService.class)) 
      			== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
    		FlowReportService.actionCancel(context, null);
    	}
      	
      	if(enabled == false && pm.getComponentEnabledSetting(new ComponentName(context, TrafficStatsAddtoDbService.class)) 
      			== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
      		TrafficStatsAddtoDbService.actionCancel(context, null);
    	}
      	
      	Class<?>[] classArray = new Class<?>[] {FlowReportService.class, TrafficStatsAddtoDbService.class, Mail189Receiver.class};
        for (Class<?> clazz : classArray)
        {
        	// DONT_KILL_APP keeps the running process alive while the component state changes.
        	if (enabled != (pm.getComponentEnabledSetting(new ComponentName(context, clazz)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
        		pm.setComponentEnabledSetting(new ComponentName(context, clazz), enabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        	}
        }
        
        // Rescheduling runs after the loop, so it sees the states just written; a service that
        // stays in its default state is not rescheduled.
        if(enabled && pm.getComponentEnabledSetting(
        		new ComponentName(context, FlowReportService.class)) 
        		== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        	FlowReportService.startRescheduleReport(context, null);
        }
        
        if(enabled && pm.getComponentEnabledSetting(
        		new ComponentName(context, TrafficStatsAddtoDbService.class)) 
        		== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        	TrafficStatsAddtoDbService.actionReschedule(context, null);
        }
    }
    
    /**
     * Restores the active account uuid from the given bundle.
     * 
     * @param in
     */
    public void restoreActiveAccount(Bundle in)
    {
        // Sets the field directly, without the lock or the traffic commit done by
        // setActiveAccount; a bundle without "activeAccount" clears the active uuid to null.
        this.activeAccountUuid = in.getString("activeAccount");
    }

    /**
     * Each of these single-key savers commits synchronously on the caller's thread; calling them
     * from the main thread blocks on disk.
     */
    public static void saveCurrentAccount(String uuid, SharedPreferences.Editor editor)
    {
        editor.putString("curr_account_uuid", uuid);
        editor.commit();
    }

    /**
     * Writes a subset of the flags read by loadPreferences, under the same keys; feature switches
     * such as "scan" or "badge" are not written here.
     */
    public static void savePreferences(SharedPreferences.Editor editor)
    {
        editor.putBoolean("introducePage", introducePageShown);
        editor.putInt("upgrade", upgradeState);
        editor.putInt("last_app_vc", lastAppVersionCode);
        editor.putLong("first_use_time", firstUseTime);
        editor.putBoolean("wifi_auto_download_upgrade", wifiAutoDownloadUpgrade);
        editor.putBoolean("gesture_track_show", gestureTrackShow);
        editor.putString("attachmentdefaultpath", K9.getAttachmentDefaultPath());
        editor.putString("default_sender_uuid", defaultSenderUuid);
        editor.putBoolean("mail_mode_simplify", mailModeSimplify);
        editor.putInt("reset_navi_skin_background_position", naviSkinBackgroundPosition);
        editor.putBoolean("authorize_invoice_switch", authorizeInvoiceSwitch);
        editor.commit();
    }

    /**
     * A missing key yields an empty string rather than null.
     */
    public static String getLastAccountUuid(final SharedPreferences prefs)
    {
        return prefs.getString("last_account_uuid", "");
    }

    public static void saveLastAccountUuid(String uuid, SharedPreferences.Editor editor)
    {
        editor.putString("last_account_uuid", uuid);
        editor.commit();
    }

    public String getLastAccountUuid()
    {
        return getLastAccountUuid(Preferences.getPreferences(this).getPreferences());
    }

    public void setLastAccountUuid(String uuid)
    {
        saveLastAccountUuid(uuid, Preferences.getPreferences(this).getPreferences().edit());
    }

    /**
     * A missing key yields an empty string, the same convention as the last and current account
     * getters.
     */
    public static String getUnbindAccountUuid(final SharedPreferences prefs)
    {
        return prefs.getString("unbind_account_uuid", "");
    }

    public static void setUnbindAccountUuid(String uuid, SharedPreferences.Editor editor)
    {
        editor.putString("unbind_account_uuid", uuid);
        editor.commit();
    }

    /** Account settings changed: the mail services are set up again. */
    public static void onAccountsUpdated(Context context)
    {
        // The mail services are configured from the current account settings by K9.
        K9.setServicesEnabled(context);
    }

    /**
     * Forwards to setAutoSync with the same flag.
     */
    public static void setRefreshRequired(boolean required)
    {
        setAutoSync(required);
    }

    /**
     * Forwards to setReady with the same flag.
     */
    public static void setFirstLoad(boolean firstLoad)
    {
        setReady(firstLoad);
    }

    public static long getAvailableSpace(String filePath)
    {
        return getAvailableBytes(filePath);
    }

    public static String getAttachmentDir()
    {
        return K9.getAttachmentDefaultPath();
    }

    /** Names callers use for the task executor when they set up avatar and session loaders. */
    public Executor getAvatarCache()
    {
        return getTaskExecutor();
    }

    public Executor getAvatarLoaderConfig()
    {
        return getTaskExecutor();
    }

    public Executor getClientInfo()
    {
        return getTaskExecutor();
    }

    /**
     * Both network and background callers get the executor returned by getExecutor(), not one of
     * the pools created in this class.
     */
    public Executor getBackgroundExecutor()
    {
        return getExecutor();
    }

    public Executor getNetworkExecutor()
    {
        return getExecutor();
    }

    /**
     * The shared preference loader writes its values first, then the editor is committed
     * synchronously.
     */
    public static void saveSettings(SharedPreferences.Editor editor)
    {
        preferenceLoader.save(editor);
        editor.commit();
    }

    public static void save(SharedPreferences.Editor editor)
    {
        saveSettings(editor);
    }

    public static String getCurrentAccountUuid(final SharedPreferences prefs)
    {
        return prefs.getString("curr_account_uuid", "");
    }

    /**
     * Defaults matter on a first run: gestureTrackShow loads as false even though its field starts
     * true, calendar notify and sync flags load as false despite their true initializers, and the
     * navigation skin position defaults to 6.
     */
    public static void loadPreferences(final SharedPreferences prefs)
    {
    	/**
         * read user's preference from SP;
         */

        firstUseTime = prefs.getLong("first_use_time", 0);
        lastAppVersionCode = prefs.getInt("last_app_vc", 0);
        wifiAutoDownloadUpgrade = prefs.getBoolean("wifi_auto_download_upgrade", true);
        gestureTrackShow = prefs.getBoolean("gesture_track_show", false);

        defaultSenderUuid = prefs.getString("default_sender_uuid", "");
        mailModeSimplify = prefs.getBoolean("mail_mode_simplify", false);
        
        naviSkinBackgroundPosition = prefs.getInt("reset_navi_skin_background_position", 6);
        authorizeInvoiceSwitch = prefs.getBoolean("authorize_invoice_switch",false);

        Mail189App.mailConversationModel = prefs.getBoolean("isMailConversationModel", true);
        Mail189App.replyOriginal = prefs.getBoolean("isReplyOriginal", true);

        // The attachment path falls back to AppStorage's default attachment directory, so
        // AppStorage.init() must have run first, as it does in onCreate.
        K9.setAttachmentDefaultPath(prefs.getString("attachmentdefaultpath", AppStorage.getDefaultAttachmentDirectory().getAbsolutePath()));
        preferenceLoader.load(prefs);
       	// 小红点
        Mail189App.showVipRedicon = prefs.getBoolean("isShowVipRedicon", false);
		Mail189App.showBillInvoiceRedicon = prefs
				.getBoolean("isShowBillInvoierRedicon", false);
		Mail189App.showCalendarAdRedicon = prefs.getBoolean("isShowCalendarAdRedicon", false);
		Mail189App.showVipIcon = prefs.getBoolean("isShowVipIcon", false);
		
		/**
		 *  广告上次展示时间
		 */
		Mail189App.showCalendarAdTime = prefs.getLong("showCalendarAdTime", 0);
		Mail189App.showBillTime = prefs.getLong("showBillTime", 0);
		Mail189App.requestAccountStatusTime = prefs.getLong("requestAccountStatusTime", 0);
		
        Mail189App.showCalendarNotify = prefs.getBoolean("isShowCalendlarNotify", false);
        Mail189App.calSynMailToTel = prefs.getBoolean("isCalSynMailToTel", false);
        Mail189App.calSynTelToMail = prefs.getBoolean("isCalSynTelToMail", false);
        Mail189App.openFreeFlow = prefs.getBoolean("isOpenFreeFlow", true);
        // The key is built from the version name label plus "_isSupportFingerprint", so after an
        // upgrade the flag returns to true until that version stores its own value.
        Mail189App.supportFingerprint = prefs.getBoolean(CommonUtils.getVersionNameLabel(K9.app) + "_isSupportFingerprint", true);
        /**
		 * 免流量
		 */
        Mail189App.freeFlow = prefs.getBoolean("freeFlow", false);
        
        Mail189App.scanEnabled = prefs.getBoolean("scan", false);
        Mail189App.kyEnabled = prefs.getBoolean("ky", false);
        Mail189App.qosSpeedup = prefs.getBoolean("qos_speedup", false);
        Mail189App.badgeEnabled = prefs.getBoolean("badge", false);
        Mail189App.signetEnabled = prefs.getBoolean("signet", true);
        Mail189App.superVipEnabled = prefs.getBoolean("superVip", false);

        Mail189App.enterpriseSwitchEnabled = prefs.getBoolean("enterpriseSwitch", true);
        Mail189App.gatewayEnabled = prefs.getBoolean("gateway", true);
        Mail189App.subjectModeEnabled = prefs.getBoolean("subjectMode", true);
        Mail189App.personMoreEnabled = prefs.getBoolean("personMore", true);

        Mail189App.pushWindowEnabled = prefs.getBoolean("pushWindow", false);
        Mail189App.marketingAdsWindowEnabled = prefs.getBoolean("marketingAdsWindow", false);
		Mail189App.signetOpened = prefs.getBoolean("isOpenSignet", false);
		Mail189App.introducePageShown = prefs.getBoolean("introducePage", false);
		Mail189App.upgradeState = prefs.getInt("upgrade", 0);

    }
    
    /**
	 * set/unset components that are enabled/disabled while toggling the mail
	 * service
	 */
	public static void setMailComponentsEnabled(Context context, boolean enabled) {

		// Follows the same pattern as the traffic components: MailService is cancelled while still
		// enabled, only components whose state differs are switched, and MailService is reset
		// after it is enabled again.
		PackageManager pm = context.getPackageManager();
		Class<?>[] classArray = new Class<?>[] { BootReceiver.class,
				MailService.class, CoreReceiver.class, PushService.class,
				SleepService.class };
		
		if(enabled == false && pm.getComponentEnabledSetting(new ComponentName(context, MailService.class)) 
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			MailService.actionCancel(context, null);
		}

		for (Class<?> clazz : classArray) {
			// Components in their manifest default state are left alone when disabling, since only
			// an explicit ENABLED state counts as enabled.
			if(enabled != (pm.getComponentEnabledSetting(new ComponentName(context, clazz)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)){
				pm.setComponentEnabledSetting(
						new ComponentName(context, clazz),
						enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
		
		if(enabled && pm.getComponentEnabledSetting(
				new ComponentName(context, MailService.class)) 
				== PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			// Reset runs only when MailService ended up explicitly enabled, so a disabled or
			// default-state service is not started.
			MailService.actionReset(context, null);
		}

	}
    
    /**
     * Saves the active account uuid into the given bundle.
     * 
     * @param out
     */
    public void saveActiveAccount(Bundle out)
    {
        // Nothing is written when no account is active, so restoreActiveAccount then reads null
        // for the missing key.
        if (this.activeAccountUuid != null)
        {
            out.putString("activeAccount", this.activeAccountUuid);
        }
    }
}
