/*
 * Lets the user write one SMS body, collect phone recipients as bubbles and send it through a
 * free-SMS service tied to a mail account. onCreate wires the views and then calls onNewIntent,
 * which picks the sender phone and address-book account, loads recipients and body from the extras
 * and starts the availability check. CheckSmsEnabledTask and FetchSmsBalanceTask then fill
 * maxSendCount and update the balance line through the static uiHandler. The send action runs
 * checkAndSend, which validates the input, records the recipients in the recent-contact table and
 * starts SendBulkSmsTask. When the service asks for verification, showVerifyDialog takes a code
 * and runs a 60-second resend countdown, and VerifyCodeTask runs checkAndSend again once the code
 * is accepted.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cn21.android.service.FreeSmsClient;
import com.cn21.android.service.FreeSmsService;
import com.cn21.android.task.ProgressTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.EditTextUtils;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.mailcontact.ContactEntry;
import com.cyrovio.mailapp.mailcontact.db.RecentContactDb;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup_sms;
import com.cn21.sms.telecom.data.QuotaInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 短信发送界面
 *
 */
public class SendingSmsActivity extends K9Activity implements View.OnClickListener {

    /**
     * Static, so the background tasks post to the handler of whichever instance last ran onCreate;
     * it is replaced there each time.
     */
    public static SmsUiHandler uiHandler = null;
    /**
     * Account named by the latest intent's "account" extra; onBackPressed and the mismatch branch
     * of onNewIntent open its folders, and its email decides which sender phone is used.
     */
    private Account notifyAccount = null; // Intent中传入的Account
    /**
     * Loaded once in onCreate from the "account" extra; the screen finishes at once if it is
     * missing, and every free-SMS service call uses its email.
     */
    Account mAccount;
    
    LoadingDialog progressDialog;
    
    /**
     * Set from the fetched balance and lowered after each successful send; checkAndSend refuses a
     * send whose total segments or recipient count exceed it, so while it is still 0 every send is
     * refused.
     */
    int maxSendCount; // 最大一次性发送短信人数 
    int sendLimit;
    /**
     * Reset to empty for each intent, then set to the sms_hintText string naming localPhone
     * whenever the sender phone is taken from the current or default account instead of the notify
     * account.
     */
    public static String hintText = ""; 
    public static String pendingText = null;
    
    NavigationActionBar actionBar = null;
    
    View contentView;
    
    private ImageButton contactButton = null;      //选取联系人按钮
    private TextView addRecipientView;
    private View chooserView = null;                  // 选择短信收件人按钮
    
    /**
     * Passed to the contact chooser in onClick, so the chooser shows this account's address book;
     * onNewIntent sets it to the notify account or to the default account.
     */
    private String contactAccountUuid = null; // 通讯录所属的Account
    /**
     * Sender phone chosen in onNewIntent; it keys the recent-contact table in checkAndSend and is
     * handed to the send service.
     */
    String localPhone = null;
    
    Text2BubblesViewGroup_sms recipientBubbles = null; // 接收人box
    MultiAutoCompleteTextView recipientInput = null; // 接收人输入框
    private EditText bodyInput = null; // 短信正文 


    TextView balanceText = null; // 剩余短信数量
    private TextView wordCountText = null;
    private TextView underlinedLinkView;
    private ProgressBar progressBar = null;
    
    private boolean useLocalSms;

    private String smsBody = null;
    private String balanceMessage = null;
    private String bodyError = "";
    /**
     * Used both as the body field's length limit and as the base of the remaining-characters text.
     */
    private int maxBodyLength = 310;
    /**
     * Segment count last shown by the body watcher; checkAndSend works out its own count with a
     * different rule.
     */
    private int segmentCount = 1;
    
    /**
     * Taken from the isNotifyIn extra; when true, back opens the inbox before closing.
     */
    private boolean fromNotification = false;
    

    /** Intent中所用额外信息的标识 */
    public static enum IntentExtraKey {
        /**
         * Each constant's name() serves as a bundle key; Receiver and Body are read in
         * onNewIntent, and Receiver also keys the saved bubble state.
         */
        Sender, Receiver, Body, VerifyCode, SecretData, IsAutoRead, Type, CurrentAccout, Description, HistoryID, IsFromVerify
    }
    
    /**
     * Built by the first showVerifyDialog call and reused for every later challenge, so its views
     * and countdown persist between challenges.
     */
    Dialog smsDialog = null;
    
    /**
     * Countdown bound to the dialog's views; kept so a repeated challenge can cancel its pending
     * ticks and post it again.
     */
    CountdownTask myRunnable;
    
    /**
     * Opens the screen only when isSameAccount finds that the account's phone matches the current
     * account's; otherwise it shows the sms_xf_account_tip toast and starts nothing. The "phones"
     * list is read later by loadIntentData.
     */
    public static void start(Context context, Account account,ArrayList<PhoneAddress> phoneAddresses) {
        String accountUuid = account.getUuid();
        if (!isSameAccount(context, accountUuid)) {
            AccountUtils.showToast(context, context.getResources().getString(R.string.sms_xf_account_tip), 1, 17);
            return;
        }
 
        Intent i = new Intent(context, SendingSmsActivity.class);
        i.setAction("com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE");
        i.putExtra("account", accountUuid);//account
        i.putParcelableArrayListExtra("phones", phoneAddresses);
        context.startActivity(i);  
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sending_sms_act);
        
        String accountUuid = getIntent().getStringExtra("account");
        mAccount = Preferences.getPreferences(this).getAccount(accountUuid);

        // 不应该没有读取到账号的，所以这里就不做过多处理
        if (mAccount == null) {
            finish();
            return;
        }
        
        addRecipientView = (TextView)findViewById(R.id.add_recipient_tips);
        findViewById(2131690780);
        contentView = findViewById(R.id.linearLayout_sms);
        
        Intent intent = getIntent();
        
