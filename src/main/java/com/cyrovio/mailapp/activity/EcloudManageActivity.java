/*
 * Opens cloud file management for the account whose uuid arrives in the "account" extra. If a
 * non-empty path list comes in "EXTRA_FILE_URI", as startWithFiles supplies, the fragment is
 * created with 6 and the list. Otherwise it gets 3, a folder id and a folder name from
 * "EXTRA_FOLDER_ID" and "EXTRA_FOLDER_NAME", which neither start helper sets. Activity results go
 * on to the fragment, and Back asks the fragment's handleBack first.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

public class EcloudManageActivity extends K9Activity {
	
	CloudFileFragment fragment;

	/**
	 * The list travels as a Serializable extra and is read back with getSerializableExtra in
	 * onCreate.
	 */
	public static void startWithFiles(Context context, String account, ArrayList<String> filePathList) {
		Intent intent = new Intent(context, EcloudManageActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("EXTRA_FILE_URI", filePathList);
		context.startActivity(intent);
	}
	
	public static void start(Context context, String account) {
		Intent intent = new Intent(context, EcloudManageActivity.class);
		intent.putExtra("account", account);
		context.startActivity(intent);
	}
	
	Account m189Account = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only while the fragment exists and is not destroyed.
		if (fragment != null && !fragment.isDestroyed())
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		boolean handled = true;
		if(fragment != null) {
			handled = fragment.handleBack();
		}
		// false means the fragment consumed Back, so the activity stays open.
		if(!handled) {
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mail189App app = (Mail189App)getApplication();
		if(app != null)app.setAppSuspended(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.ecloudManageActivity);
		
		Intent intent = getIntent();
		String accountUuid = intent.getStringExtra("account");
		String folderId = intent.getStringExtra("EXTRA_FOLDER_ID");
		String folderName = intent.getStringExtra("EXTRA_FOLDER_NAME");
		ArrayList<String> filePathList = (ArrayList<String>) intent.getSerializableExtra("EXTRA_FILE_URI");
		
		// -11 stands for no folder given
		long folderIdValue = -11L;
		// The folder name is blanked whenever the id is missing or cannot be parsed. Example:
		// "abc" throws, the id stays -11, and the name becomes "".
		if (!TextUtils.isEmpty(folderId)) {
			try {
				folderIdValue = Long.parseLong(folderId);
			} catch (Exception e) {
				folderName = "";
			}
		} else {
			folderName = "";			
		}
		
		// The uuid must match a stored account, because the result is used without a null check.
		m189Account = Preferences.getPreferences(this).getAccount(accountUuid);
		String email = m189Account.getEmail();
		String userName = CommonUtils.getAccountUserName(m189Account);
		
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		// A null or empty path list both fall through to the folder-browsing branch.
		if (filePathList != null && filePathList.size() != 0) {
			fragment = CloudFileFragment.newInstance(m189Account.getUuid(), email, userName, 6, filePathList);
		} else {
			fragment = CloudFileFragment.newInstance(m189Account.getUuid(), email, userName, 3, folderIdValue, folderName);
		}
		fragmentTransaction.replace(IdRes.ecloudManageContainer, fragment);
		fragmentTransaction.commit();
	}	
	
}
