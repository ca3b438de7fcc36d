/*
 * Shows a guide screen listing related email accounts, marks the ones already set up on the
 * device, and lets the user log into the rest, add a new account, or go on to the mail inbox. The
 * start method writes the list as JSON into the launching intent. The onCreate method builds the
 * views first, so the adapter exists before onNewIntent parses that JSON and refreshes the list.
 * If there is nothing to show, onNewIntent skips the screen and goes straight to the inbox. The
 * first time the screen opens, it also shows a one-time declaration dialog and sets the logging
 * user id.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.cn21log.CLogProxyManager;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.adapter.LoginGuideAdapter;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MailAccountsLoginGuideActivity extends K9Activity
  implements View.OnClickListener, LoginGuideAdapter.OnLoginGuideClickListener
{
	/**
	 * Holds the list parsed from the current intent; onNewIntent replaces it each time a new
	 * intent arrives.
	 */
	private ArrayList<LoginGuideInfo> guideInfos;
	private LinearLayout addAccountLayout;
	private RecyclerView accountRecycler;
	private LinearLayoutManager layoutManager;
	private LoginGuideAdapter guideAdapter;
	private RelativeLayout enterMainLayout;
	/**
	 * Created only while the declaration preference flag is unset; otherwise it stays null.
	 */
	private AlertDialog declareDialog;

	/**
	 * Marks entries whose email matches a local account. This only ever sets isLogined to true and
	 * never clears it.
	 */
	private void refreshGuideList(ArrayList<LoginGuideInfo> guideInfos)
	{
		if ((guideInfos == null) || (guideInfos.size() <= 0))
			return;
		Account[] accounts = Preferences.getPreferences(this).getAccounts();
		if ((accounts == null) || (accounts.length <= 0))
			return;
		for (LoginGuideInfo guideInfo : guideInfos)
			for (Account account : accounts)
			{
				String email = account.getEmail();
				if (!(email.equals(guideInfo.email)))
					continue;
				guideInfo.isLogined = true;
				break;
			}
		// Accounts that are already logged in come first
		Collections.sort(guideInfos, new Comparator<LoginGuideInfo>()
		{
			@Override
			public int compare(LoginGuideInfo loginGuideInfo1, LoginGuideInfo loginGuideInfo2) {
				boolean guide1Logined = loginGuideInfo1.isLogined;
				boolean guide2Logined = loginGuideInfo2.isLogined;

                if (guide1Logined != guide2Logined) {
					return guide1Logined ? -1 : 1;
				}

				return 0;
			}
		});
		// The adapter is null only if initViews has not run yet, and then the view is not updated.
		if (this.guideAdapter != null)
		{
			this.guideAdapter.setAccounts(guideInfos);
			this.guideAdapter.notifyDataSetChanged();
		}
	}

	private void enterMainFunction()
	{
		AppStatistic.trackEvent(this, "SubaccountLoginEnterMail");
		Account currentAccount = AccountUtils.getCurrentAccount(this);
		// When the adapter reports more than one logged-in entry, the inbox of the default account
		// opens; otherwise the current account's inbox opens. If neither applies, the activity
		// just finishes.
		if ((this.guideAdapter != null) && (this.guideAdapter.getLoggedInCount() > 1))
		{
			Account defaultAccount = Preferences.getPreferences(this).getDefaultAccount();
			MainFunctionActivity.startFolder(this, defaultAccount, defaultAccount.getInboxFolderName());
		}
		else if (currentAccount != null) {
			MainFunctionActivity.startFolder(this, currentAccount, currentAccount.getInboxFolderName());
		}
		finish();
	}

	private void initViews()
	{
		this.addAccountLayout = ((LinearLayout)findViewById(IdRes.add_account_layout));
		this.addAccountLayout.setOnClickListener(this);
		this.accountRecycler = ((RecyclerView)findViewById(IdRes.account_recycler));
		this.layoutManager = new LinearLayoutManager(this);
		this.accountRecycler.setLayoutManager(this.layoutManager);
		this.accountRecycler.setHasFixedSize(true);
		this.guideAdapter = new LoginGuideAdapter();
		this.guideAdapter.setOnItemClickListener(this);
		this.accountRecycler.setAdapter(this.guideAdapter);
		this.enterMainLayout = ((RelativeLayout)findViewById(IdRes.enter_main_layout));
		this.enterMainLayout.setOnClickListener(this);
		// The declaration dialog is shown only until the user has confirmed it once
		if (!(CommonUtils.getPrefBoolean(this, "account_login_guide_declare")))
		{
			this.declareDialog = new AlertDialog.Builder(this).create();
			View view = LayoutInflater.from(this).inflate(LayoutIds.login_guide_declare_dialog, null);
			((LinearLayout)view.findViewById(IdRes.declare_confirm_layout)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CommonUtils.markPrefFlag(MailAccountsLoginGuideActivity.this, "account_login_guide_declare");
					MailAccountsLoginGuideActivity.this.declareDialog.dismiss();
				}
			});
			this.declareDialog.setView(view);
			this.declareDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					CommonUtils.markPrefFlag(MailAccountsLoginGuideActivity.this, "account_login_guide_declare");
					dialog.dismiss();
				}
			});
			// Touches outside the dialog do not close it, so it can only be closed with the
			// confirm view or a back-key cancel.
			this.declareDialog.setCanceledOnTouchOutside(false);
			// The dialog is shown after 1000 ms, and the check skips showing it if the activity is
			// already finishing by then.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!(MailAccountsLoginGuideActivity.this.isFinishing()))
						MailAccountsLoginGuideActivity.this.declareDialog.show();
				}
			}
			, 1000L);
		}
	}

	private void logSetUserId()
	{
		String uid = AppStatistic.getUserIds(this);
		CalendarAccount calendarAccount = CalendarManager.getInstance().getActiveAccount();
		if ((calendarAccount != null) && (calendarAccount.getAccountEmail().indexOf("@189.cn") >= 0))
		{
			 String mobile = calendarAccount.getAccountEmail().substring(0, calendarAccount.getAccountEmail().indexOf("@189.cn"));
			 CLogProxyManager.getInstance().setUserId(uid, mobile);
			 CLogProxyManager.getInstance().log(1, "MailAccountsLoginGuideActivity", "logSdkSetUserId() -> setUserId,userId=" + uid + ",phoneNumber=" + mobile);
		}
	}

	// Back navigation is disabled on this screen
	@Override
	public void onBackPressed()
	{
	}

	@Override
	public void onClick(View v)
	{
		if (v == this.enterMainLayout)
			enterMainFunction();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_mail_accounts_login_guide);
		// This must run before onNewIntent, because refreshGuideList pushes data into the adapter
		// created here.
		initViews();
		onNewIntent(getIntent());
		logSetUserId();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// A missing extra, unparsable JSON, or an empty list all give null here, and then the
		// screen closes and the inbox opens instead.
		this.guideInfos = parseGuideInfoList(getIntent().getStringExtra("related_email_info"));
		if (this.guideInfos == null)
		{
			finish();
			enterMainFunction();
		}
		else
		{
			refreshGuideList(this.guideInfos);
		}
	}

	/**
	 * Writes the list as JSON under the same extra key that onNewIntent reads back through
	 * parseGuideInfoList.
	 */
	public static void start(Activity activity, ArrayList<LoginGuideInfo> guideInfos)
	{
		Intent intent = new Intent(activity, MailAccountsLoginGuideActivity.class);
		intent.putExtra("related_email_info", toJson(guideInfos));
		activity.startActivity(intent);
	}

	@Override
	public void onItemClick(View view, LoginGuideInfo loginGuideInfo)
	{
		// An entry with an empty email acts as the add-account item. Entries that are already
		// logged in do nothing when clicked.
		if (TextUtils.isEmpty(loginGuideInfo.email))
		{
			AppStatistic.trackEvent(this, "SubaccountLoginAddAccount");
			MailSetCustomActivity.openLoginChild(this, 7, 4, "");
		}
		else if (!(loginGuideInfo.isLogined))
		{
			// Addresses ending in "@189.cn" open the login screen with different arguments than
			// other addresses, and both pass the email along to pre-fill it.
			if (loginGuideInfo.email.endsWith("@189.cn"))
				MailSetCustomActivity.openLoginChild(this, 0, 5, loginGuideInfo.email);
			else
				MailSetCustomActivity.openLoginChild(this, 7, 5, loginGuideInfo.email);
		}
	}

	private static String toJson(ArrayList<LoginGuideInfo> source)
	{
		Gson jsonParser = new Gson();
		return jsonParser.toJson(source);
	}

	/**
	 * Returns null unless the result is a non-empty list, so callers only need a null check. Parse
	 * exceptions are printed and swallowed.
	 */
	private static ArrayList<LoginGuideInfo> parseGuideInfoList(String jsonText)
	{
		Gson jsonParser = new Gson();
		try
		{
			ArrayList<LoginGuideInfo> guideInfos = jsonParser.fromJson(jsonText, new TypeToken<ArrayList<LoginGuideInfo>>()
			{
			}
			.getType());
			if ((guideInfos != null) && (guideInfos.size() > 0))
				return guideInfos;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