        actionBar = (NavigationActionBar) findViewById(R.id.sending_sms_activity_navigationActionBar_top);
        actionBar.setTitleText(getResources().getString(R.string.sending_sms_titletext));
        actionBar.setActionText(getResources().getString(R.string.action_sending));
        actionBar.requestFocus();
        
        balanceText = (TextView) findViewById(R.id.balanceText);
        wordCountText = (TextView) findViewById(R.id.word_count);
        // Initial count text; the body watcher replaces it on the first edit.
        wordCountText.setText("您还可以输入" + maxBodyLength + "个字");
        progressBar = (ProgressBar) findViewById(R.id.balanceProgressBar);
        underlinedLinkView = (TextView) findViewById(R.id.sms_verify_code_againuds);
        
        // Sets the underline flag on the paint itself so the link text draws underlined without
        // styled text.
        underlinedLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        underlinedLinkView.getPaint().setAntiAlias(true);

        // Each listener is a small static class that holds this activity and calls back into it.
        actionBar.getBackView().setOnClickListener(new NavBackClickListener(this));
        actionBar.getActionView().setOnClickListener(new NavActionClickListener(this));
        underlinedLinkView.setOnClickListener(new ResendLinkListener(this));
        addRecipientView.setOnClickListener(new AddRecipientListener(this));
        
        com.fsck.k9.helper.SoftInputHelper.hideKeyboardAndResize(this);
        
        contactButton = (ImageButton) findViewById(R.id.btnContacts);
        contactButton.setOnClickListener(this);
      
        chooserView = findViewById(R.id.linearLayout_recipient);
        recipientBubbles = (Text2BubblesViewGroup_sms) findViewById(R.id.sms_recipient_bubbles);
        recipientInput = recipientBubbles.getEditText();
        // Suggestions come from the phone contacts provider and are queried from the first typed
        // character, since the threshold is 1.
        recipientInput.setAdapter(new ContactSuggestionAdapter(getApplicationContext()));
        recipientInput.setThreshold(1);
        // Rfc822Tokenizer splits the field at commas and semicolons, so a chosen suggestion
        // replaces only the entry being typed.
        recipientInput.setTokenizer(new Rfc822Tokenizer());
        bodyInput = (EditText) findViewById(R.id.bodyInput);
        // Passes 350 as the limit for the recipient field and maxBodyLength, 310, for the body.
        EditTextUtils.setMaxLength(this, recipientInput, 350);
        EditTextUtils.setMaxLength(this, bodyInput, maxBodyLength);
        
        // Tag 2 drives the body's character and segment text; tag 1 only clears the recipient
        // error.
        bodyInput.addTextChangedListener(new SmsTextWatcher(2));
        recipientInput.addTextChangedListener(new SmsTextWatcher(1));
        Mail189App application = ((Mail189App) getApplication());
        if (application != null) {
        	application.setRefreshRequired(false);
        }
        
        // Runs the same loading path a later intent takes; it needs the views found above and
        // mAccount, because it reads useLocalSms from that account.
        onNewIntent(intent);

        // The saved body is applied after onNewIntent, so after recreation it wins over any body
        // in the intent; the bubbles come back separately in onRestoreInstanceState.
        if (savedInstanceState != null) {
            smsBody = savedInstanceState.getString("sms_body");
            bodyInput.setText(smsBody);
            if (!TextUtils.isEmpty(smsBody)) {
                bodyInput.setSelection(smsBody.length());
            }
        }
        
        chooserView.setOnClickListener(new ContactPickListener(this));

        // Built only after the views exist, because its messages touch balanceText, progressBar
        // and bodyInput.
        uiHandler = new SmsUiHandler(recipientInput.getText().toString(), bodyInput.getText().toString());

