/*
 * Re-authenticates one stored mail account. It loads the account named by the intent, then shows a
 * password form, shows a re-verify prompt, or jumps straight into an external login flow,
 * depending on the account type. It then writes new credentials into the account's store and
 * transport URIs and runs a server check. storeUri and transportUri keep the account's original
 * URIs throughout, so a failed check can roll the account back, and they survive recreation
 * through the saved instance state. The check reports back by calling onActivityResult with
 * request code 0. onCreate must bind the views before handleIntent, because updateViews and
 * promptReauth use them.
 */
package com.cyrovio.mail189.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.task.CancelableRunnable;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.socket.ReportListener;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.activity.GmailAuthActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.setup.AccountInfoLoadTask;
import com.cyrovio.mailapp.activity.setup.AccountSetupCheckSettings;
import com.cyrovio.mailapp.mailapi.GmailAuthCache;
import app.calendar.CalendarManager;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class M189AccountEdit extends K9Activity {
	
	private TextView emailView;
	private EditText passwordView;
	private RelativeLayout contentLayout;
	private Button nextButton;

	/**
	 * Original URIs as loaded in loadAccount. setupIncomingStore and setupOutgoingTransport read
	 * host, port and scheme from these but write only to mAccount, so these fields keep the
	 * pre-edit values used for rollback.
	 */
	private URI storeUri = null;
	private URI transportUri = null;
	
	/**
	 * URL-encoded user and password last built by onSwipeNext and passed to both URI setup
	 * helpers.
	 */
	private String encodedUser = null;
	private String encodedPassword = null;
	Account mAccount;
	
	String mAccountUuid;
	/**
	 * Filled by ReauthResultTask after a successful external login. For is189Account, onSwipeNext
	 * uses mLoginName and mAuthToken instead of the form fields, and mSessionId, when non-empty,
	 * becomes the account token.
	 */
	String mAuthToken;
	String mLoginName;
	String mSessionId;

    private DialogUtils.LoadingDialog progressDialog;
	
	/**
	 * Picks one of three layouts. Addresses matching isGmailAddress get the password field hidden
	 * and a button that leads to the credential loader. For is189Account the form is skipped and
	 * promptReauth starts the external login. All other accounts get the password field, with
	 * texts from StringRes.
	 */
	private void updateViews() {
		
		View passwordLayout = findViewById(IdRes.password_layout);
		TextView passwordTip = (TextView) findViewById(IdRes.password_tip);
		TextView passwordTitle = (TextView) findViewById(IdRes.title_text);
		
		emailView.setText(mAccount.getEmail());
		if(AccountUtils.isGmailAddress(mAccount.getEmail())){
    		passwordLayout.setVisibility(View.GONE);
    		passwordTip.setVisibility(View.VISIBLE);
    		passwordTitle.setText("重新登录验证");
    		nextButton.setText("下一步");
    		passwordTip.setText("请重新登录验证！");
		}else if(AccountUtils.is189Account(mAccount)){
			promptReauth(this, mAccount);
			// Returning leaves the form texts unset, since promptReauth hides the content layout
			// anyway.
			return;
		}else{
    		passwordLayout.setVisibility(View.VISIBLE);
    		passwordTip.setVisibility(View.VISIBLE);
    		passwordTitle.setText(getResources().getString(StringRes.account_edit_title));
    		nextButton.setText(getResources().getString(StringRes.account_edit_next));
    		passwordTip.setText(getResources().getString(StringRes.account_edit_tip));
		}
    	
    }

    /**
     * Binds the views used later and wires the next button. It must run before handleIntent,
     * because updateViews dereferences nextButton, emailView and contentLayout.
     */
    protected void initTimeFormat() {
    	nextButton = (Button) findViewById(IdRes.next_button);
    	nextButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// For isGmailAddress accounts, stored credentials are loaded in the background and
    			// handed, with the account uuid, to GmailAuthActivity for a result. On a load
    			// error only a toast is shown and the screen stays open. Every other account goes
    			// through onSwipeNext.
    			if (mAccount != null && AccountUtils.isGmailAddress(mAccount.getEmail())) {
                    AccountInfoLoadTask task = new AccountInfoLoadTask(M189AccountEdit.this, mAccount.getEmail(),
                            new AccountInfoLoadTask.LoadListener() {
                                @Override
                                public void onSuccess(GmailAuthCache.GmailCredentials credentials) {
                                    GmailAuthActivity.startForResult(M189AccountEdit.this,
                                            false, mAccount.getUuid(), credentials.user, credentials.password);
                                }

                                @Override
                                public void onError() {
                                    CommonUtils.showLongToast(M189AccountEdit.this,"加载失败!");
                                }
                            });
                    task.execute(null);
	            			
	            } else {
	            	onSwipeNext();
	            }
    		}
		});
    	contentLayout = (RelativeLayout)findViewById(IdRes.content_layout);
        emailView = (TextView)findViewById(IdRes.email_text);
        passwordView = (EditText)findViewById(IdRes.password_edit);
    }
    
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data){
    	if(requestCode != 1000){
    		if(resultCode == Activity.RESULT_OK){
    			
    			if(mAccount != null){
    				mAccount.save(Preferences.getPreferences(this));
    				CalendarManager.getInstance().updateAccount(mAccount);
				}
            	
            	finish();
            	
    		}else{
    			// Rolls back the URIs that setupIncomingStore and setupOutgoingTransport wrote
    			// into mAccount. For is189Account the screen also closes; other accounts stay open
    			// so the password can be typed again.
    			if(storeUri != null){
    				mAccount.setStoreUri(storeUri.toString());
    			}
    			if(transportUri != null){
    				mAccount.setTransportUri(transportUri.toString());
    			}
    			
    			if(AccountUtils.is189Account(mAccount)){
    				
    				finish();
    			}
    		}
    		
    		
    	} else {
            if (resultCode == Activity.RESULT_OK) {
            	MainFunctionActivity.startFolder(this, mAccount, mAccount.getAutoExpandFolderName());
                finish();
            }
    	}
    	
    }
    
    @Override
	public void onBackPressed() {
    	// Clears the application-wide accountNotifyEnabled flag before the normal back handling
    	// closes the screen.
    	Mail189App.accountNotifyEnabled = false;
		super.onBackPressed();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		
        setContentView(LayoutIds.m189_account_edit);
        
        initTimeFormat();
        
        handleIntent(getIntent());
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if (savedInstanceState != null) {
	    	mAccountUuid = savedInstanceState.getString("ACCOUNT_UUID");
	        String uriString = savedInstanceState.getString("ORG_STORE_URI");
	        if (uriString != null) {
	            try {
	                storeUri = new URI(uriString);
	            } catch (URISyntaxException use) {
	                /* Ignore bad data. */
	            }
	        }
	        uriString = savedInstanceState.getString("ORG_TRANSPORT_URI");
	        if (uriString != null) {
	            try {
	                transportUri = new URI(uriString);
	            } catch (URISyntaxException use) {
	                /* Ignore bad data. */
	            }
	        }
	    }
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {

		// Keys here must match those read in onRestoreInstanceState. Empty or null values are left
		// out rather than stored.
		if (!TextUtils.isEmpty(mAccountUuid)) {
			outState.putString("ACCOUNT_UUID", mAccountUuid);
		}
		if (storeUri != null) {
			outState.putString("ORG_STORE_URI", storeUri.toString());
		}
		if (transportUri != null) {
			outState.putString("ORG_TRANSPORT_URI", transportUri.toString());
		}
		super.onSaveInstanceState(outState);

	}
    
    /**
     * The extra key is the one loadAccount reads. FLAG_ACTIVITY_NEW_TASK lets callers pass a
     * non-Activity context.
     */
    public static void start(Context context, String accountId) {
		Intent intent = new Intent(context, M189AccountEdit.class);

		intent.putExtra("M189AccountSetup.account", accountId);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/** start() under the name the contacts screen uses when a sign-in has expired. */
	public static void startReLogin(Context context, String accountId) {
		start(context, accountId);
	}
    
    @Override
	protected void onSwipeNext() {
		//校验邮箱账号合法性
		String password = "";
		String email = "";
		email = emailView.getText().toString();
		password = passwordView.getText().toString();
		
		if (TextUtils.isEmpty(password) && !AccountUtils.is189Account(mAccount)) {
			CommonUtils.showShortToast(M189AccountEdit.this, getResources().getString(StringRes.password_empty));
			return;
		}
		
		if (CommonUtils.getActiveConnectedNetwork(M189AccountEdit.this) == null  && !AccountUtils.is189Account(mAccount)) {
			CommonUtils.showShortToast(M189AccountEdit.this, getResources().getString(StringRes.network_unavailable));
			return;
		}

		try{
			
			if(mAccount != null && AccountUtils.is189Account(mAccount)) {
				encodedUser = URLEncoder.encode(mLoginName, "UTF-8");
				encodedPassword = URLEncoder.encode(mAuthToken, "UTF-8");
				
				if(!TextUtils.isEmpty(mSessionId)){
					mAccount.setAccountToken(mSessionId);
				}
			} else {
				encodedUser = URLEncoder.encode(email, "UTF-8");
				encodedPassword = URLEncoder.encode(password, "UTF-8");
			}
			
			// The && short-circuits, so the transport is rewritten only if the store succeeded.
			// Each helper already reports its own failure, so nothing more happens here on false.
			boolean validateSuccessed = setupIncomingStore(encodedUser, encodedPassword) && setupOutgoingTransport(encodedUser, encodedPassword);
			if(validateSuccessed){
			
				if (mAccount.equals(Preferences.getPreferences(this).getDefaultAccount())) {
		    		Preferences.getPreferences(this).setDefaultAccount(mAccount);
		    	}
				K9.setServicesEnabled(this);
				
		        // Only one loading dialog is kept; a dialog still showing from an earlier press is
		        // reused.
		        if (progressDialog == null || !progressDialog.isShowing()) {
		        	progressDialog = DialogUtils
		    				.showLoadingDialog(this,
		    						getResources().getString(StringRes.account_checking));
		        }
			
        	
				// The check ends in onFailure or onSuccess. Both dismiss the dialog through
				// runIfActive and then feed onActivityResult with request code 0, so outcome
				// handling stays in one place.
				final CancelableRunnable checkTask = AccountSetupCheckSettings.startCheck(this, mAccount, new AccountSetupCheckSettings.CheckListener() {
                    @Override
                    public void onFailure() {
                        dismissProgress();
                        M189AccountEdit.this.onActivityResult(0, Activity.RESULT_CANCELED, null);
                    }

                    @Override
                    public void onSuccess() {
                        dismissProgress();
                        M189AccountEdit.this.onActivityResult(0, Activity.RESULT_OK, null);
                    }

                    public void dismissProgress() {
                        M189AccountEdit.this.runIfActive(new Runnable() {
                            @Override
                            public void run() {
    			            	if (progressDialog != null && progressDialog.isShowing()) {
    			    				progressDialog.dismiss();
    			    			}
                            }
                        });
                    }
                }, false);
        		
        		
        		
        		// Cancelling the dialog stops both the running check and this activity's loader.
        		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						checkTask.cancel();
						M189AccountEdit.this.getLoader().cancel();
					}
				});
        		
        		
			}
		}catch (Exception e) {
			ReportListener reportListener = MailComponents.getInstance().getReportProvider().getReportListener();
        	reportListener.onMailReport(mAccount != null ? mAccount.getEmail() : "", "Recertify", " onNext Exception : " + e.getMessage());
			reportError(e);
			return;
		}
	}
    
    /**
     * Any exception from loadAccount counts as failure: the screen finishes and the application is
     * marked suspended. On success the views are filled.
     */
    protected void handleIntent(Intent intent) {
        boolean success = false;
        try {
            success = loadAccount(intent);
        } catch (Exception e) {
            
        }
        if (!success) {
            finish();
            Mail189App application = (Mail189App)getApplication();
            if(application != null){
            	application.setAppSuspended(true);
            }
        } else {
        	updateViews();
        }

    }
    
    /**
     * The intent extra wins; without it, the application's active account uuid is used. The app is
     * marked not suspended before the lookup. An unknown uuid finishes the screen and returns
     * false.
     */
    private boolean loadAccount(Intent intent) {

        mAccountUuid = intent.getStringExtra("M189AccountSetup.account");
        if(TextUtils.isEmpty(mAccountUuid)){
        	mAccountUuid = ((Mail189App)getApplicationContext()).getActiveAccountUuid();
        }
    	Mail189App application = (Mail189App) K9.app;
        if(application != null){
        	application.setAppSuspended(false);
        }

        mAccount = Preferences.getPreferences(this).getAccount(mAccountUuid);
        
        if(mAccount == null) {
        	finish();
        	return false;
        }

        // A malformed URI is ignored and leaves the field as it was (null on first load), so the
        // later setup helpers fail inside their try blocks and return false. A malformed store URI
        // also skips parsing the transport URI.
        try {
			storeUri = new URI(mAccount.getStoreUri());
			transportUri = new URI(mAccount.getTransportUri());
		} catch (URISyntaxException e) {
		}
        
        return true;
        
    }

    /**
     * Keeps the scheme, host and port of the original store URI, replaces the user info, and sets
     * the path to "/". The "PLAIN:" prefix survives only if the original user info had it:
     * original "PLAIN:bob:old" with user "alice" and pass "pw" gives "PLAIN:alice:pw". A URI
     * without user info throws here and ends in the catch, returning false.
     */
    protected boolean setupIncomingStore(String user, String pass) {
    	
    	try {
            
    		String userName = user;
    		String password = pass;
            String scheme;
            String host;
            int port;
            URI uri;
            host = storeUri.getHost();
            port = storeUri.getPort();
            scheme = storeUri.getScheme();

            
            userName = !storeUri.getUserInfo().startsWith("PLAIN:") ? userName : "PLAIN:" + userName;
            String userInfo = userName + ":" + password;
            
            uri = new URI(scheme, userInfo, host, port, "/", null, null);
            
            
            
            mAccount.setStoreUri(uri.toString());
            return true;
        } catch (Exception e) {
        	ReportListener reportListener = MailComponents.getInstance()
                    .getReportProvider().getReportListener();
            reportListener.onMailReport(mAccount != null ? mAccount.getEmail() : "", "Recertify", " setupIncoming Exception : " + e.getMessage());
            reportError(e);
            return false;
        }
    }

    /**
     * Rebuilds the transport URI from the original's scheme, host and port, with no path and with
     * user info user:pass:AUTOMATIC, so "alice" and "pw" give "alice:pw:AUTOMATIC". Failures are
     * reported the same way as in setupIncomingStore and return false.
     */
    protected boolean setupOutgoingTransport(String user, String pass) {

    	try {
            String scheme;
            String host;
            int port;
            URI uri;
            host = transportUri.getHost();
            port = transportUri.getPort();
            scheme = transportUri.getScheme();

            
            String userInfo = user + ":" + pass + ":AUTOMATIC";
            uri = new URI(scheme, userInfo, host, port, null, null, null);
            
            mAccount.setTransportUri(uri.toString());
            return true;
        } catch (Exception e) {
        	ReportListener reportListener = MailComponents.getInstance()
                    .getReportProvider().getReportListener();
            reportListener.onMailReport(mAccount != null ? mAccount.getEmail() : "", "Recertify", " setupOutgoing Exception : " + e.getMessage());
            reportError(e);
            return false;
        }
    }
    
    /**
     * Logs under the "k9" tag and shows the toast through the application context, so the message
     * can outlive the activity. is189Account screens then close.
     */
    private void reportError(Exception e) {
        Log.e("k9", "Failure", e);
        CommonUtils
                .showLongToast(getApplication(), getString(StringRes.account_setup_failed));
        if (mAccount != null && AccountUtils.is189Account(mAccount)) {
            finish();
        }
    }
    private static final Pattern PATTERN = Pattern.compile("[a-zA-Z0-9\\.\\_]{1,256}");
    
    /**
     * Shows a toast saying the account login has expired, hides the form, and opens the external
     * login with the phone number derived from the email and the account's openId. The result
     * comes back through ReauthCallback, which runs ReauthResultTask on the UI thread.
     */
    private void promptReauth(final Activity activity, final Account account) {
        final M189AccountEdit contentView = this;
    	CommonUtils.showLongToast(activity
                , "你的\""+CommonUtils.normalizeAddress(account.getEmail(), false)+"\"账号长时间未登录已失效，请重新登录");

        contentLayout.setVisibility(View.GONE);
        final EAccountHelper.LoginCallback callback = new ReauthCallback(contentView, activity, account);
        EAccountHelper helper = new EAccountHelper();
        helper.openAuthLogin(contentView, null, AccountUtils.getPhoneNumber(account.getEmail()), account.getOpenId(), 1, callback);
    }
}
