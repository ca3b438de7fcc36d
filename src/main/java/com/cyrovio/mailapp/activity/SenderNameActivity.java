/*
 * Edits the account's sender name. onCreate finds the account from the "account" extra and shows
 * its current name, and a text watcher enables save only while the text differs from that name.
 * Saving rejects names that contain any of ( ) : ; , < >. Some accounts are renamed locally and
 * the screen closes at once. Accounts passing the AccountUtils check in saveName send the new name
 * to the mail API in SenderNameTask and are renamed locally only after the server accepts it.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.util.concurrent.CancellationException;

public class SenderNameActivity extends K9Activity {

	Account account = null;

	EditText nameInput;
	private NavigationActionBar actionBar = null;

	/**
	 * Puts the cursor after the loaded name; this is skipped for a null or empty name.
	 */
	private void loadSenderName() {
		String oldName = account.getName();
		nameInput.setText(oldName);
		if(!TextUtils.isEmpty(oldName))
		{
			nameInput.setSelection(oldName.length());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.sender_name_setting);
		nameInput = (EditText) this.findViewById(IdRes.sender_name_input);
		actionBar = (NavigationActionBar) findViewById(IdRes.sender_name_action_bar);
		actionBar.setTitle(this.getResources().getString(StringRes.sender_name_title));
        actionBar.setActionText(this.getResources().getString(StringRes.action_save));
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        // Save starts disabled, and NameTextWatcher enables it once the text differs from the
        // stored name.
        actionBar.setActionEnabled(false);
		String accountUuid = getIntent().getStringExtra("account");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		
		loadSenderName();
		actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Matches if any of ( ) : ; , < > appears anywhere, e.g. "Ann (home)" is refused
                // with a toast.
                if (nameInput.getText().toString().matches("^.*[():;,<>].*$")) {
                    CommonUtils.showShortToast(SenderNameActivity.this, getResources().getString(StringRes.sender_name_invalid_chars));
                } else {
                    saveName(nameInput.getText().toString());
                }
            }

        });
		
		actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SenderNameActivity.this.finish();
            }
        });
		
		nameInput.addTextChangedListener(new NameTextWatcher());
	}

	/**
	 * 设置页面信息
	 * @param account
	 */
	public static  void open(Context context,String account,boolean client){
		Intent intent = new Intent(context,SenderNameActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("ADD_BY_ACCOUNT", client);
		context.startActivity(intent);
	}
	
	class NameTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){
			// A name of 30 or more trimmed characters only raises a toast; neither typing nor
			// saving is blocked.
			if (nameInput.getText().toString().trim().length() >= 30) {
				CommonUtils.showShortToast(getApplicationContext(),SenderNameActivity.this.getResources().getString(StringRes.sender_name_too_long));
			}
            // Compares the untrimmed text with the stored name. Typing the old name back disables
            // save, while adding a trailing space enables it.
            if(account.getName().equals(s.toString())){
                actionBar.setActionEnabled(false);
            }else {
                actionBar.setActionEnabled(true);
            }
		}

		@Override
		public void afterTextChanged(Editable s){
		}
	}

	private void saveName(String name)
	{
		
		// Accounts that pass this check are renamed on the server through SenderNameTask on the
		// app's default executor. Others are renamed and saved locally, and the screen closes.
		if(AccountUtils.is189Account(account))
		{
			SenderNameTask nameTask = new SenderNameTask(getLoader(), name);
	        nameTask.executeOnExecutor(((Mail189App)K9.app).getDefaultExecutor());
		}
		else
		{
			account.setName(name);
			account.save(Preferences.getPreferences(SenderNameActivity.this));
			SenderNameActivity.this.finish();
		}

	}
	
    /**
     * doInBackground calls modifyNickname while a loading dialog is shown. onPreExecute opens the
     * dialog, and onPostExecute or onCancelled dismisses it. The registry from getLoader goes to
     * the AutoCancelTask base.
     */
    private class SenderNameTask extends AutoCancelTask<Void, Void, Boolean> {

        private DialogUtils.LoadingDialog progressDialog = null;
        
        private String newName;
        
        
        public SenderNameTask(CancelRegistry registry, String newName) {
            super(registry);
            this.newName = newName;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Returns at once if the activity is finishing. Otherwise success closes the screen,
            // and failure shows a toast and keeps it open.
            if (isFinishing()) return;
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (result) {
                SenderNameActivity.this.finish();
            } else {
                CommonUtils.showShortToast(SenderNameActivity.this, "昵称修改失败");
            }
        }

        @Override
        protected void onCancelled() {
            if (!isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showLoadingDialog(SenderNameActivity.this, "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String token = CommonUtils.getAccountUserName(account);
            MailApiClient mailApiClient = MailApiClient.create(account.getEmail(), token);
            Boolean isSuccess = false;
            Exception exception = null;
            RetInfo retInfo = null;
            try {
                retInfo = mailApiClient.modifyNickname(newName);

            } catch (CancellationException e) {
                exception = e;
                e.printStackTrace();
            } catch (MailApiException e) {
                exception = e;
                e.printStackTrace();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }
            // Success needs no exception, a non-null reply and errorCode 0. Every exception type
            // is only printed and counts as failure.
            isSuccess = (exception == null && retInfo != null && retInfo.errorCode == 0);
            
            // The local name is changed here on the background thread, before onPostExecute runs.
            // It is not changed for accounts that AccountUtils reports as inactive, even when the
            // server accepted the name.
            if(isSuccess  && !AccountUtils.isAccountInactive(account))
            {
            	account.setName(newName);
            	account.save(Preferences.getPreferences(SenderNameActivity.this));
            }
            
            return isSuccess;
        }
    }

}