        // Both focus listeners turn pending recipient text into bubbles: one when the recipient
        // field loses focus, the other when the body gains it.
        recipientInput.setOnFocusChangeListener(new RecipientFocusListener(this));
        bodyInput.setOnFocusChangeListener(new BodyFocusListener(this));

    }
    
    /**
     * 载入Intent中的联系人号码列表、短信正文等数据。
     * 
     * @param intent 传递进来的Intent
     */
    private void loadIntentData(Intent intent) {
        // 数据处理，收信人作为可选项
        ArrayList<PhoneAddress> contacts = new ArrayList<PhoneAddress>();
        // Reads the "phones" extra that start() sets; a present list replaces every existing
        // bubble, while an absent list leaves them. This runs after the Receiver and Body handling
        // in onNewIntent, so these extras win.
        contacts = intent.getParcelableArrayListExtra("phones");
        if (contacts != null) {
            if(recipientBubbles!= null){
                recipientBubbles.clear();
            }
            for (PhoneAddress p : contacts) {
                recipientBubbles.addAddress(recipientInput, p, true);
            }
        }

        smsBody = intent.getStringExtra("message"); //body
        // Only a non-empty message is applied, so a missing one keeps the body loaded earlier, and
        // the cursor is placed at its end.
        if (!TextUtils.isEmpty(smsBody)) {
            bodyInput.setText(smsBody);
            bodyInput.setSelection(smsBody.length());
        }
    }

    // 检查短信是否有效
    final void checkAndSend() {
        // hasRecipientError is true when there are no bubbles; canSend is true when the trimmed
        // body is empty. Sending goes on only when both are false.
        boolean hasRecipientError = false, canSend = false;

        hasRecipientError = recipientBubbles.getAddressCount() > 0 ? false : true;
        canSend = TextUtils.isEmpty(bodyInput.getText().toString().trim());

        if (!hasRecipientError && !canSend) {
            // No more than 20 recipients per send; this is checked before the balance.
            if (recipientBubbles.getAddressCount() > 20) {
                AccountUtils.showToast(getApplicationContext(), SendingSmsActivity.this.getResources()
                        .getString(R.string.msg_outofrange_recipish_tip), 0, 17);
                if (!recipientInput.isFocused()) {
                    recipientInput.requestFocus();
                }
            } else {
                recipientInput.setError(null);
                // A single bubble that fails validation blocks the whole send, and nothing is
                // saved.
                if (recipientBubbles.hasInvalidAddress()) {
                    AccountUtils.makeToast(getApplicationContext(), getResources().getString(
                            R.string.msg_invalid_recipient_tip), Toast.LENGTH_LONG);
                } else {

                        // Segments hold 70 characters each, counted after adding 7 to the trimmed
                        // length. A 100-character body gives 107; 107 / 70 = 1 with remainder 37,
                        // so 2 segments; with 3 recipients the result is 6, which must not exceed
                        // maxSendCount.
                        int allCount = bodyInput.getText().toString().trim().length() + 7;// 总字数
                        int singleCount = allCount / 70;// 分割条数
                        if (allCount % 70 > 0) {
                            singleCount += 1;
                        }
                        int result = singleCount * recipientBubbles.getAddressCount();// 总条数
                        // Both the total and the bare recipient count are compared, so even
                        // one-segment messages to more recipients than the balance allows are
                        // refused.
                        if (result <= maxSendCount&& recipientBubbles.getAddressCount()<=maxSendCount) {
                            int count = recipientBubbles.getAddressCount();
                            ArrayList<PhoneAddress> adds = recipientBubbles.getAddresses();

                            // save contacts to DB
                            PhoneAddress[] arr = new PhoneAddress[0];

                            if (adds != null) {
                                Iterator<PhoneAddress> it = adds.iterator();
                                // Every recipient is written to the recent-contact table under
                                // localPhone before the send starts, so they are recorded even if
                                // the send then fails or needs verification.
                                RecentContactDb db = new RecentContactDb(this, localPhone);

                                while (it.hasNext()) {
                                    PhoneAddress data = it.next();
                                    String address = AccountUtils.normalizePhone(data.getAddress());
                                    String name = data.getPersonal();
                                    // When the name is null or empty, the normalized
                                    // number is stored as the name too.
                                    if (com.fsck.k9.helper.StringHelper.isNullOrEmpty(name)) {
                                        name = address;
                                    }
                                    ContactEntry entry = new ContactEntry();
                                    entry.setName(name);
                                    entry.setNumber(address);
                                    db.insertContact("Sms_RecentContacts_Table", entry);
                                }

                                // toArray with a zero-length array allocates a PhoneAddress[] of
                                // the right size, the type SendBulkSmsTask casts params[0] to.
                                arr = adds.toArray(arr);
                            }

                            // The untrimmed body is sent, while the segment count above used the
                            // trimmed length.
                            String body = bodyInput.getText().toString();
                            
                            // The task is registered with the task manager before it runs on the
                            // application executor; its parameters are the recipient array and
                            // then the body, in that order.
                            ProgressTask<Object, Void, Void> pt = new SendBulkSmsTask(this, getTaskManager());
                            getTaskManager().addTask(pt);
                            pt.executeOnExecutor(((Mail189App) getApplication()).getExecutor(), new Object[]{arr, body});
                        } else {
                            AccountUtils.showToast(getApplicationContext(), getResources().getString(
                                    R.string.msg_outattotalnum_recipish_tip), 0, 17);
                        }
                }
            }
        } else {
            // Only one problem is reported at a time: a missing recipient first, then an empty
            // body, each moving focus to its field.
            if (hasRecipientError) {
                recipientInput.requestFocus();
                AccountUtils.showToast(getApplicationContext(), getResources().getString(
                        R.string.sms_error_receiver), 0, 17);
            } else if (canSend) {
                bodyInput.requestFocus();
                // The empty-body toast appears only while bodyError is empty.
                if(TextUtils.isEmpty(bodyError)){
                    AccountUtils.showToast(getApplicationContext(), getResources().getString(
                            R.string.sms_error_body), Toast.LENGTH_SHORT, 17);
                }
            }else{
                AccountUtils.showToast(getApplicationContext(), getResources().getString(
                        R.string.sms_error), Toast.LENGTH_SHORT, 17);
            }
        }
    }

     /**
      * Seconds left in the verification countdown, shared by CountdownTask, showVerifyDialog and
      * resendSmsCode.
      */
     int count = 60;
     /**
      * Cleared by the dialog's dismiss listener and by a successful verification; once false,
      * CountdownTask stops rescheduling itself.
      */
     boolean countingDown = true;
     /**
      * Ticks once a second by reposting itself on countText; each run lowers count by one and
      * shows it. At zero it re-enables the resend layout, shows the resend label, hides the
      * counter and resets count to 60 without reposting, so a chain started at 60 ends after 60
      * ticks until resendSmsCode posts it again. It also stops once the activity is destroyed.
      */
     final class CountdownTask implements Runnable{
         private SendingSmsActivity activity = SendingSmsActivity.this;
         private LinearLayout layout;
         private TextView countText;
         private TextView resendText;
         
         public CountdownTask(LinearLayout layout, TextView countText, TextView resendText) {
             this.layout = layout;
             this.countText = countText;
             this.resendText = resendText;
         }

        @Override
        public final void run() {
            if (!activity.isDestroyed() && countingDown) {
                --count;
                if (count == 0) {
                    layout.setBackgroundResource(R.drawable.btn_bg);
                    layout.setEnabled(true);
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setTextColor(Color.parseColor("#ffffff"));
                    resendText.setText(activity.getResources().getString(
                            R.string.verify_code_duration_text));
                    countText.setVisibility(View.GONE);
                    count = 60;
                    countText.setText(activity.getResources().getString(
                            R.string.verify_code_duration, count + ""));
                } else {
                    countText.setText(activity.getResources().getString(
                            R.string.verify_code_duration, count + ""));
                    countText.postDelayed(this, 1000);
                }
            }
        }
    };

    /** 重新发送短信，并重新开始验证码倒计时 */
    void resendSmsCode(LinearLayout layout, TextView countText, TextView resendText) {
        // Repeats the full send through checkAndSend, including validation, the recent-contact
        // write and a new SendBulkSmsTask, and then restarts the countdown.
        checkAndSend();
        layout.setBackgroundResource(R.drawable.btn_bg);
        // The layout stays disabled until CountdownTask reaches zero and re-enables it, so only
        // one countdown can be started from here at a time.
        layout.setEnabled(false);
        resendText.setVisibility(View.GONE);
        resendText.setText(getResources().getString(2131232518));
        resendText.setTextColor(Color.parseColor("#ffffff"));
        countText.setVisibility(View.VISIBLE);
        // Starts from the count of 60 that the finished chain left behind.
        countText.postDelayed(myRunnable, 1000L);
    }

    /** 提交用户输入的验证码 */
    void submitVerifyCode(String code, String secretData) {
        // Sends the typed code together with the challenge's secretData to VerifyCodeTask, which
        // runs in the background.
        ProgressTask<Void, Void, Void> task = new VerifyCodeTask(this, getTaskManager(), code, secretData);
        getTaskManager().addTask(task);
        task.executeOnExecutor(((Mail189App) getApplication()).getExecutor(), new Void[0]);
    }

    /** 显示验证码输入对话框 */
    void showVerifyDialog(String secretData) {
        // Every challenge restarts the countdown from 60 and allows ticking again.
        countingDown = true;
        count = 60;
        // First challenge: build the dialog, bind its buttons and start the countdown. Later
        // challenges reuse it and only rebind the confirm button with the new secretData and
        // restart the ticks.
        if (smsDialog == null) {
            smsDialog = new Dialog(this, 2131427721);
            Dialog dialog = smsDialog;
            View view = LayoutInflater.from(this).inflate(2130968880, null);
            dialog.setContentView(view);
            // Only the cancel button or the back key closes it; a touch outside does not.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            LinearLayout resendLayout = (LinearLayout) view.findViewById(2131690821);
            TextView resendText = (TextView) view.findViewById(2131690822);
            TextView countText = (TextView) view.findViewById(2131690823);
            EditText codeInput = (EditText) view.findViewById(2131690820);
            Button cancelButton = (Button) view.findViewById(2131689637);
            ((Button) view.findViewById(2131689639)).setOnClickListener(
                    new VerifyCodeConfirmListener(this, codeInput, secretData));
            cancelButton.setOnClickListener(new VerifyDialogCancelListener(this, dialog));
            countText.setText(getResources().getString(R.string.verify_code_duration, "" + count));
            myRunnable = new CountdownTask(resendLayout, countText, resendText);
            countText.postDelayed(myRunnable, 1000L);
            resendLayout.setOnClickListener(new ResendCodeClickListener(this, resendLayout, countText, resendText));
            // Closing the dialog by any route sets countingDown to false, which ends the tick
            // chain at its next run.
            dialog.setOnDismissListener(new VerifyDialogDismissListener(this));
        } else {
            ((Button) smsDialog.findViewById(2131689639)).setOnClickListener(new VerifyCodeConfirmListener(
                    this, (EditText) smsDialog.findViewById(2131690820), secretData));
            // Pending ticks are removed before reposting, so two chains never decrement the same
            // counter.
            myRunnable.countText.removeCallbacks(myRunnable);
            // Locks the resend layout again, since a finished countdown may have enabled it.
            myRunnable.layout.setEnabled(false);
            myRunnable.resendText.setVisibility(View.GONE);
            myRunnable.countText.setVisibility(View.VISIBLE);
            myRunnable.countText.setText(getResources().getString(R.string.verify_code_duration, "" + count));
            myRunnable.countText.postDelayed(myRunnable, 1000L);
        }
        smsDialog.show();
        new DisplayMetrics();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams attributes = smsDialog.getWindow().getAttributes();
        // The dialog width is the screen width less 38 dp converted to pixels, and its height
        // wraps the content.
        attributes.width = displayMetrics.widthPixels - AccountUtils.dip2px(this, 38.0F);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applied after show, once the dialog window exists, so this size replaces the window's
        // default layout.
        smsDialog.getWindow().setAttributes(attributes);
    }
    
    /**联系人处理：选择短信收件人*/
    @Override
    public void onClick(View v) {
        // Used by the contacts button and, through ContactPickListener, by the recipient area. It
        // opens the chooser in SMS-compose mode for contactAccountUuid's address book with request
        // code 2; the chosen phones come back in onActivityResult.
        UiEventCollector.callOnClick(v);
        MailNotifier.trackEvent(getApplicationContext(), "LocalAddr");
        Intent i = new Intent(this, MailContactChooseActivitySkip.class);
        i.putExtra("directly_into", AbsMailContactActivity.ContactMode.SMS_COMPOSE.toString());
        i.putExtra("contact_choose_type", 2);
        i.putExtra("contact_account_uuid", contactAccountUuid);
        startActivityForResult(i, 2);
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a notification first opens the notify account's INBOX, so going
        // back lands there.
        if (fromNotification) {
            MainFunctionActivity.startFolder(SendingSmsActivity.this, notifyAccount,
                    "INBOX");
        } 
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save SMS text
        smsBody = bodyInput.getText().toString();
        // The body and the bubbles are saved; onCreate restores the body and
        // onRestoreInstanceState the bubbles, each under the key used here.
        outState.putString("sms_body", smsBody);
        recipientBubbles.saveState(outState, IntentExtraKey.Receiver.name());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (recipientBubbles != null) {
            recipientBubbles.restoreState(savedInstanceState, IntentExtraKey.Receiver.name());
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<ContactEntry> contacts = null;
        // Request code 0 carries a contact URI; its last path segment is used as the contact id to
        // query all phone rows of that contact, sorted by display name.
        if (requestCode == 0 && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String ID = uri.getLastPathSegment();
                ContentResolver cr = getContentResolver();

                Cursor cursor = null;
                try {
                    cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER },
                            new StringBuilder(ContactsContract.Contacts._ID).append("=?").toString(),
                            new String[] {
                                ID
                            }, new StringBuilder(ContactsContract.Contacts.DISPLAY_NAME
                                    + " asc").toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            String name = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String number = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            if (!TextUtils.isEmpty(number)) {
                                // Cleanup example: "+86 123-456" becomes "+86123456", then
                                // "123456" once the leading +86 is dropped.
                                number = number.trim().replaceAll(" ", "") // 去空格
                                        .replaceAll("-", ""); // 去中划线
                                if (number.startsWith("+86")) {
                                    number = number.replaceFirst("[+]{1}86", ""); // 去前缀
                                }

                                // A leading one of these five prefixes is removed. replaceFirst
                                // takes the leftmost match, which is the leading one here, and
                                // only one prefix goes, so a number starting 1259317900 keeps
                                // 17900.
                                if (number.startsWith("12593") || number.startsWith("17900")
                                        || number.startsWith("17909") || number.startsWith("17911")
                                        || number.startsWith("17951")) {
                                    number = number.replaceFirst("12593|17900|17909|17911|17951", ""); // 去前缀
                                }
                            } else {
                                // A missing number becomes an empty string, and a bubble is still
                                // added for that row.
                                number = "";
                            }

                            PhoneAddress p = new PhoneAddress(number, name);
                            cursor.moveToNext();
                            recipientBubbles.addAddress(recipientInput, p, true);
                        }
                    } else {
                        // The contact has no phone rows.
                        AccountUtils.showToast(getApplicationContext(), "没有找到联系人电话号码", Toast.LENGTH_SHORT, 17);
                    }
                    cursor.close();
                }
            }
        } else if (requestCode == 1 && data != null) {// Add Contacts
            // Request code 1 carries a serialized list of ContactEntry, each turned into a
            // PhoneAddress of number and name.
            contacts = (ArrayList<ContactEntry>) data.getSerializableExtra("resultContact");
            if (contacts != null) {
                for (ContactEntry p : contacts) {
                    recipientBubbles.addAddress(recipientInput, new PhoneAddress(p.getNumber(), p.getName()),
                            true);
                }
            }

        } else if (requestCode == 2 && data != null) { // 选择手机联系人，通过联系人选择联系框
            // The chooser's result already holds PhoneAddress objects. Each branch depends only on
            // a non-null data and never checks resultCode.
            ArrayList<PhoneAddress> phones = data.getParcelableArrayListExtra("contact_choose_phones");
            if (phones != null) {
                for (PhoneAddress p : phones) {
                    recipientBubbles.addAddress(recipientInput, p, true);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** 两个account注册的是否同一个手机号码 */

    private static boolean isSameAccount(Context context, String xfAccountUuid) {

        // Compares the phone behind the current account, or the default account when none is
        // current, with the phone behind xfAccountUuid's email, using AccountUtils.isSamePhone.
        Account account = MailNotifier.getCurrentAccount();

        String account1 = account != null ? account.getEmail() : Preferences.getPreferences(
                context).getDefaultAccount().getEmail();

        String account2 = Preferences.getPreferences(context).getAccount(xfAccountUuid).getEmail();

        return AccountUtils.isSamePhone(context, account1, account2);
    }

    /** 新建Intent，用来响应Notification */
    public static Intent newIntent(Context context, Account account,
            Bundle tempBundle) {
        Intent i = new Intent();
        i.setClass(context, SendingSmsActivity.class);
        // isNotifyIn marks the notification path handled in onNewIntent. tempBundle is copied
        // last, so its Receiver and Body entries reach the screen, and any "account" key in it
        // would replace the one set here.
        i.putExtra("account", account.getUuid());
        i.putExtra("isNotifyIn", true);
        i.putExtras(tempBundle);
        return i;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // setIntent keeps getIntent current. onCreate also calls this method, so it is the one
        // loading path for the first intent and for later ones.
        setIntent(intent);
        if (intent != null) {

            boolean isForwardOrReply = intent.getBooleanExtra("isNotifyIn", false);
            fromNotification = isForwardOrReply;
            String accountUuid = intent.getStringExtra("account");
            notifyAccount = Preferences.getPreferences(this).getAccount(accountUuid);

            // From a notification, a phone mismatch closes the screen and opens
            // MainFunctionActivity for the notify account instead.
            if (isForwardOrReply && !isSameAccount(this, accountUuid)) {
                AccountUtils.showToast(SendingSmsActivity.this, SendingSmsActivity.this
                        .getResources().getString(R.string.sms_xf_account_tip),
                        Toast.LENGTH_LONG, Gravity.CENTER);

                MainFunctionActivity.startFolder(this, notifyAccount, null);
                finish();
                return;
            }
            
            if(notifyAccount != null){
                // From here on, accountUuid holds the account's email, not a UUID.
                accountUuid = notifyAccount.getEmail();
                hintText = "";
                localPhone = AccountUtils.getPhoneNumber(this, accountUuid);
                contactAccountUuid = notifyAccount.getUuid();
                // The notify account's own phone and address book are kept only for an address
                // containing @189 whose phone starts with one of the listed prefixes. In every
                // other case the sender phone comes from the current or default account, the
                // address book comes from the default account, and hintText names that phone.
                if (accountUuid.contains("@189")) { // 通讯录所属的Account
                    if ((localPhone.startsWith("133") || localPhone.startsWith("153")
                            || localPhone.startsWith("180") || localPhone.startsWith("189") || localPhone
                                .startsWith("181"))) {
                    } else {
                        Account account = MailNotifier.getCurrentAccount();
                        localPhone = AccountUtils.getPhoneNumber(this, account != null ? account.getEmail()
                                : Preferences.getPreferences(this).getDefaultAccount().getEmail());
                        contactAccountUuid = Preferences.getPreferences(getApplicationContext()).getDefaultAccount().getUuid();
                        hintText = getString(R.string.sms_hintText, localPhone);
                    }

                } else {
                    Account account = MailNotifier.getCurrentAccount();
                    localPhone = AccountUtils.getPhoneNumber(this, account != null ? account.getEmail()
                            : Preferences.getPreferences(this).getDefaultAccount().getEmail());
                    contactAccountUuid = Preferences.getPreferences(getApplicationContext()).getDefaultAccount().getUuid();
                    hintText = getString(R.string.sms_hintText, localPhone);
                }
                
                // Any intent that has extras clears the bubbles, even without a Receiver list, and
                // sets the body to the Body entry, which shows as empty text when that entry is
                // absent.
                Bundle tempBundle = intent.getExtras();
                if (tempBundle != null) {
                    ArrayList<PhoneAddress> tempContacts = new ArrayList<PhoneAddress>();
                    tempContacts = tempBundle.getParcelableArrayList(IntentExtraKey.Receiver.name());
                    if(recipientBubbles!= null){
                        recipientBubbles.clear();
                    }
                    if (tempContacts != null) {
                        for (PhoneAddress p : tempContacts) {
                            recipientBubbles.addAddress(recipientInput, p, true);
                        }
                    }
                    smsBody = tempBundle.getString(IntentExtraKey.Body.name()); 
                    bodyInput.setText(smsBody);
                    if (!TextUtils.isEmpty(smsBody)) {
                    	bodyInput.setSelection(smsBody.length());
                    }
                }
                
                // Local-SMS accounts skip the enabled check and fetch the balance directly.
                useLocalSms = ((MailAccount) mAccount).isUseLocalSms(Preferences.getPreferences(this));
                checkSmsAvailability();
            }
            
            // Runs even when notifyAccount is null, and after the bundle handling.
            loadIntentData(intent);
        }
        
        super.onNewIntent(intent);
    }

    final void checkSmsAvailability(){
        // Also run by the underlined link, so it doubles as a manual refresh of the balance.
        if (useLocalSms) {
            fetchFreeSmsBalance();
        } else {
            ProgressTask<Void, Void, Boolean> pt = new CheckSmsEnabledTask(SendingSmsActivity.this, getTaskManager());
            getTaskManager().addTask(pt);
            pt.executeOnExecutor(((Mail189App) getApplication()).getExecutor());
        }
                        
    }
    
    protected final void dismissDialog() {
        // Closes the progress dialog that SendBulkSmsTask opened; it does nothing if there is none
        // or it is already hidden.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    final void fetchFreeSmsBalance() {
        ProgressTask<Void, Void, String> task = new FetchSmsBalanceTask(SendingSmsActivity.this, getTaskManager());
        getTaskManager().addTask(task);
        task.executeOnExecutor(((Mail189App) getApplication()).getExecutor());
    }
    
    /** 收件人及短信正文的文本变化监听 */
    final class SmsTextWatcher implements TextWatcher {
        private SendingSmsActivity activity = SendingSmsActivity.this;
        private int tag = -1;
        
        public SmsTextWatcher(int tag) {
            this.tag = tag;
        }

        @Override
        public final void afterTextChanged(Editable s) {

        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            
            // 如果收件人地址不为空，则去掉错误提示
            if (tag == 1 && !TextUtils.isEmpty(s)) {
                activity.recipientInput.setError(null);
            }else if (tag == 2) {
                if (!TextUtils.isEmpty(s)) {
                    // The count parameter is reused to hold the full body length, spaces included.
                    count = s.length();
                } else {
                    count = 0;
                }
                
                // Example: 140 characters leave 310 - 140 = 170 and make ceil(140 / 67) = 3
                // segments. Up to 70 characters count as one segment; beyond that each segment
                // holds 67, so 71 characters give 2.
                int left = (maxBodyLength - count);
                
                if(count <= 70){
                    segmentCount = 1;
                    wordCountText.setText(("您还可以输入" + left + "字"));
                }else{
                    
                    segmentCount = (int) Math.ceil(((double)count / 67));
                    wordCountText.setText("您的短信将被拆分成" + segmentCount + "条" + ",您还可以输入" + left + "字");
                }
            }
        }

    }
    
    
    /** UI消息处理 */
    public final class SmsUiHandler extends Handler {
        private SendingSmsActivity activity = SendingSmsActivity.this;
        public SmsUiHandler(String smsTo, String smsBody){
            if (!TextUtils.isEmpty(smsTo)) {
                smsTo.replaceAll("；|，|,|;", "");
            }
        }
        
        @Override
        public final void handleMessage(Message msg) {
            // Message codes: 1 shows the spinner and a loading line, 2 hides the spinner, 3
            // restores the last remembered balance text, 4 shows and remembers msg.obj, and 5
            // clears the body after a send.
            switch (msg.what) {
                case 1:  // 显示加载提示信息
                    // An existing balance line is kept during a refresh rather than being replaced
                    // by the loading text.
                    if (TextUtils.isEmpty(activity.balanceText.getText())) {
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.balanceText.setText("正在获取免费短信额度...");
                    }
                    break;

                case 2: // 隐藏加载提示信息
                    activity.progressBar.setVisibility(View.GONE);
                    break;
                    
                case 3: //恢复上次的显示
                    if (!TextUtils.isEmpty(activity.balanceMessage))
                        activity.balanceText.setText(activity.balanceMessage);
                    else
                    	activity.balanceText.setText("");
                    
                    break;
                
                case 4: //更改剩余发送条数显示
                	// Remembered so that message 3 can put it back after a failed refresh.
                	activity.balanceMessage = (String) msg.obj;
                    activity.balanceText.setText(activity.balanceMessage);
                    break;

                case 5: //清空短信内容
                	activity.bodyInput.setText("");
                    activity.bodyInput.requestFocus();
                    break;
            }

            super.handleMessage(msg);
        }
        
        
    }
    
    /** 联系人自动补全适配器 */
    final class ContactSuggestionAdapter extends CursorAdapter {
        /**
         * Columns read by bindView and convertToString; the id column is also there for the
         * adapter.
         */
        private String[] projection = {
                BaseColumns._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
        };
        private LayoutInflater mInflater;
        private int mLayout, mDropDownLayout;
        private ContentResolver mContentResolver;
        
        public ContactSuggestionAdapter(Context context) {
            // Starts without a cursor; runQueryOnBackgroundThread supplies a new one for each
            // filter pass.
            super(context, null);
            // The same cell layout serves both the list and the drop-down.
            mLayout = mDropDownLayout = R.layout.contact_simple_cellview;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContentResolver = context.getContentResolver();
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            TextView name, number;
            name = (TextView) view.findViewById(R.id.ckview_label);
            number = (TextView) view.findViewById(R.id.ckview_content);
            
            name.setText(cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)));
            number.setText(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        }

        
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(mLayout, parent, false);
        }
        
        @Override
        public final View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(mDropDownLayout, parent, false);
        }
        
        @Override
        public final CharSequence convertToString(Cursor cursor) {
            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            // A contact without a number inserts empty text; otherwise the string form of
            // PhoneAddress is what goes into the field.
            return phone == null? "" : new PhoneAddress(phone, name).toString();
        }
        
        @Override
        public final Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor = null;
            try {
                // A null constraint filters with an empty string.
                String s = constraint == null ? "" : constraint.toString();
                // The typed text is encoded and appended as the filter path segment, so characters
                // such as slashes cannot break the URI.
                Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(s));
                // The most contacted entries come first, then name and id give a stable order.
                cursor = mContentResolver.query(uri, projection, null, null, Phone.TIMES_CONTACTED + " DESC, " 
                        + Phone.DISPLAY_NAME + ", " + Phone._ID);
             
                if(cursor != null){
                    // Calling getCount makes the cursor do its counting work now, on the filter
                    // thread, rather than later on the UI thread.
                    cursor.getCount();
                }
                
                return cursor;
            } catch (Exception e) {
                // A failed query returns a null cursor, and no suggestions are shown.
                e.printStackTrace();
            }
            return null;
        }
        
    }

    /** The back arrow leaves the screen the way the back key does. */
    static final class NavBackClickListener implements View.OnClickListener {
        private final SendingSmsActivity activity;

        NavBackClickListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /** The send action checks the recipients and body and sends. */
    static final class NavActionClickListener implements View.OnClickListener {
        private final SendingSmsActivity activity;

        NavActionClickListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Pending typed text becomes bubbles first, so it counts as recipients in the checks.
            activity.recipientBubbles.commitPendingText(false);
            activity.checkAndSend();
        }
    }

    /** The underlined link asks the service again for the free balance. */
    static final class ResendLinkListener implements View.OnClickListener {
        private final SendingSmsActivity activity;

        ResendLinkListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.checkSmsAvailability();
        }
    }

    /** The "add recipient" tip puts the cursor into the recipient field. */
    static final class AddRecipientListener implements View.OnClickListener {
        private final SendingSmsActivity activity;

        AddRecipientListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.recipientInput.requestFocus();
        }
    }

    /** The recipient area opens the contact chooser, as the contacts button does. */
    static final class ContactPickListener implements View.OnClickListener {
        private final SendingSmsActivity activity;

        ContactPickListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onClick(v);
        }
    }

    /** Leaving the recipient field turns what was typed there into bubbles. */
    static final class RecipientFocusListener implements View.OnFocusChangeListener {
        private final SendingSmsActivity activity;

        RecipientFocusListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Passes false to commitPendingText, the same value used before sending.
                activity.recipientBubbles.commitPendingText(false);
            }
        }
    }

    /** Entering the body turns what was typed as recipients into bubbles. */
    static final class BodyFocusListener implements View.OnFocusChangeListener {
        private final SendingSmsActivity activity;

        BodyFocusListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activity.recipientBubbles.commitPendingText(false);
            }
        }
    }

    /** Confirms the code typed into the verification dialog. */
    static final class VerifyCodeConfirmListener implements View.OnClickListener {
        private final SendingSmsActivity activity;
        private final EditText codeInput;
        private final String secretData;

        VerifyCodeConfirmListener(SendingSmsActivity activity, EditText codeInput, String secretData) {
            this.activity = activity;
            this.codeInput = codeInput;
            this.secretData = secretData;
        }

        @Override
        public void onClick(View v) {
            // An empty or whitespace-only code marks the field with an error and submits nothing.
            String code = codeInput.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                codeInput.setError(activity.getString(R.string.please_imput_verify_code));
            } else {
                activity.submitVerifyCode(code, secretData);
            }
        }
    }

    /**
     * Closes the dialog; the dismiss listener then stops the countdown.
     */
    static final class VerifyDialogCancelListener implements View.OnClickListener {
        private final Dialog dialog;

        VerifyDialogCancelListener(SendingSmsActivity activity, Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /** Asks for a new code and restarts the countdown. */
    static final class ResendCodeClickListener implements View.OnClickListener {
        private final SendingSmsActivity activity;
        private final LinearLayout layout;
        private final TextView countText;
        private final TextView resendText;

        ResendCodeClickListener(SendingSmsActivity activity, LinearLayout layout, TextView countText, TextView resendText) {
            this.activity = activity;
            this.layout = layout;
            this.countText = countText;
            this.resendText = resendText;
        }

        @Override
        public void onClick(View v) {
            // Passes the dialog's own views, so the countdown restarts on the same layout and
            // labels.
            activity.resendSmsCode(layout, countText, resendText);
        }
    }

    /** A closed verification dialog stops its countdown. */
    static final class VerifyDialogDismissListener implements android.content.DialogInterface.OnDismissListener {
        private final SendingSmsActivity activity;

        VerifyDialogDismissListener(SendingSmsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(android.content.DialogInterface dialog) {
            // Clearing the flag lets the pending tick run once more and stop without reposting.
            activity.countingDown = false;
        }
    }

    /** Asks the service whether the account has opened free SMS; only then is the balance fetched. */
    static final class CheckSmsEnabledTask extends ProgressTask<Void, Void, Boolean> {
        private final SendingSmsActivity activity;
        private FreeSmsClient.Answer answer;

        CheckSmsEnabledTask(SendingSmsActivity activity, app.task.CancelRegistry taskManager) {
            super(activity, taskManager);
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The service counts as enabled only when it answers code 0 with enabled set. Any
                // exception counts as disabled and leaves answer null.
                answer = new FreeSmsClient(activity.mAccount.getEmail()).isServiceEnabled();
                return answer.code == 0 && answer.enabled;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean enabled) {
            if (enabled) {
                activity.fetchFreeSmsBalance();
            } else {
                // Shows the service's message when it gave one; otherwise, including when the call
                // threw, it shows the generic sms_error text.
                AccountUtils.showToast(activity, answer == null || TextUtils.isEmpty(answer.msg)
                        ? activity.getString(R.string.sms_error) : answer.msg, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
    }

    /** Fetches the month's free balance; it bounds how many messages one send may take. */
    static final class FetchSmsBalanceTask extends ProgressTask<Void, Void, String> {
        private final SendingSmsActivity activity;

        FetchSmsBalanceTask(SendingSmsActivity activity, app.task.CancelRegistry taskManager) {
            super(activity, taskManager);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Asks the handler to show the loading state before the background call.
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(1);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                QuotaInfo quota = new FreeSmsClient(activity.mAccount.getEmail()).getQuota();
                // Written on the background thread and read later by checkAndSend on the UI
                // thread; a failed fetch leaves both values as they were.
                activity.maxSendCount = quota.mBalance;
                activity.sendLimit = quota.mQuota;
                return balanceText(quota.mBalance);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // Hides the spinner, then shows the new balance, or restores the previous text when
            // the fetch failed.
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(2);
                if (text != null) {
                    uiHandler.obtainMessage(4, text).sendToTarget();
                } else {
                    uiHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Shared by the fetch and the post-send update so both produce the same wording.
     */
    static String balanceText(int balance) {
        return "本月免费短信剩余" + balance + "条";
    }

    /** Sends the body to the recipients through the free-SMS service. Params: PhoneAddress[], body. */
    static final class SendBulkSmsTask extends ProgressTask<Object, Void, Void> {
        private final SendingSmsActivity activity;
        private FreeSmsService.Result result;

        SendBulkSmsTask(SendingSmsActivity activity, app.task.CancelRegistry taskManager) {
            super(activity, taskManager);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Kept in the activity so dismissDialog can close it when the send finishes.
            activity.progressDialog = DialogFactory.showProgressDialog(activity, activity.getString(R.string.sending_message));
        }

        @Override
        protected Void doInBackground(Object... params) {
            PhoneAddress[] receivers = (PhoneAddress[]) params[0];
            // Runs the send on the background thread; result is stored for onPostExecute, which
            // reads its code.
            result = FreeSmsService.send(activity, activity.mAccount, activity.localPhone,
                    java.util.Arrays.asList(receivers), (String) params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            activity.dismissDialog();
            // Three outcomes: sent, verification required, or failure.
            if (result.code == FreeSmsService.RESULT_SENT) {
                // A send repeated after verification closes the still-open verification dialog.
                if (activity.smsDialog != null && activity.smsDialog.isShowing()) {
                    activity.smsDialog.dismiss();
                }
                AccountUtils.showToast(activity, activity.getString(R.string.send_success), Toast.LENGTH_SHORT, Gravity.CENTER);
                // A negative balance leaves maxSendCount and the displayed line unchanged.
                if (result.balance >= 0) {
                    activity.maxSendCount = result.balance;
                    uiHandler.obtainMessage(4, balanceText(result.balance)).sendToTarget();
                }
                // The body is cleared through handler message 5, which also puts focus on it.
                uiHandler.sendEmptyMessage(5);
            } else if (result.code == FreeSmsService.RESULT_VERIFY) {
                // The challenge's secretData is carried into the dialog's confirm button and then
                // to VerifyCodeTask.
                activity.showVerifyDialog(result.secretData);
            } else {
                // Shows the service's message when present, else the send_failed string; the typed
                // body stays for another attempt.
                AccountUtils.showToast(activity, TextUtils.isEmpty(result.message) ? activity.getString(R.string.send_failed)
                        : result.message, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
    }

    /** Answers the verification challenge; once accepted the messages are sent again. */
    static final class VerifyCodeTask extends ProgressTask<Void, Void, Void> {
        private final SendingSmsActivity activity;
        private final String code;
        private final String secretData;
        private FreeSmsClient.Answer answer;

        VerifyCodeTask(SendingSmsActivity activity, app.task.CancelRegistry taskManager, String code, String secretData) {
            super(activity, taskManager);
            this.activity = activity;
            this.code = code;
            this.secretData = secretData;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                answer = new FreeSmsClient(activity.mAccount.getEmail()).verify(code, secretData);
            } catch (Exception e) {
                // A failed call leaves answer null, which onPostExecute reports as the generic
                // error.
                answer = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Accepted code: stop the countdown, close the dialog and run checkAndSend again,
            // which re-validates the current fields, writes the recipients to the recent-contact
            // table again and starts a new SendBulkSmsTask.
            if (answer != null && answer.code == 0) {
                activity.countingDown = false;
                if (activity.smsDialog != null) {
                    activity.smsDialog.dismiss();
                }
                activity.checkAndSend();
            } else {
                // A rejected code keeps the dialog open so the user can try again, and shows the
                // service's message or sms_error.
                AccountUtils.showToast(activity, answer == null || TextUtils.isEmpty(answer.msg)
                        ? activity.getString(R.string.sms_error) : answer.msg, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
    }
}
