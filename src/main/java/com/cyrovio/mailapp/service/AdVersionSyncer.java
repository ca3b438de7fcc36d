/*
 * Keeps the locally cached marketing-ad data in step with the ad version the mail API reports.
 * getInstance hands out one shared syncer. start stores the context and launches a worker thread
 * that syncs once, then arms a two-minute Timer task that only opens a ConditionVariable; the
 * worker loops blocking on that condition, so each timer firing leads to exactly one more sync on
 * the worker thread. Each sync builds a client for the current account (or the first one),
 * compares the server's ad version with the stored one and, if they differ, wipes the ad data of
 * every account before notifying listeners.
 */
package com.cyrovio.mailapp.service;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AdVersionSyncer {
	private Context context;

	private Thread syncThread;
	/**
	 * Read by the worker loop before each wait; once true, the loop ends after its current cycle.
	 */
	private boolean stopped;

	private boolean debugEnabled = false;
	private Timer timer = new Timer();

	/**
	 * Handshake between the Timer thread and the worker: the TimerTask opens it, and the worker
	 * blocks on it and then closes it again.
	 */
	private ConditionVariable syncCondition = new ConditionVariable();


	private static AdVersionSyncer instance;

	private AdVersionSyncer() {}

	/**
	 * 从服务器同步广告相关版本信息
	 */
	private void syncAdVersion() {
		Account[] accounts = Preferences.getPreferences(context).getAccounts();
		// With no accounts there is nothing to build a client from, so the sync is skipped; the
		// worker still re-arms the timer afterwards.
		if (null==accounts || accounts.length == 0) {
			log("还没添加任何账号");
			return;
		}
		
		try {
			Account activeAccount = AccountUtils.getCurrentAccount(context); 
			if(activeAccount==null){
				activeAccount = accounts[0];
			}
			MailApiClient client = null;
			// Accounts for which is189Account is true need the user name as well as the email to
			// build their client.
			if (AccountUtils.is189Account(activeAccount)) {
				String userName = CommonUtils.getAccountUserName(activeAccount);
				client = MailApiClient.create189Client(activeAccount.getEmail(), userName);
			} else {
				client = MailApiClient.createClient(activeAccount.getEmail());
			}
			
			DataVersionInfo dataVersion = client.getDataVersionInfo();
			// A server version that is either higher or lower counts as stale; only an equal
			// version leaves local data untouched.
			if(AdActivityTask.getDataVersion("MarketingActivity") != dataVersion.adVersion){
				log("版本号不一致，清理数据");
				// Every stored account is reset, not only the one used for the request. Writing 0
				// clears each account's stored last request time.
				for (Account account : accounts) {
					log("清理账号 " + account.getEmail() + " 数据");
					//清理数据
					AdActivityTask.resetMarketingAds(account.getEmail(), AccountUtils.is189Account(account));
					// 清空最后请求广告时间
					AdActivityTask.saveLastTime("MarketingActivity", 0L, AccountUtils.is189Account(account), account.getEmail());
				}
				
				log("数据清理完毕，通知界面重新刷新加载广告");
				// 通知更新广告
				SdkProvider.get().notifyDataVersionChanged(dataVersion);
				
			} else {
				log("广告版本号一致");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arms a one-shot task 120000 ms from now. The task only opens syncCondition, so the sync
	 * itself runs on the worker thread and not on the Timer thread.
	 */
	private void scheduleNextSync() {
		long nextSyncNeededAt = System.currentTimeMillis() + 2 * 60 * 1000;
		if (timer == null) {
			timer = new Timer();
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				syncCondition.open();
			}
		};
		timer.schedule(task, 2 * 60 * 1000);
		log("已设置下次自动同步时间为:" + nextSyncNeededAt);
	}

	private void log(String msg) {
		if (debugEnabled) {
			Log.d("RefreshActivities", msg);
		}
	}

	/**
	 * synchronized so that concurrent first calls cannot create two syncers.
	 */
	public static synchronized AdVersionSyncer getInstance() {
		if (instance == null) {
			instance = new AdVersionSyncer();
		}
		return instance;
	}

	/**
	 * Each call starts another worker thread. The context must be set before that thread's first
	 * sync reads it.
	 */
	public void start(Context context) {
		this.context = context;

		syncThread = new Thread(new Runnable() {

			@Override
			public void run() {
				log("初始化时执行一次广告版本号同步");
				syncAdVersion();
				log("同步请求结束");
				scheduleNextSync();

				while (!stopped) {
					log("等待同步请求...");
					// block returns at once if a timer task already opened the condition; close
					// then resets it so the next pass waits for the next firing.
					syncCondition.block();
					syncCondition.close();
					log("收到来自自动同步的请求");
					syncAdVersion();
					log("同步请求结束");
					scheduleNextSync();

				}

			}
		});

		syncThread.start();
	}

}
