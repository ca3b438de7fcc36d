/*
 * Collects user feedback and sends it to the mail service. The user picks one of four feedback
 * types, writes up to 500 characters and gives a contact. The radio group's
 * FeedbackTypeChangeListener passes each type change to onFeedbackTypeChanged, which restyles the
 * options and swaps the input hints. The action-bar send button checks the inputs in onClick,
 * copies them into fields and starts FeedbackSubmitTask. That task reads the checked type on the
 * UI thread, posts everything with the client id and app version in the background, and shows the
 * progress dialog around the request. The submit button opens a gallery-or-camera chooser handled
 * by PictureSourceListener.
 */
package com.cyrovio.mailapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.android.service.MailServiceClient;
import com.cn21.android.task.ProgressTask;
import com.cn21.android.utils.AppUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

import app.task.CancelRegistry;

public class FeedbackPageActivity extends K9Activity implements OnClickListener {

	/**
	 * Set once onDestroy has run. showProgress reads it so that no dialog is shown on a destroyed
	 * activity.
	 */
	protected boolean destroyed;
	
	Context mContext;
	
	private String accountUuid;
	
	Account mAccount;
	
	private NavigationActionBar navigationBar;
	
	private  RadioGroup radioGroup;
	
	RadioButton radioButton1, radioButton2,radioButton3,radioButton4;
	
	ImageView imageView1,imageView2,imageView3,imageView4;
	
	EditText contentEdit ,contactEdit;
	
	/**
	 * Filled from the two edit texts by the send click just before FeedbackSubmitTask starts. The
	 * task reads these fields, not the views.
	 */
	String content,contact;
	
	Button submitButton;
	
	/**
	 * Chooses the extra contact check in onClick: 1 requires an 11-character phone number and 0
	 * requires an email address. onCreate sets it to 0, and it is also sent as the contactType
	 * parameter.
	 */
	int contactType ;
	
	String clientId;
	
	
	/**
	 * Created by showProgress on first use and shown again when it is hidden.
	 */
	private LoadingDialog progressDialog = null;
	
