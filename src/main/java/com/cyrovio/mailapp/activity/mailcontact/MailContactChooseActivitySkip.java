/*
 * Shows one contact fragment picked from the launch extras: contact search, adding an address to a
 * contact, or the general contact chooser. onCreate reads the extras, resolves an account, then
 * builds one fragment transaction into the container and commits it. Back presses and activity
 * results go to whichever fragment onCreate created, and back closes the activity when that
 * fragment's handler returns true.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * 应用页选择联系人
 */

public class MailContactChooseActivitySkip extends K9Activity {
	private FragmentTransaction fragmentTransaction;
	private ContactChooseFragment contactChooseFragment;
	private MailContactActivity mailContactFragment;

	private Account account;
	private String accountUuid;
	private long groupId;
	/** 联系人选择类型 */
	private int chooseType;
	/** 直接去哪一个界面 */
	private String directlyInto;
	/** 是否查询手机通讯录 */
	private boolean smsChoose;
	private boolean isContactAddTo;
	private String emailAddTo;
	private boolean isContactSearch;
	private String contactSearchStr;
	private String groupName;

	/**
	 * Starts in search mode with request code 0. The extra keys must match the ones onCreate
	 * reads, or the activity falls through to chooser mode.
	 */
	public static void startContactSearch(final Activity activity, Account account, String contactSearchStr) {
		Intent i = new Intent(activity, MailContactChooseActivitySkip.class);
		i.putExtra("contact_account_uuid", account.getUuid());
		i.putExtra("extra_contact_search", true);
		i.putExtra("extra_contact_search_str", contactSearchStr);
		activity.startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only search and add-to modes set this field, so in chooser mode results go straight to
		// the superclass.
		if(mailContactFragment != null && !mailContactFragment.isDestroyed()) {
			mailContactFragment.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Stays true when no fragment intercepts, so back still closes the activity. If both
		// fragments existed, the second result would win, but onCreate creates only one.
		boolean canFinish = true;
		if(contactChooseFragment != null && !contactChooseFragment.destroyed) {
			canFinish = contactChooseFragment.handleBackPressed();
		}
		
		if(mailContactFragment != null && !mailContactFragment.destroyed) {
			canFinish = mailContactFragment.handleBackPressed();
		}
		
		if(canFinish) {
			finish();

			// 兼容高版本退出动画
			if (Build.VERSION.SDK_INT >= 5) {
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.contactChooseSkip);

		final Intent intent = getIntent();
		accountUuid = intent.getStringExtra("contact_account_uuid");
		// A missing group comes through as -1, the same value that search and add-to modes pass
		// explicitly.
		groupId = intent.getLongExtra("groupId", -1L);
		chooseType = intent.getIntExtra("contact_choose_type", 0);
		directlyInto = intent.getStringExtra("directly_into");
		// Phone contact lookup is on unless the caller turns it off.
		smsChoose = intent.getBooleanExtra("sms_choose", true);
		isContactAddTo = intent.getBooleanExtra("is_contact_add_to", false);
		isContactSearch = intent.getBooleanExtra("extra_contact_search", false);
		contactSearchStr = intent.getStringExtra("extra_contact_search_str");
		emailAddTo = intent.getStringExtra("email_add_to");

		// The account comes from the given uuid, then from Account189Helper's default, then from
		// the preferences' default account.
		if(!TextUtils.isEmpty(accountUuid)) {
			this.account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
		} else {
			this.account = Account189Helper.findDefault189Account();
			if(this.account == null) {
				this.account = Preferences.getPreferences(getApplicationContext()).getDefaultAccount();
			}
		}

		groupName = intent.getStringExtra("groupName");

		//选择模式
		if(isContactSearch) {
			// Search is checked first, so it wins when both the search and add-to flags are set.
			mailContactFragment = new MailContactActivity();
			mailContactFragment.configure(false, "", true, contactSearchStr, -1L, true);

			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(IdRes.fragmentContainer, mailContactFragment);
		} else if(isContactAddTo) {
			mailContactFragment = new MailContactActivity();
			mailContactFragment.configure(true, emailAddTo, false, "", -1L, true);

			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(IdRes.fragmentContainer, mailContactFragment);
		} else {
			contactChooseFragment = new ContactChooseFragment();
			// The chooser receives the raw uuid extra, which may be empty, rather than the account
			// resolved above.
			contactChooseFragment.setup(getApplicationContext(), accountUuid, groupId, chooseType, directlyInto, smsChoose, groupName);

			fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(IdRes.fragmentContainer, contactChooseFragment);
		}

		// Every branch assigns fragmentTransaction, so exactly one replace is committed here.
		fragmentTransaction.commit();
	}
}
