/*
 * Hosts a CloudFileFragment for picking attachments from cloud storage. start fills the extras
 * from the account: its email, a user name from CommonUtils.getAccountUserName, and its uuid. It
 * then launches the activity for a result with request code 7. onCreate reads the extras back and
 * places the fragment in the container.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.fsck.k9.Account;

public class ECloudAttachMentActivity extends K9Activity {

	private String nickname = null;
	private String password = null;
	private String uuid = null;
	private CloudFileFragment fragment = null;
	private FragmentTransaction fragmentTransaction;
	
	/**
	 * The caller's onActivityResult must check request code 7; the "mEtrans_password" extra holds
	 * the value from getAccountUserName.
	 */
	public static void start(Activity activity, Account account) {
        Intent intent = new Intent(activity, ECloudAttachMentActivity.class);
        
        String nickname = account.getEmail();
		String password = CommonUtils.getAccountUserName(account);
		intent.putExtra("mEtrans_nickname", nickname);
		intent.putExtra("mEtrans_password", password);
		intent.putExtra("mEtrans_uuid", account.getUuid());
        activity.startActivityForResult(intent, 7); 
    }
	
	@Override
	public void onBackPressed() {
		// handled defaults to true, so without a fragment Back acts normally; with one, the
		// activity closes only when handleBack returns true.
		boolean handled = true;
		if(fragment != null) {
			handled = fragment.handleBack();
		}
		if(handled) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.ecloudAttachActivity);
		
		nickname = getIntent().getStringExtra("mEtrans_nickname");
		password = getIntent().getStringExtra("mEtrans_password");
		uuid = getIntent().getStringExtra("mEtrans_uuid");
		// The fourth argument here is 5, where EcloudManageActivity passes 3 or 6.
		fragment = CloudFileFragment.newInstance(uuid, nickname, password, 5);		
		fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(IdRes.ecloudAttachContainer, fragment);
		fragmentTransaction.commit();
	}

}
