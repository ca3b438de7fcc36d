/*
 * Runs a background loop that asks the mail API to speed up the account's connection on LTE, at
 * most once per ten minutes. requestSpeedup wakes the worker through a ConditionVariable; the
 * worker fetches and stores the account's switch info, checks the global and per-account switches,
 * finds a local IPv4 address, calls requestSpeedUp and stores the outcome with a timestamp.
 * Afterwards it refreshes the badge and sets an alarm ten minutes ahead for this account's uuid.
 * startWorker must run before requests are served. Persisted state lives in the REPORT_INFO
 * preferences, and the static speedupOn flag is shared by every instance.
 */
package com.cyrovio.mailapp.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Log;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.FileLogger;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.QosSpeedUpInfo;
import com.fsck.k9.K9;
import com.google.gson.Gson;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class QosSpeedupManager {
	
	private Context context;
	/**
	 * Starts closed so the worker blocks until the first requestSpeedup; the worker closes it
	 * after each wake-up, so several opens before it wakes collapse into one pass.
	 */
	private ConditionVariable requestSignal = new ConditionVariable(false);
	private MailApiClient mailApi;
	private CalendarAccount account;
	private boolean stopped = false;
	private Thread worker;
	/**
	 * requestSpeedup only tests for 2, to skip a request while a pass is already talking to the
	 * server.
	 */
	private int state = 0;		// 0-空闲  1-等待中  2-执行中
	private boolean debugLog = false;
	/**
	 * Static, so isSpeedupEnabled and every instance see the last outcome; each constructor
	 * reloads it from stored state and the worker clears it before each API call.
	 */
	public static boolean speedupOn = false;
	
	public QosSpeedupManager(Context context, CalendarAccount account) {
		this.context = context;
		this.account = account;
		// The account is dereferenced at once, so it must not be null; the API client is bound to
		// its email and password.
		mailApi = MailApiClient.create(this.account.getAccountEmail(), this.account.getPassword());
		// Restores the on state from a result saved no more than ten minutes ago, so a new
		// instance inside that window keeps it.
		speedupOn = isSpeedupValid();
	}
	
	/**
     * 当前是否处于提速状态
     * @return
     */
    public static boolean isSpeedupEnabled() {
    	// The stored flag counts only after every gate passes: LTE network, an active account,
    	// saved switch info with both visible and turnOn equal to 1.
    	if(!CommonUtils.isLteNetwork(K9.app)) {
    		return false;
    	}
    	CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
    	if(account == null) {
    		return false;
    	}
    	QosAccountSwitchInfo.SwitchInfo info =  QosSpeedupManager.loadAccountSwitchInfo(account);
    	if(info == null) {
    		return false;
    	}
    	if(info.visible != 1 || info.turnOn != 1) {
    		return false;
    	}
        return speedupOn;
    }
    
    /**
     * 设置下次提速时间
     */
    private void scheduleNextSpeedup() {
		// Ten minutes ahead: 1000*60*10 = 600000 ms, the same window the throttle uses before each
		// API call.
		long nextTime = System.currentTimeMillis() + 1000*60*10;
		QosAlarmScheduler.getInstance().scheduleAlarm(context, getAlarmUuid(), nextTime);
		log("已设置下次qos提速请求时间为:" + nextTime);
    }
    
    /**
	 * 获取加速开启启动时间
	 * @return
	 */
	public static long getLastSpeedupTime() {
		// Zero when no speed-up result has been saved yet, which lets the throttle check pass.
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			return prefs.getLong("QOS_SPEEDUP_TIME", 0);
		}
	}
	
	/**
	 * Walks every interface and returns the first IPv4 address that is not loopback; IPv6 and
	 * loopback addresses are passed over, and null comes back when none is found or the
	 * enumeration throws.
	 */
	private String getLocalIp(){
		String ip = null;
		try {
			Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
			while(niEnum.hasMoreElements()) {
				NetworkInterface ni = niEnum.nextElement();
				Enumeration<InetAddress> iaEnum = ni.getInetAddresses();
				while (iaEnum.hasMoreElements()) {
					InetAddress ia = iaEnum.nextElement();
					ip = ia.getHostAddress();
					if (!ia.isLoopbackAddress()) {
						if(ia instanceof Inet4Address){
							return ip;
						}
					}
				}
			}
		} catch(Exception e) {
			// do nothing
		}
		return null;
	}
	
	/**
	 * 判断当前提速是否有效
	 * @return
	 */
	public static boolean isSpeedupValid() {
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			boolean type = prefs.getBoolean("QOS_SPEEDUP_TYPE", false);
			long time = prefs.getLong("QOS_SPEEDUP_TIME", 0);
			// Time 0 means no result was ever saved.
			if(time == 0) {
				return false;
			}
			// Stale after ten minutes: a result saved 600001 ms ago gives false, one saved 600000
			// ms ago still returns the stored type.
			if(System.currentTimeMillis() - time > 10*60*1000) {
				return false;
			}
			return type;
		}
	}
	
	private String getAlarmUuid() {
		// The alarm receiver compares against this same string, giving each account one alarm slot
		// in the scheduler.
		return account.getUuid() + "_qos";
	}
	
	/**
	 * 请求qos提速
	 * @return
	 */
	public boolean requestSpeedup() {
		log("requestQosSpeedup");
		// The running pass will refresh state itself, so the call only reports success; the result
		// is true in every case.
		if(state == 2) {
			log("正在提速请求中，不需要重复请求");
			return true;
		}
		synchronized (this) {
			state = 1;
		}
		// If the worker is not yet blocked, the open stays latched and its next block returns at
		// once.
		requestSignal.open();
		return true;
	}
	
	/**
	 * 通知界面刷新qos图标状态
	 * @return
	 */
	public boolean notifyIconOff() {
		log("通知界面刷新qos图标状态为关闭");
		// Only pushes the stored switch info to the badge; speedupOn and the saved state are left
		// as they are.
		if (QosSpeedupManager.loadAccountSwitchInfo(account) != null) {
			SdkProvider.get().updateBadge(QosSpeedupManager.loadAccountSwitchInfo(account));
		}
		return true;
	}
	
	/**
	 * 开始qos提速的工作线程
	 * @return
	 */
	public boolean startWorker(){
		synchronized (this) {
			// Each call starts a new thread looping while stopped is false, and also sets an alarm
			// from the calling thread.
			worker = new Thread(new Runnable(){
				
				@Override
				public void run() {
					while(!stopped){
						log("等待提速请求");
						state = 1;
						// Waits until requestSpeedup opens the signal; closing it right after
						// re-arms it for the next wait.
						requestSignal.block();
						requestSignal.close();
						log("开始执行qos提速");
						
						// Each continue in this loop goes straight back to waiting, skipping the
						// state reset, badge refresh and rescheduling at the end.
						if(!CommonUtils.isLteNetwork(context)){
							log("当前不是4G网络，无需开启qos提速");
							continue;
						}
						
						if(!Mail189App.qosSpeedup){
							// With the global switch off, speedupOn is cleared so isSpeedupEnabled
							// reports false.
							speedupOn = false;
							log("qos提速总开关是关闭的，无需开启qos提速");
							continue;
						}
						
						// 判断用户qos提速开关信息
						synchronized (this) {
							state = 2;
						}
						// Labelled block: break request leaves it after a failed fetch but, unlike
						// continue, still runs the reset, badge refresh and rescheduling below.
						request: {
						try {
							log("start 获取用户qos提速开关信息");
							QosAccountSwitchInfo info = mailApi.getQosSwitchInfo();
							log("end 获取用户qos提速开关信息");
	            			if(info == null || info.errorCode != 0){
	            				log("获取用户qos提速开关信息失败");
	            				break request;
	            			}
	            			
	            			// Saves the fresh info, then reloads it so a turn-on choice saved by
	            			// saveAccountTurnOn overrides the server's turnOn.
	            			QosSpeedupManager.saveAccountSwitchInfo(account, info.data);
	            			QosAccountSwitchInfo.SwitchInfo switchInfo = QosSpeedupManager.loadAccountSwitchInfo(account);

	        				// A null reload does not stop the attempt; only an explicit 0 in
	        				// visible or turnOn does.
	        				if(switchInfo != null && (switchInfo.visible == 0 || switchInfo.turnOn == 0)) {
	        					log("不符合开启qos提速条件 ： visible = " + switchInfo.visible +"  turnOn = " + switchInfo.turnOn );
	        					continue;
	        				}

							// 开启qos提速
							log("start 开启qos提速");
							String ip = getLocalIp();
							if(TextUtils.isEmpty(ip)){
								log("获取ip失败");
								continue;
							}else{
								long last = QosSpeedupManager.getLastSpeedupTime();
								// Throttle on the stored time: a result saved five minutes ago
								// gives 300000 <= 600000 and skips; with nothing saved, last is 0
								// and the call proceeds.
								if(System.currentTimeMillis()-last <= 10 * 60 * 1000) {
									log("提速接口10分钟内不能重复调用");
									continue;
								}else{
									try {
										// Cleared first so an exception or a null reply leaves it
										// false.
										speedupOn = false;
										log("获取ip成功 : " + ip);
										QosSpeedUpInfo speedupInfo = mailApi.requestSpeedUp(ip, "", "");
										log("end 开启qos提速 提速账号 : " + account.getAccountEmail());
										if(speedupInfo != null) {
											if(speedupInfo.errorCode == 0) {
												speedupOn = true;
												log("开启qos提速开启成功");
											} else {
												log("开启qos提速开启失败 errorCode : " + speedupInfo.errorCode + "  messag : " + speedupInfo.message );
											}
										}
									} catch (Exception e) {
										// Exceptions from requestSpeedUp stop here, so the outcome
										// is still saved below.
										e.printStackTrace();
									}
									
									//本地保存提速状态
									saveSpeedupState(speedupOn);
								}
							}
						} catch (Exception e) {
							// Covers failures in fetching or saving switch info; the loop then
							// goes on to the reset and rescheduling.
							log("获取用户qos提速开关信息或者开启qos提速出现异常");
							e.printStackTrace();
						} 
						}

						synchronized (this) {
							state = 0;
						}

						log("通知界面刷新qos图标状态为打开");
						// Refreshes the badge from stored switch info, skipped when none is saved.
						if (QosSpeedupManager.loadAccountSwitchInfo(account) != null) {
							SdkProvider.get().updateBadge(QosSpeedupManager.loadAccountSwitchInfo(account));
						}

						//重新设定定时器（提速后需要更新定时信息）
						scheduleNextSpeedup();
					}
				}
				
			});
			worker.start();
			
			// The first alarm is set ten minutes ahead right away, independent of the worker's
			// first pass.
			scheduleNextSpeedup();
			
			return true;
		}
	}
	
	private void log(String value) {
		// Writes to logcat and the file log only when debugLog is true; it starts false.
		if(debugLog) {
			Log.d("hong_test", value);
			FileLogger.getInstance().writeLine(value);
		}
	}
	
	/**
	 * 保存提速状态
	 * @param success
	 */
	public static void saveSpeedupState(boolean success) {
		// The time is stamped whatever the result, so a failed attempt also starts the ten-minute
		// throttle and counts for isSpeedupValid.
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("QOS_SPEEDUP_TYPE", success);
			editor.putLong("QOS_SPEEDUP_TIME", System.currentTimeMillis());
			editor.commit();
		}
	}
	
	/**
	 * 保存用户的qos提速开关信息
	 * @param account
	 * @param info
	 */
	public static void saveAccountSwitchInfo(CalendarAccount account, QosAccountSwitchInfo.SwitchInfo info) {
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		Gson parser = new Gson();
		// A null info serializes to the JSON text null, which loads back as null.
		String value = parser.toJson(info);
		synchronized (prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			// The key is suffixed with the account uuid, giving one entry per account.
			editor.putString("ACCOUNT_QOS_SWITCH" + account.getUuid(), value);
			editor.commit();
		}
	}
	
	/**
	 * 读取用户qos提速开关信息
	 * @param account
	 * @return
	 */
	public static QosAccountSwitchInfo.SwitchInfo loadAccountSwitchInfo(CalendarAccount account) {
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		String value;
		boolean update;
		boolean type;
		synchronized (prefs) {
			// The empty default makes Gson return null for an account with nothing saved.
			value = prefs.getString("ACCOUNT_QOS_SWITCH" + account.getUuid(), "");
			// The override keys carry no uuid, so a choice saved by saveAccountTurnOn applies to
			// any account loaded.
			update = prefs.getBoolean("ACCOUNT_TURNON_ACTION", false);
			type = prefs.getBoolean("ACCOUNT_TURNON_TYPE", false);
		}
		Gson parser = new Gson();
		QosAccountSwitchInfo.SwitchInfo info = null;

		try {
			info = parser.fromJson(value, QosAccountSwitchInfo.SwitchInfo.class);
			if(info == null) {
				return info;
			}
			// Without a saved user choice the server's turnOn is kept; with one, turnOn becomes 1
			// for true or 0 for false.
			if(!update) {
				return info;
			}
			info.turnOn = type ? 1 : 0;
		} catch (Exception e) {
			// Malformed JSON yields null, since info is still unassigned when parsing throws.
			return info;
		}
		return info;
	}
	
	public static void saveAccountTurnOn(boolean on) {
		SharedPreferences prefs = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			// Marks that a user choice exists; from then on loadAccountSwitchInfo puts the stored
			// type in place of the server's turnOn.
			editor.putBoolean("ACCOUNT_TURNON_ACTION", true);
			editor.putBoolean("ACCOUNT_TURNON_TYPE", on);
			editor.commit();
		}
	}
}