	/**
	 * 根据选中的反馈类型，更新选项样式、输入提示和图标。
	 */
	static void onFeedbackTypeChanged(FeedbackPageActivity activity, int checkedId) {
		// Every option is first reset to the unselected color with no background. Only the branch
		// that matches checkedId then restyles its own button, so an id matching none leaves all
		// four reset.
		activity.radioButton1.setTextColor(activity.getResources().getColor(2131689630));
		activity.radioButton1.setBackgroundDrawable(null);
		activity.radioButton2.setTextColor(activity.getResources().getColor(2131689630));
		activity.radioButton2.setBackgroundDrawable(null);
		activity.radioButton3.setTextColor(activity.getResources().getColor(2131689630));
		activity.radioButton3.setBackgroundDrawable(null);
		activity.radioButton4.setTextColor(activity.getResources().getColor(2131689630));
		activity.radioButton4.setBackgroundDrawable(null);
		if (checkedId == R.id.crash_radio) {
			activity.radioButton1.setTextColor(activity.getResources().getColor(2131689502));
			// Switching type clears what was typed, so text written for one category is not sent
			// under another.
			activity.contentEdit.setText("");
			activity.contentEdit.setHint(activity.getResources().getString(2131231573));
			activity.contactEdit.setHint(activity.getResources().getString(2131231559));
			// For the first three types the picture button is hidden; only the fourth type shows
			// it.
			activity.submitButton.setVisibility(View.GONE);
			activity.imageView1.setVisibility(View.VISIBLE);
			activity.imageView2.setVisibility(View.INVISIBLE);
			activity.imageView3.setVisibility(View.INVISIBLE);
			activity.imageView4.setVisibility(View.INVISIBLE);
		} else if (checkedId == R.id.costInefficiency_radio) {
			activity.radioButton2.setTextColor(activity.getResources().getColor(2131689502));
			activity.contentEdit.setText("");
			activity.contentEdit.setHint(activity.getResources().getString(2131231566));
			activity.contactEdit.setHint(activity.getResources().getString(2131231559));
			activity.submitButton.setVisibility(View.GONE);
			activity.imageView1.setVisibility(View.INVISIBLE);
			activity.imageView2.setVisibility(View.VISIBLE);
			activity.imageView3.setVisibility(View.INVISIBLE);
			activity.imageView4.setVisibility(View.INVISIBLE);
		} else if (checkedId == R.id.slowAccess_radio) {
			activity.radioButton3.setTextColor(activity.getResources().getColor(2131689502));
			activity.contentEdit.setText("");
			activity.contentEdit.setHint(activity.getResources().getString(2131231579));
			activity.contactEdit.setHint(activity.getResources().getString(2131231559));
			activity.submitButton.setVisibility(View.GONE);
			activity.imageView1.setVisibility(View.INVISIBLE);
			activity.imageView2.setVisibility(View.INVISIBLE);
			activity.imageView3.setVisibility(View.VISIBLE);
			activity.imageView4.setVisibility(View.INVISIBLE);
		} else if (checkedId == R.id.cannotTransceive_radio) {
			activity.radioButton4.setTextColor(activity.getResources().getColor(2131689502));
			activity.contentEdit.setText("");
			activity.contentEdit.setHint(activity.getResources().getString(2131231557));
			activity.imageView1.setVisibility(View.INVISIBLE);
			activity.imageView2.setVisibility(View.INVISIBLE);
			activity.imageView3.setVisibility(View.INVISIBLE);
			activity.imageView4.setVisibility(View.VISIBLE);
			activity.submitButton.setVisibility(View.VISIBLE);
			// Only this type lays out the contact field again: full width, 40 dp high, 10 dp side
			// margins and an 8 dp top margin, each converted by AppUtils.dip2px. This branch
			// leaves the contact hint as it was.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					AppUtils.dip2px(activity, 40.0F));
			params.setMargins(AppUtils.dip2px(activity, 10.0F),
					AppUtils.dip2px(activity, 8.0F), AppUtils.dip2px(activity, 10.0F), 0);
			activity.contactEdit.setLayoutParams(params);
		}
	}
	
	/**
	 * Passes the account uuid under "uuid", the same key that onCreate and onSaveInstanceState
	 * use.
	 */
	public static void start(Context context,String accountUuid){
		
		Intent intent = new Intent(context,FeedbackPageActivity.class);
		intent.putExtra("uuid", accountUuid);

		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	mContext = this;
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.feedback_page);

    	
    	navigationBar = (NavigationActionBar) findViewById(R.id.feedback_title);
        navigationBar.setTitleText(mContext.getResources().getString(R.string.feedback_page));
        navigationBar.setBackButtonVisible(true);
        navigationBar.getLeftButton().setOnClickListener(this);
        
        navigationBar.getRightButton().setVisibility(View.VISIBLE);
        navigationBar.setRightButtonText(mContext.getResources().getString(R.string.send));
        navigationBar.getRightButton().setOnClickListener(this);
    	
        
        // A saved state takes precedence over the launching intent, so the chosen account survives
        // recreation. A null uuid from either source falls back to the default account.
        if(savedInstanceState!=null){
        	accountUuid = savedInstanceState.getString("uuid");
        }else{
        	accountUuid = getIntent().getStringExtra("uuid");
        }

		if (accountUuid != null){
			mAccount = com.fsck.k9.Preferences.getPreferences(this).getAccount(accountUuid);
		}
		else {
			mAccount = Preferences.getPreferences(this).getDefaultAccount();
		}	
        
        radioGroup = (RadioGroup) findViewById(R.id.call);
        radioButton1 = (RadioButton) findViewById(R.id.crash_radio);
        radioButton2 = (RadioButton) findViewById(R.id.costInefficiency_radio);
        radioButton3 = (RadioButton) findViewById(R.id.slowAccess_radio);
        radioButton4 = (RadioButton) findViewById(R.id.cannotTransceive_radio);

        // The listener only forwards to the static onFeedbackTypeChanged together with this
        // activity.
        radioGroup.setOnCheckedChangeListener(new FeedbackTypeChangeListener(this));
        
