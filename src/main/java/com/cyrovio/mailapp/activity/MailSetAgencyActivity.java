/*
 * Screen for adding or editing one mail collection entry for an owner account. The entry holds a
 * POP account, password, server, port, interval, an enabled flag and a history flag, and it is
 * saved through RemoteApiClient. onCreate reads the intent extras and initViews fills the form,
 * either from the cached record list or from defaults. The Next button runs onSwipeNext, which
 * validates the form through initTimeFormat and then starts a CancelableRunnable on the app
 * executor. That task posts one result code to resultHandler, which dismisses the progress dialog,
 * sets idle back to true and shows a toast. The idle and requestPending flags are shared between
 * the UI and the task, and they block a second request.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ParsedRecord;
import com.cn21.android.utils.ParsedRecordList;
import com.cn21.android.utils.RemoteApiClient;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.MailPatterns;
import com.fsck.k9.helper.StringHelper;

import app.task.CancelableRunnable;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Implements OnFocusChangeListener so that a single callback switches the underline drawable for
 * all five edit fields.
 */
public class MailSetAgencyActivity extends K9Activity implements OnFocusChangeListener {
	private EditText accountNameEdit;
	private EditText passwordEdit;
	private EditText intervalEdit;
	private CheckBox enableCheckBox;
	private CheckBox keepHistoryCheckBox;
	
	private EditText serverEdit;
	private EditText portEdit;
	private LinearLayout advancedPanel;
	private NavigationActionBar actionBar = null;
	/**
	 * Holds one of two tags set in onFocusChange, for the name or password field. It is read when
	 * the advanced panel closes, to put focus back there.
	 */
	private String focusedField = null;
	private boolean advancedVisible = false;
	
	/**
	 * -1 means a new entry. Any other value is a position in the cached record list for
	 * accountUid, and it is also sent as accountId with modify.
	 */
	private int agencyId = -1;
	/**
	 * When non-null, the name field is locked and the task sends modify instead of running the
	 * list check and create.
	 */
	private String agencyMail = null;
	private String accountUid = null;
	
	private View accountNameLine;
	private View passwordLine;
	private View intervalLine;
	private View serverLine;
	private View portLine;
	
	/**
	 * Set by result case 106, when the list already holds six or more entries. While it is true,
	 * initTimeFormat refuses every save.
	 */
	private boolean requestPending = false;
	/**
	 * False from just before the first network command until resultHandler runs. initTimeFormat
	 * rejects a save while it is false.
	 */
	private boolean idle = true;
	
	private DialogUtils.LoadingDialog progressDialog;
	/**
	 * The current background request. It is added to the loader before execution and removed
	 * either in resultHandler or by the task itself when cancelled.
	 */
	CancelableRunnable task;
	
	/**
	 * The owner account looked up by uid. Its email and user name identify the caller in every
	 * command.
	 */
	Account account;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity. The task
	 * can therefore post here from the executor and have the toasts and finish() run on the main
	 * thread.
	 */
	Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// A result that arrives while the activity is finishing is dropped before any dialog,
			// flag or toast work.
			if(MailSetAgencyActivity.this.isFinishing())
				return;
			
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			synchronized(this){
				idle = true;
			}
			// Every code ends the request, so the handler removes the task from the loader for all
			// outcomes.
			if(task!=null){
				getLoader().removeTask(task);
			}
			