        contentEdit = (EditText) findViewById(R.id.content);
        contactEdit = (EditText) findViewById(R.id.contact);
        
        //设置默认联系人  contact
        contactEdit.setText(mAccount.getEmail());
        imageView1 = (ImageView) findViewById(R.id.icon1);
        imageView2 = (ImageView) findViewById(R.id.icon2);
        imageView3 = (ImageView) findViewById(R.id.icon3);
        imageView4 = (ImageView) findViewById(R.id.icon4);
        
        // Sent unchanged as the clientId parameter of every submission.
        clientId = "YOUR_FEEDBACK_CLIENT_ID";
        
        submitButton = (Button) findViewById(R.id.submit);
        
        submitButton.setOnClickListener(this);
        
        // Starts at 0, so the send check requires the contact to be an email address.
        contactType = 0;
        
    }
    
	  /**
     * 显示进度对话框。Activity已销毁时不显示。
     * @param msg
     */
    protected final void showProgress(String msg) {
        // 因为Dialog要求当前Activity必须没有destroyed。所以只在它没有destroyed的时候才show Dialog
        if (!destroyed) {
            // A dialog that exists but is hidden is shown again. Otherwise DialogFactory creates a
            // new one with msg, and the field keeps it.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            } else {
                progressDialog = DialogFactory.showProgressDialog(this, msg);
            }
        }
    }
    
    /**
     * 隐藏由showProgress()显示的进度窗口。
     */
    protected final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Falls back to "UnKnown" when the package manager cannot find this app's own package. The
     * result is sent as the clientVersion parameter.
     */
    final String getVersionName() {
    	PackageManager pm = getPackageManager();
    	String version = "UnKnown";
    	try {
    	 PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
    	 version =pi.versionName;
    	}
    	catch(NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return version;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy; from this point showProgress does nothing.
		destroyed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the account uuid so that onCreate reads it from the saved state instead of the
		// intent.
		outState.putString("uuid", accountUuid);
	}
	
	@Override
	public void onClick(View v) {
		
		 // Reports the click to UiEventCollector before handling it.
		 UiEventCollector.callOnClick(v);
		 
		if(v.getId() == R.id.nav_left_button){
			finish();
		}
		else if (v.getId() == R.id.actionbar_right_text_button){
			// The checks run in a fixed order: empty content, content over 500 characters, empty
			// contact, a contact that is neither a phone number nor an address, then the
			// contactType rule. The first failing check shows a toast, makes its field focusable
			// and returns without sending.
			content = contentEdit.getText().toString();
			if(TextUtils.isEmpty(content)){
				AppUtils.showToast(this, mContext.getResources().getString(R.string.feedback_content_empty_tip));
				contentEdit.setFocusable(true);
				return;
			}
			// The limit is inclusive: 500 characters pass and 501 are rejected.
			if(content.length()>500){
				AppUtils.showToast(this, mContext.getResources().getString(R.string.feedback_content_length_tip));
				contentEdit.setFocusable(true);
				return;
			}
			
			contact = contactEdit.getText().toString();
			
			if(TextUtils.isEmpty(contact)){
				AppUtils.showToast(this, mContext.getResources().getString(R.string.feedback_phone_number_empty_tip));
				contactEdit.setFocusable(true);
				return;
			}
			AddressValidator validator = new AddressValidator();
			boolean isemail = validator.isValidAddress(contact);
			// Only one of the two forms is needed to pass here. The contactType check below can
			// still reject the contact, for example a valid phone number while contactType is 0.
			if(!(AppUtils.isPhoneNumber(contact)) && !isemail){
				AppUtils.showToast(this, mContext.getResources().getString(R.string.feedback_phone_number_or_email_pattern_error_tip));
				contactEdit.setFocusable(true);
				return;
			}
			
			if (contactType == 1){
				// Both the length and the phone pattern must hold. A string of 12 characters
				// fails, and so does an 11-character string that AppUtils.isPhoneNumber rejects.
				if(contact.length()!=11 || !AppUtils.isPhoneNumber(contact)){
					AppUtils.showToast(this, mContext.getResources().getString(R.string.feedback_phone_number_pattern_error_tip));
					contactEdit.setFocusable(true);
					return;
				}
			} else if (contactType == 0){
				if(!isemail){
					AppUtils.showToast(this, mContext.getResources().getString(2131231564));
					contactEdit.setFocusable(true);
					return;
				}
				
			}
			
			//提交
			new FeedbackSubmitTask(this, getTaskController()).executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[0]);
			
			
		}
		
		else if(v.getId() == R.id.submit){
			
        	// Row order matters: PictureSourceListener treats row 0 as the gallery and row 1 as
        	// the camera.
        	ArrayList<String> list = new ArrayList<String>();
        	list.add(mContext.getResources().getString(R.string.pic_select));
            list.add(mContext.getResources().getString(R.string.cam_compress));

            DialogFactory.showListDialog(this, "", list, new PictureSourceListener(this));
			
		}
		
		
	}
	


	/** A new feedback type restyles the options and hints. */
	static final class FeedbackTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
		private final FeedbackPageActivity activity;

		FeedbackTypeChangeListener(FeedbackPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			onFeedbackTypeChanged(activity, checkedId);
		}
	}

	/** Row 0 picks a picture from the gallery, row 1 takes one with the camera. */
	static final class PictureSourceListener implements DialogFactory.IDialogCallback {
		private final FeedbackPageActivity activity;

		PictureSourceListener(FeedbackPageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onSelected(int which) {
			// Row 0 builds an image pick intent and any other row an image capture intent. The
			// request code is which + 1, so the gallery uses 1 and the camera uses 2.
			Intent intent = which == 0 ? new Intent(Intent.ACTION_PICK).setType("image/*")
					: new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// If no app can handle the intent, the exception is caught and the send-failed
				// message is shown instead.
				activity.startActivityForResult(intent, which + 1);
			} catch (ActivityNotFoundException e) {
				AppUtils.showToast(activity, activity.getString(R.string.send_failed));
			}
		}
	}

	/** Sends the feedback (type, content, contact, client id and version) to the service. */
	static final class FeedbackSubmitTask extends ProgressTask<Void, Void, MailServiceClient.Answer> {
		private final FeedbackPageActivity activity;
		private final String type;

		FeedbackSubmitTask(FeedbackPageActivity activity, CancelRegistry taskManager) {
			super(activity, taskManager);
			this.activity = activity;
			// The checked type is read here on the UI thread, before doInBackground runs. With
			// nothing checked the id is View.NO_ID, findViewById returns null and the type is sent
			// as an empty string.
			RadioButton checked = (RadioButton) activity.findViewById(activity.radioGroup.getCheckedRadioButtonId());
			type = checked == null ? "" : checked.getText().toString();
		}

		@Override
		protected void onPreExecute() {
			// Shown before the request starts and hidden in onPostExecute, whatever the result.
			activity.showProgress(activity.getString(R.string.sending_message));
		}

		@Override
		protected MailServiceClient.Answer doInBackground(Void... params) {
			try {
				// Posts to /api/submitFeedback.do on behalf of the account's email. It sends the
				// fields that the send click copied into the activity, plus the version from
				// getVersionName.
				return new MailServiceClient(activity.mAccount.getEmail()).post("/api/submitFeedback.do",
						MailServiceClient.Answer.class, "type", type, "content", activity.content, "contact", activity.contact,
						"contactType", activity.contactType, "clientId", activity.clientId, "clientVersion", activity.getVersionName());
			} catch (Exception e) {
				// Any failure becomes null, which onPostExecute reports as a send failure.
				return null;
			}
		}

		@Override
		protected void onPostExecute(MailServiceClient.Answer answer) {
			activity.hideProgress();
			// Only a non-null answer with code 0 counts as success and closes the screen. Anything
			// else keeps the form filled so the user can send again.
			if (answer != null && answer.code == 0) {
				AppUtils.showToast(activity, activity.getString(R.string.send_success));
				activity.finish();
			} else {
				AppUtils.showToast(activity, activity.getString(R.string.send_failed));
			}
		}
	}
}