			switch(msg.what)
			{
			// Codes 0 and 6 both clear RemoteApiClient's cache and close the screen. Every other
			// code keeps the form open so the user can retry.
			case 0:
				CommonUtils.showShortToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.agency_success));
				RemoteApiClient.clearCache();
				finish();
				break;
				
			case 1:
				CommonUtils.showLongToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.agency_nonexist));
				break;
				
			case 2:
				CommonUtils.showLongToast(MailSetAgencyActivity.this, 
						getResources().getString(StringRes.no_access_agency));
				break;
				
			case 3:
				CommonUtils.showLongToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.no_report_agency));
				break;
				
			case 4:
				CommonUtils.showLongToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.agency_request_pending));
				break;
				
			case 5:
				CommonUtils.showLongToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.agency_result_1010));
				break;
				
			// Code 106 comes from the list pre-check, not from the save reply. Setting
			// requestPending makes initTimeFormat refuse later taps with the same message.
			case 106:
				runIfActive(new Runnable(){
					@Override
					public void run() {
						CommonUtils.showShortToast(MailSetAgencyActivity.this, 
								getResources().getString(StringRes.agency_stop_request_first));
					}
	
				});
				requestPending = true;
				break;
				
			case 6:
				CommonUtils.showLongToast(MailSetAgencyActivity.this, 
						getResources().getString(StringRes.agency_ok_but_offline));
				RemoteApiClient.clearCache();
				finish();
				break;
				
			case 7:
				CommonUtils.showLongToast(MailSetAgencyActivity.this, 
						getResources().getString(StringRes.agency_ok_but_server_failed));
				break;
				
			case 8:
				CommonUtils.showLongToast(MailSetAgencyActivity.this,
						getResources().getString(StringRes.agency_user_limit_reached));
				break;
				
			case 9:
				CommonUtils.showLongToast(MailSetAgencyActivity.this, 
						getResources().getString(StringRes.network_failure));
				break;
				
			default:
				CommonUtils.showLongToast(MailSetAgencyActivity.this, 
						getResources().getString(StringRes.unknown_error));
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mail_set_agency);
        setTitle(getResources().getString(StringRes.mail_set_agency_title));
            
        // AGENCY_ID falls back to -1 when it is absent, and initViews treats -1 as a new entry.
        accountUid = getIntent().getStringExtra("extra_uid");
    	account =  Preferences.getPreferences(this).getAccount(accountUid);
        agencyMail = getIntent().getStringExtra("AGENCY_MAIL");
        agencyId = getIntent().getIntExtra("AGENCY_ID", -1);
        
        initViews();
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}
    
    /**
     * Binds the views and then prefills the form. Listeners and the watcher are attached only
     * after the initial text is set.
     */
    protected void initViews() {
        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        actionBar.setTitle(getResources().getString(StringRes.agency_set));
        
        accountNameEdit = (EditText) findViewById(IdRes.agency_account_name);
        accountNameEdit.setOnFocusChangeListener(this);
        passwordEdit = (EditText) findViewById(IdRes.agency_account_password);
        passwordEdit.setOnFocusChangeListener(this);
        intervalEdit = (EditText) findViewById(IdRes.agency_interval);
        intervalEdit.setOnFocusChangeListener(this);
        // Moves the cursor to the end, so typing appends to the default 90.
        intervalEdit.setText("90");
        intervalEdit.setSelection(intervalEdit.getText().toString().length());
        
        portEdit = (EditText) findViewById(IdRes.agency_port);
        portEdit.setOnFocusChangeListener(this);
        enableCheckBox = (CheckBox) findViewById(IdRes.agency_enable);
        keepHistoryCheckBox = (CheckBox) findViewById(IdRes.agency_keep_history);
        enableCheckBox.setChecked(true);
        
        serverEdit = (EditText) findViewById(IdRes.agency_server);
        serverEdit.setOnFocusChangeListener(this);
        
        // A passed-in mail fixes the account name. The field is disabled, so the popCount sent
        // later stays that mail.
        if(agencyMail!=null){
        	accountNameEdit.setText(agencyMail);
        	accountNameEdit.setEnabled(false);
        }
        
        // When editing, the values come from the in-memory cache keyed by the account uid. If no
        // list is cached, the screen closes because there is nothing to prefill.
        if(agencyId!=-1){
        	synchronized(this){
        		idle = true;
        	}
        	requestPending = false;
        	
        	List<ParsedRecord> records = RemoteApiClient.cache.get(accountUid);
        	if(records==null){
        		CommonUtils.showShortToast(this, getResources().getString(StringRes.agency_invalid));
        		finish();
        		return;
        	}
        	// agencyId is used as a list position, so it must lie within the bounds of the cached
        	// list.
        	ParsedRecord record = records.get(agencyId);
        	// The record's count is shown as the interval, which is the same field sent as
        	// interval on save.
        	intervalEdit.setText(Integer.toString(record.getCount()));
        	enableCheckBox.setChecked(record.isFlagSet());
        	String depId = record.getExtra();
        	// The history flag is on only when the record's extra is exactly the value sent as
        	// history on save, ignoring case.
        	keepHistoryCheckBox.setChecked(depId.equalsIgnoreCase("histroy"));
        }else{
        	intervalEdit.setText("90");
        	enableCheckBox.setChecked(true);
        	keepHistoryCheckBox.setChecked(false);
        }
        
        // The watcher is attached after the account name has been prefilled, so that setText does
        // not trigger it. The server is then set directly on the next line.
        accountNameEdit.addTextChangedListener(accountNameWatcher);
        // The default server is "pop." followed by the text after the first @ in agencyMail. For a
        // mail with domain d this gives pop.d, and with no mail or no @ the fixed suffix is used.
        serverEdit.setText("pop."+(agencyMail!=null&&agencyMail.contains("@")?
        		agencyMail.substring(agencyMail.indexOf("@")+1):".com"));
        portEdit.setText("110");

		actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        advancedPanel = (LinearLayout) findViewById(IdRes.agency_advanced_layout);
        advancedPanel.setVisibility(View.GONE);
        advancedVisible = false;

        Button nextButton = (Button) findViewById(IdRes.agency_next_button);
        nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSwipeNext();
			}
        	
        });
        // Toggles the advanced panel. On close, focus goes to an empty name first, then to an
        // empty password, then to whichever of the two was focused last. On open, focus goes to
        // the interval field. The flag flips after either branch.
        Button advButton = (Button) findViewById(IdRes.agency_advanced_button);
        advButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (advancedVisible) {
					advancedPanel.setVisibility(View.GONE);
					advancedPanel.clearFocus();
					// The name is trimmed before the emptiness test but the password is not, so a
					// password made only of spaces counts as filled here.
					if(TextUtils.isEmpty(accountNameEdit.getText().toString().trim())){
						accountNameEdit.requestFocus();
						imm.showSoftInput(accountNameEdit, 0);
					}else if(TextUtils.isEmpty(passwordEdit.getText().toString())){
						passwordEdit.requestFocus();
						imm.showSoftInput(passwordEdit, 0);
					}else if(!TextUtils.isEmpty(focusedField)){
						if(focusedField.equals("agencyAccountPassword")){
							passwordEdit.requestFocus();
							imm.showSoftInput(passwordEdit, 0);
						}else{
							accountNameEdit.requestFocus();
							imm.showSoftInput(accountNameEdit, 0);
						}
					}
				} else {
					advancedPanel.setVisibility(View.VISIBLE);
					intervalEdit.requestFocus();
					imm.showSoftInput(intervalEdit, 0);
				}
				advancedVisible = !advancedVisible;
			}
		});
        
        //取消按钮
        Button cancelButton = (Button) findViewById(IdRes.agency_cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MailSetAgencyActivity.this.finish();
			}
        });
        
        accountNameLine = findViewById(IdRes.agency_account_name_line);
        passwordLine = findViewById(IdRes.agency_account_password_line);
        intervalLine = findViewById(IdRes.agency_interval_line);
        serverLine = findViewById(IdRes.agency_server_line);
        portLine = findViewById(IdRes.agency_port_line);
	}
    
    /**
     * Only the name and password fields record focusedField. The interval field also moves its
     * cursor to the end each time it gains focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
	{
    	if(hasFocus){
    		if(v == accountNameEdit){
    			focusedField = "agencyAccountName";
    			accountNameLine.setBackgroundResource(DrawableRes.edit_line_focused);
    		}else if(v == passwordEdit){
    			focusedField = "agencyAccountPassword";
    			passwordLine.setBackgroundResource(DrawableRes.edit_line_focused);
    		}else if(v == intervalEdit){
    			intervalEdit.setSelection(intervalEdit.getText().toString().length());
    			intervalLine.setBackgroundResource(DrawableRes.edit_line_focused);
    		}else if(v == serverEdit){
    			serverLine.setBackgroundResource(DrawableRes.edit_line_focused);
    		}else if(v == portEdit){
    			portLine.setBackgroundResource(DrawableRes.edit_line_focused);
    		}
    	}else{
    		if(v == accountNameEdit){
    			accountNameLine.setBackgroundResource(DrawableRes.edit_line_normal);
    		}else if(v == passwordEdit){
    			passwordLine.setBackgroundResource(DrawableRes.edit_line_normal);
    		}else if(v == intervalEdit){
    			intervalLine.setBackgroundResource(DrawableRes.edit_line_normal);
    		}else if(v == serverEdit){
    			serverLine.setBackgroundResource(DrawableRes.edit_line_normal);
    		}else if(v == portEdit){
    			portLine.setBackgroundResource(DrawableRes.edit_line_normal);
    		}
    	}
	}
    
    /**
     * 校验代收账号和密码，以及当前是否可以发起请求
     */
    protected boolean initTimeFormat() {
		// The checks run in order (name empty, address format, password empty), so only the first
		// failure's toast is shown.
		String email = accountNameEdit.getText().toString().trim();
		String pwd = passwordEdit.getText().toString().trim();
		String toastStr = null;
		boolean pass = true;
		if (email == null || email.length() == 0) {
			toastStr = getResources().getString(
					StringRes.mail_set_agency_account_nameNull);
			pass = false;
		}else {
			Matcher matcher = MailPatterns.MAIL_ADDRESS.matcher(email);
			if (!matcher.matches()) {
				toastStr = getResources().getString(StringRes.input_valid_189_mail_address);
				pass = false;
			}else {
				if(pwd== null||pwd.length()<=0){
					toastStr= getResources().getString(StringRes.login_toast_input_agency_account_pwd);
					pass = false;
				}
			}
		}
		if(!pass){
			CommonUtils.showShortToast(this, toastStr);
			return pass;
		}
		
		// A request in flight gets the wait message. After the limit case, an idle form gets the
		// stop-first message instead.
		if(!idle){
			runIfActive(new Runnable(){
				@Override
				public void run() {
					CommonUtils.showShortToast(MailSetAgencyActivity.this, 
							getResources().getString(StringRes.agency_wait_an_moment));
				}
			});
			return false;
		}else if(idle && requestPending){
			runIfActive(new Runnable(){
				@Override
				public void run() {
					CommonUtils.showShortToast(MailSetAgencyActivity.this, 
							getResources().getString(StringRes.agency_stop_request_first));
				}
			});
			return false;
		}
		
		return true;
	}
    
	/**
	 * Runs from the Next button. After validation, UI-thread checks reject a non-numeric or
	 * non-positive interval and any entry that points at the owner itself. It then shows the
	 * progress dialog and hands the network work to the default executor.
	 */
	@Override
	protected void onSwipeNext() {
		if(!initTimeFormat())
			return;

    	final String account = this.account.getEmail();
    	final String agencyAccount = accountNameEdit.getText().toString().trim();
    	// These are locally stored report values for each address. The check below compares them
    	// to stop an entry that collects the owner's own mail.
    	final String accountReport = CommonUtils.getReportInfo(this, account);
    	final String agencyReport = CommonUtils.getReportInfo(this, agencyAccount);
    	
    	final String timerStr = intervalEdit.getText().toString().trim();
    	final int timer;
    	// "abc" fails here and "0" fails at the later timer check. Both cases show the same
    	// frequency-invalid toast.
    	try{
    		timer = Integer.parseInt(timerStr);
    	}catch(NumberFormatException e){

    		runOnUiThread(new Runnable(){

				@Override
				public void run() {
					CommonUtils.showLongToast(MailSetAgencyActivity.this, 
							getResources().getString(StringRes.agency_frequency_invalid));
				}
    		});
			return;
        }
		
		// A report value without @ gets the fixed domain written on this line appended, so it can
		// be compared with the typed address as a full address.
		String agencyReportInfo = accountReport.contains("@")?accountReport:(accountReport+"@189.cn");
        if(agencyAccount.equals(account) || agencyReportInfo.equals(agencyAccount)||(!StringHelper.isNullOrEmpty(agencyReport)
        		&&!StringHelper.isNullOrEmpty(accountReport)&&agencyReport.equals(accountReport))){
        	runOnUiThread(new Runnable(){
				@Override
				public void run() {
					CommonUtils.showLongToast(MailSetAgencyActivity.this, getResources().getString(StringRes.cannot_agency_one_another));
				}
        	});
			return;
		}

    	if(timer<=0){

    		runOnUiThread(new Runnable(){

				@Override
				public void run() {
					CommonUtils.showLongToast(MailSetAgencyActivity.this, 
							getResources().getString(StringRes.agency_frequency_invalid));
				}
    		});
			return;
        }

        // The dialog can be dismissed with back but not by touching outside it.
        progressDialog = DialogUtils.showLoadingDialog(this,
        		getResources().getString(StringRes.agency_in_process));
    	progressDialog.setCancelable(true);
    	progressDialog.setCanceledOnTouchOutside(false);
    	
		// The task runs an optional remote self-check, resolves the owner's report value, lists
		// the current entries when creating, sends create or modify, and maps the reply to a
		// handler code. Between network steps it checks cancelled under its own lock and removes
		// itself from the loader when the flag is set.
		task = new CancelableRunnable(){
			private boolean cancelled = false;
			
			@Override
			public void cancel(){
				synchronized(this){
					cancelled = true;
				}
			}
			
			@Override
			public boolean isCancelled(){
				return cancelled;
			}
			
			@Override
			public void run(){
				synchronized(this){
					if(isCancelled()){
						getLoader().removeTask(this);
						return;
					}
				}
				
				// For an address in that domain, the report value is fetched remotely. A match
				// with the owner's value first saves the fetched value, then stops with the
				// self-collection toast. idle has not changed at this point.
				if(agencyAccount.contains("@189.cn")){
					String agenReportNumber = "";
					try {
						agenReportNumber = CommonUtils.queryAccountInfo(agencyAccount);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			
					if (accountReport.equals(agenReportNumber)) {
						if (!TextUtils.isEmpty(agenReportNumber)) {
							CommonUtils.saveReportInfo(MailSetAgencyActivity.this,
									agencyAccount, agenReportNumber);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								CommonUtils.showLongToast(MailSetAgencyActivity.this,
										getResources().getString(StringRes.cannot_agency_one_another));
							}

						});
						return;
					}
                }

				Message message = Message.obtain();
		        String account = MailSetAgencyActivity.this.account.getEmail();

				synchronized(this){
					if(isCancelled()){
						getLoader().removeTask(this);
						return;
					}
				}
				// The owner's report value is taken from local storage first and then from the
				// remote query. A non-null remote result is saved for next time.
				String account_report = CommonUtils.getReportInfo(MailSetAgencyActivity.this, account);
				if(account_report==null||account_report.length()<=0){
					try{
						account_report = CommonUtils.queryAccountInfo(account);
					}catch(Exception e){
						e.printStackTrace();
					}

			        if(account_report!=null)
			        	CommonUtils.saveReportInfo(MailSetAgencyActivity.this,account, 	account_report);
				}

                // When both lookups give nothing, the part of the email before @ is used instead.
                if (account_report == null || account_report.length() <= 0){
                    account_report = account.substring(0, account.contains("@")?
                    		account.indexOf("@"):account.length()-1);
                }
                // For owner emails containing @189, this resolved value replaces the email as
                // mainCount in every command that follows.
                if(account.contains("@189")){
                    account = account_report;
                }

	        	// The account's user name is sent as mainPassword in both the list command and the
	        	// save command.
	        	String depId = CommonUtils.getAccountUserName(MailSetAgencyActivity.this.account);
	        	
				synchronized(this){
					idle = false;
				}
				
				RemoteApiClient.ApiRequest apiRequest = new RemoteApiClient.ApiRequest();
				// A new entry first sends a type 4 list command. An empty reply, or one without
				// "result:", maps to code 9, and six or more parsed records map to 106. Otherwise
				// a type 1 create follows. Editing sends a type 2 modify with agencyId as
				// accountId.
				if(MailSetAgencyActivity.this.agencyMail==null){
					RemoteApiClient.ApiRequest apiRequest2 = new RemoteApiClient.ApiRequest();
					apiRequest2.type = 4;
					apiRequest2.command = "list";
					apiRequest2.mainCount = account;
					apiRequest2.mainPassword = depId;
					
					synchronized(this){
						if(isCancelled()){
							getLoader().removeTask(this);
							return;
						}
					}
					
					String result = RemoteApiClient.sendCommand(apiRequest2);
					synchronized(this){
						if(isCancelled()){
							getLoader().removeTask(this);
							return;
						}
					}
					if(TextUtils.isEmpty(result)){
						message.what = 9;
						resultHandler.sendMessage(message);
						return;
					}else if(result.contains("result:")){
						// Only the text after the first "result:" is parsed into records. For
						// example, a reply listing six records produces code 106.
						result = result.substring(result.indexOf("result:")+"result:".length());
						ParsedRecordList prl = new ParsedRecordList();
						prl.parse(new StringBuffer(result));

						if(prl.getRecords().size()>=6){
							message.what = 106;
							resultHandler.sendMessage(message);
				        	return;
						}
					}else{
						message.what = 9;
						resultHandler.sendMessage(message);
						return;
					}

					apiRequest.command = "create";
					apiRequest.type = 1;
				}else{
					apiRequest.type = 2;
					apiRequest.command = "modify";
					apiRequest.accountId = Integer.toString(MailSetAgencyActivity.this.agencyId);
				}
				apiRequest.mainCount = account;
				apiRequest.mainPassword = depId;
				apiRequest.popCount = accountNameEdit.getText().toString().trim();
				apiRequest.password = passwordEdit.getText().toString().trim();
				// keepMail is always sent as true. activate and history follow the checkboxes, and
				// history uses the same literal that initViews compares against.
				apiRequest.keepMail = "true";
				apiRequest.activate = enableCheckBox.isChecked()?"true":"false";
				apiRequest.interval = timerStr;
				apiRequest.popPort = portEdit.getText().toString().trim();
				apiRequest.popServer = serverEdit.getText().toString().trim();
				apiRequest.history = keepHistoryCheckBox.isChecked()?"histroy":"nohistory";
				
				synchronized(this){
					if(isCancelled()){
						getLoader().removeTask(this);
						return;
					}
				}
				
				String result = RemoteApiClient.sendCommand(apiRequest);
				synchronized(this){
					if(isCancelled()){
						getLoader().removeTask(this);
						return;
					}
				}
				// A null reply maps to code 9, the same code used for a network failure.
				if(result==null){
					message.what = 9;
					resultHandler.sendMessage(message);
		        	return;
				}
			
				// Reply codes are matched by substring, top-down, so the first listed code found
				// wins, and anything unrecognised becomes 9. For example, a reply containing
				// result:1013 gives 6, which shows the offline-success toast, clears the cache and
				// closes the screen.
				if(result.contains("result:1009")){
					message.what = 0;
				}else if(result.contains("result:1003")){
					message.what = 1;
				}else if(result.contains("result:1008")){
					message.what = 2;
				}else if(result.contains("result:1004")){
					message.what = 3;
				}else if(result.contains("result:1011")){
					message.what = 4;
				}else if(result.contains("result:1010")){
					message.what = 5;
				}else if(result.contains("result:1013")){
					message.what = 6;
				}else if(result.contains("result:1012")){
					message.what = 7;
				}else if(result.contains("result:1020")){
					message.what = 8;
				}else if(result.contains("result:1007")){
					message.what = 9;
				}else{
					message.what = 9;
				}
				resultHandler.sendMessage(message);
			}
		};
		
		// The task is added to the loader before it is executed. It is removed in resultHandler,
		// or inside run when cancelled.
		getLoader().addTask(task);
		((Mail189App)getApplicationContext()).getDefaultExecutor().execute(task);
	}
	
	/**
	 * Keeps the server field as "pop." followed by the text after the first @ in the account name.
	 */
	private TextWatcher accountNameWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			// This callback sees the text before the edit, so typing after "@d" first sets pop.d
			// here.
			if(cs.toString().contains("@")){
				serverEdit.setText("pop."+ cs.toString().substring(cs.toString().indexOf("@")+1));
			}
		}

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			// onTextChanged then sets pop.dX from the new text. When the new text ends with either
			// listed suffix, the value set from the old text is left in place.
			if(!cs.toString().endsWith("corp.21cn.com")&&!cs.toString().endsWith("group.21cn.com")
					&&cs.toString().contains("@")){
				serverEdit.setText("pop."+ cs.toString().substring(cs.toString().indexOf("@")+1));
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
