/*
 * Lets the user create a new mail contact or edit an existing one for an account, through five
 * fields: name, company, email, phone and description. The static start methods put the account
 * UUID, contact id and flags into the Intent. onCreate builds the views and then reads those
 * extras, either filling the fields from address extras or loading the contact on a one-thread
 * executor. Saving validates the fields, copies them into the shared contactInfo and runs
 * SaveContactTask on the same executor, so a load and a save run in order. The original* strings
 * hold the first trimmed field values so that back navigation can ask before discarding changes.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * <p>Title:MailContactEditActivity </p>
 * <p>Description:通讯录编辑与新建页 </p>
 */
public final class MailContactEditActivity extends K9Activity {

    /**
     * Holds the activity itself; the anonymous listeners and tasks use it for resources, toasts
     * and finish().
     */
    private Context context;
    
    private ContactManager contactManager = null;
    
    /**
     * Stays -1 when the Intent carries no "ContactId" extra.
     */
    private long contactId = -1L;
    
    /**
     * 为true时候表示新建，false表示编辑 
     */
    private boolean newAccount = false;
    
    /**
     * 是否保存到本地通讯录
     */
    private boolean addToLocal = false;

    private DialogUtils.LoadingDialog progressDialog;

    /**
     * Group ids of the loaded contact, written by the load task's background thread and copied
     * into contactInfo on save; for a new contact nothing writes it, so it stays null.
     */
    private ArrayList<Long> linkManGroupIds = null;

    private EditText nameEdit;

    private EditText companyEdit;

    private EditText emailEdit;

    private EditText phoneEdit;

    private EditText descriptionEdit;

    /**
     * Once onBackPressed sets it true, it stays true until the discard dialog is cancelled.
     */
    private boolean modified = false;

    /**
     * For a new contact this comes from createContactInfo(null); for an edit the loaded result
     * replaces it. The save path writes the edited values into it.
     */
    private ContactInfo contactInfo;

    private String addressName;

    private String addressEmail;

    private String accountUuid;

    private Account account;
  
    /**
     * Trimmed field values taken right after the fields are first filled; onBackPressed compares
     * the current fields against these.
     */
    private String originalName;

    private String originalEmail;
    
    private String originalPhone;

    private String originalCompany;

    private String originalDescription;

    NavigationActionBar actionBar;

    /**
     * Created lazily by getExecutor and shut down in onDestroy.
     */
    private ExecutorService executor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        // requestWindowFeature has to run before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mail_contact_edit);
        // initViews must run before loadIntentData, because loadIntentData writes into the
        // EditText fields and the action bar.
        initViews();
        loadIntentData();
    }

    private void initViews() {
        nameEdit = ((EditText)findViewById(IdRes.contact_name));
        companyEdit = ((EditText) findViewById(IdRes.contact_company));
        emailEdit = ((EditText)findViewById(IdRes.contact_email));
        phoneEdit = ((EditText) findViewById(IdRes.contact_phone));
        descriptionEdit = (EditText) findViewById(IdRes.contact_description);
        LinearLayout mGroupLayout = (LinearLayout) findViewById(IdRes.contact_group_layout);

        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
        actionBar.setEditMode(true);
        actionBar.setTitle(context.getResources().getString(StringRes.contact_edit_title));

        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionText(context.getResources().getString(StringRes.contact_save));
        actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a connected network; with none, only a toast is shown and no
                // validation runs.
                NetworkInfo info = CommonUtils.getActiveConnectedNetwork(MailContactEditActivity.this);
                if (info == null) {
                    CommonUtils.showShortToast(MailContactEditActivity.this, getString(StringRes.network_unavailable));
                } else {
                    initTimeFormat();
                }
            }
        });


        // Only nameEdit gets the watcher, so the save button state follows the name alone.
        nameEdit.addTextChangedListener(new SaveButtonWatcher(nameEdit));

        nameEdit.requestFocus();
    }

    private void loadIntentData() {

        contactId = getIntent().getLongExtra("ContactId", -1);
        accountUuid = getIntent().getStringExtra("AccountUuid");
        // finish() only schedules closing; the lines below still run, here with account left null.
        if (!TextUtils.isEmpty(accountUuid)) {
            account = Preferences.getPreferences(this).getAccount(accountUuid);
        } else  {
            finish();
        }
        contactManager = new ContactManager(this, account);
        
        // Both flags default to true when the extra is missing; startEditForResult sets
        // "new_account" to false explicitly.
        addToLocal = getIntent().getBooleanExtra("address_add_to_local", true);
        newAccount = getIntent().getBooleanExtra("new_account", true);
        
        if (newAccount) {
            contactInfo = ContactManager.createContactInfo((Long)null);
            actionBar.setTitle(context.getResources().getString(StringRes.contact_new_title));
            addressName = getIntent().getStringExtra("address_name");
            addressEmail = getIntent().getStringExtra("address_email");
            nameEdit.setText(addressName == null ? "" : addressName);
            emailEdit.setText(addressEmail == null ? "" : addressEmail);
            phoneEdit.setText("");
            companyEdit.setText("");
            descriptionEdit.setText("");
            // The snapshots are taken after setText, so a prefilled name or email counts as
            // unchanged when going back.
            originalName = nameEdit.getText().toString().trim();
            originalEmail = emailEdit.getText().toString().trim();
            originalCompany = companyEdit.getText().toString().trim();
            originalDescription = descriptionEdit.getText().toString().trim();
            originalPhone = phoneEdit.getText().toString().trim();
        } else {
            // In edit mode the passed email is kept; populateFields puts it over the loaded email
            // after the snapshot, so it counts as a change.
            addressEmail = getIntent().getStringExtra("address_email");
            actionBar.setTitle(context.getResources().getString(StringRes.contact_edit_title));
            // The load runs on the one-thread executor; the original* values are set only when it
            // finishes, in populateFields.
            new LoadContactTask(getLoader()).executeOnExecutor(getExecutor(), contactId);
        }

        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
    
    @Override
    public void onBackPressed() {
        // Each of the five trimmed fields is compared with its snapshot; because of the trimming,
        // adding only spaces is not a change.
        if(!originalCompany.equals(companyEdit.getText().toString().trim())
                ||!originalEmail.equals(emailEdit.getText().toString().trim())
                ||!originalPhone.equals(phoneEdit.getText().toString().trim())
                ||!originalName.equals(nameEdit.getText().toString().trim())
                ||!originalDescription.equals(descriptionEdit.getText().toString().trim())
                ) {
            modified = true;
        }
        if (modified) {
            // Confirming finishes without saving; the cancel button does nothing and leaves
            // modified true.
            Dialog dialog = DialogUtils.showCharSequenceConfirmDialog(this, context.getResources().getString(StringRes.contact_discard_title),
                    context.getResources().getString(StringRes.contact_discard_message), context.getResources().getString(StringRes.dialog_confirm), 
                    context.getResources().getString(StringRes.dialog_cancel),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void yesClicked(TextView textView, Dialog dialog) {
                            finish();
                        }

                        @Override
                        public void cancelClicked(TextView textView) {
                        }
                    }
            );

            // Cancelling the dialog, for example with the back key, resets modified so that the
            // next back press checks the fields again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    modified = false;
                }
            });
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a task already queued finish but accepts no new ones; clearing the field
        // makes getExecutor build a new pool if it is called again.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
    
    private synchronized  Executor getExecutor() {
        if (executor == null) {
            // With one thread, a load and a later save never overlap and run in submission order.
            executor = Executors.newFixedThreadPool(1); // 仅仅顺次执行
        }
        return executor;
    }

    public static void startNewContact(Context context, String accountUuid ) {
        // -2 marks "no id", so startEdit stores no ContactId, sets new_account true and passes
        // addToLocal as true.
        startEdit(context, accountUuid, -2L, true);
    }
    
    public static void startEdit(Context context, String accountUuid, long contactId, boolean addToLocal) {
        Intent intent = new Intent(context, MailContactEditActivity.class);
        if (accountUuid != null) {
            intent.putExtra("AccountUuid", accountUuid);
        }
        // -2 means no contact id is passed
        if (contactId != -2L) {
            intent.putExtra("ContactId", contactId);
        }
        // Any other id, for example 42, gives new_account false, and the activity loads contact
        // 42.
        intent.putExtra("new_account", contactId == -2L);
        intent.putExtra("address_add_to_local", addToLocal);
        // NEW_TASK lets this be started from a Context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Always opens edit mode; addEmail is shown in place of the loaded email, and a successful
     * update sets RESULT_OK for the caller.
     */
    public static void startEditForResult(Activity activity, String accountUuid, long contactId, String addEmail, int requestCode) {
        Intent intent = new Intent(activity, MailContactEditActivity.class);
        if (accountUuid != null) {
            intent.putExtra("AccountUuid", accountUuid);
        }
        intent.putExtra("ContactId", contactId);
        intent.putExtra("address_email", addEmail);
        intent.putExtra("new_account", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens new-contact mode with name and email prefilled; no ContactId is passed, so contactId
     * stays -1.
     */
    public static void startNewWithAddress(Context context, String accountUuid, String name, String email, boolean addToLocal) {
        Intent intent = new Intent(context, MailContactEditActivity.class);
        if (accountUuid != null) {
            intent.putExtra("AccountUuid", accountUuid);
        }
        intent.putExtra("new_account", true);
        intent.putExtra("address_name", name);
        intent.putExtra("address_email", email);
        intent.putExtra("address_add_to_local", addToLocal);
        context.startActivity(intent);
    }

    /**
     * Loads one contact by id off the main thread; the CancelRegistry from getLoader lets
     * cancelAll stop it when the progress dialog is cancelled.
     */
    class LoadContactTask extends AutoCancelTask<Long, Void, ContactInfo> {

        public LoadContactTask(CancelRegistry loader) {
            super(loader);
        }

        @Override
        protected void onPostExecute(ContactInfo result) {
            // If the activity is already closing, the result is dropped and the progress dialog is
            // left as it is.
            if (isFinishing()) return;
            
            dismissProgress();
            
            // Makes sure an edited contact has a non-null group list even when the loaded contact
            // had none.
            if(linkManGroupIds == null){
                linkManGroupIds = new ArrayList<Long>();
            }
            
            super.onPostExecute(result);
            if (result != null) {
                contactInfo = result;
                populateFields(result);
            } else {
                CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_load_failed));
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // true makes cancelling this dialog also close the page, since there is nothing to
            // edit without the contact.
            showProgress(context.getResources().getString(StringRes.contact_loading), true);
        }

        @Override
        protected ContactInfo doInBackground(Long... param) {
            ContactInfo info = null;
            long contactId = param[0];
            // Any exception leaves info null, which onPostExecute treats as a load failure.
            try {
                info = contactManager.getContactInfo(contactId);
                if (info != null) {
                    // 默认获取选中的联系人组
                    ArrayList<Long> idList = info.getLinkManGroupIdList();
                    if (idList != null) {
                        linkManGroupIds = idList;
                    }
                }
            } catch (Exception e) {
            }
            return info;
        }
    }

    private boolean hasIllegalChars(String string) {
        // Matches any one of the characters ( ) : ; , < > ' " anywhere in the string; for example,
        // "Li, Wei" is rejected because of the comma.
        Pattern pattern = Pattern.compile("[():;,<>'\"]");
        return pattern.matcher(string).find();
    }

    private void populateFields(ContactInfo u) {
        if (u == null) return;
        nameEdit.setText(u.getLinkManName());
        // Puts the cursor at the end of the name.
        nameEdit.setSelection(u.getLinkManName().length());
        // Only the first common mail address and the first common mobile number are shown; a null
        // holder or an empty list gives "".
        String email = u.getMailAddresses()!= null && !isCollectionEmpty(u.getMailAddresses().getMailCommon()) ? u.getMailAddresses().getMailCommon().get(0) : "";
        emailEdit.setText(email);
        String mobile = u.getTelNumbers()!= null && !isCollectionEmpty(u.getTelNumbers().getMobileCommon()) ? u.getTelNumbers().getMobileCommon().get(0) : "";
        phoneEdit.setText(mobile);
        companyEdit.setText(u.getCompany());
        descriptionEdit.setText(u.getDescription());
        // The snapshots are taken before the addressEmail override below, so an override email
        // differs from originalEmail and going back asks to discard.
        originalName = nameEdit.getText().toString().trim();
        originalEmail = emailEdit.getText().toString().trim();
        originalCompany = companyEdit.getText().toString().trim();
        originalDescription = descriptionEdit.getText().toString().trim();
        originalPhone = phoneEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(addressEmail)) {
            emailEdit.setText(addressEmail);
            emailEdit.requestFocus();
            emailEdit.setSelection(addressEmail.length());
        }
    }

    private boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Does nothing when no dialog exists or the dialog is already hidden.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing a toast and
     * focusing that field. If all checks pass, it writes every field into contactInfo and queues
     * SaveContactTask.
     */
    private void initTimeFormat() {
        
        String name = nameEdit.getText().toString().trim();
        String company = companyEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        AddressValidator addressValidator = new AddressValidator();
        if (TextUtils.isEmpty(name)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.contact_name_empty));
            nameEdit.requestFocus();
            return;
        } else if (hasIllegalChars(name)) {
            // The message lists the same characters that hasIllegalChars rejects.
            CommonUtils.showShortToast(context, "姓名不能含有():;,<>\' \"符号!");
            nameEdit.requestFocus();
            return;
        } else if (TextUtils.isEmpty(email)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.contact_email_empty));
            emailEdit.requestFocus();
            return;
        } else if (!addressValidator.isValid(email)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.contact_email_invalid));
            emailEdit.requestFocus();
            emailEdit.setSelection(emailEdit.getText().length());
            return;
        } else if (!TextUtils.isEmpty(phoneEdit.getText()) && !CommonUtils.isMobileNumber(phone)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.contact_phone_invalid));
            phoneEdit.requestFocus();
            phoneEdit.setSelection(phoneEdit.getText().length());
            return;
        }
            
        contactInfo.setCompany(company);
        contactInfo.setDescription(description);
        // The new TelNumbers and MailAddresses replace anything the contact held before, leaving
        // exactly one number and one address; an empty phone is stored as a single "" entry.
        TelNumbers telNumbers = new TelNumbers();
        ArrayList<String> mobiles = new ArrayList<String>();
        mobiles.add(phone);
        telNumbers.setMobileCommon(mobiles);
        contactInfo.setTelNumbers(telNumbers);
        
        // For a new contact this is null.
        contactInfo.setLinkManGroupIdList(linkManGroupIds);
        
        contactInfo.setLinkManName(name);

        ArrayList<String> eMails = new ArrayList<String>();
        eMails.add(email);
        MailAddresses addr = new MailAddresses();
        addr.setMailCommon(eMails);
        contactInfo.setMailAddresses(addr);
        
        // Queued on the same single thread as any load, so it runs after a pending load.
        new SaveContactTask(getLoader()).executeOnExecutor(getExecutor(), contactInfo);
    }

    class SaveContactTask extends AutoCancelTask<ContactInfo, Void, Void> {

        /**
         * Starts at -1, the value of Activity.RESULT_OK, so a run without an exception counts as
         * success; only the catch sets it to 2.
         */
        int resultCode = -1;

        private String errorMessage = "";

        public SaveContactTask(CancelRegistry loader) {
            super(loader);
        }

        @Override
        protected void onPreExecute() {
            if (newAccount) {
                // false means cancelling this dialog cancels the task but keeps the page open with
                // the user's input.
                showProgress(context.getResources().getString(StringRes.contact_adding), false);
            } else {
                showProgress(context.getResources().getString(StringRes.contact_updating), false);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ContactInfo... params) {
            ContactInfo contact = params[0];
            try {
                // A new contact goes to contactManager.saveContact only when is189Account is true;
                // otherwise nothing is sent there, yet the run still counts as success.
                if (newAccount) {
                    
                    // 189邮箱，添加云通讯录
                    if (AccountUtils.is189Account(account)) {
                        Log.d("contact_test", "添加云通讯录联系人 ： " + contact.getLinkManName());
                        contactManager.saveContact(contact);
                    } else {
                        Log.d("contact_test", "非189账号不添加云通讯录");
                    }

                    // 同时添加到本地通讯录
                    if (addToLocal) {
                        // The device contact is added only when no device contact has the same
                        // name; a match is skipped without any message to the user.
                        boolean exist = ContactsHelperTask.containsContactName(context, contact.getLinkManName());
                        Log.d("contact_test", "本机是否已经存在该联系人 ： " + exist);
                        if (!exist) {
                            // get(0) finds an entry because initTimeFormat always stores exactly
                            // one phone and one email.
                            boolean success = ContactsHelperTask.addContact(context, contact.getLinkManName(), contact.getTelNumbers().getMobileCommon().get(0),
                                    contact.getMailAddresses().getMailCommon().get(0), contact.getCompany());
                            if (success) {
                                Log.d("contact_test", "添加本机联系人成功 ： " + contact.getLinkManName());
                            } else {
                                Log.d("contact_test", "添加本机联系人失败 ： " + contact.getLinkManName());
                            }
                        }
                    }
                } else {
                    contactManager.updateContact(contact);
                }
                
            } catch (Exception e) {
                // --------埋点逻辑-----------------------
                MailComponents.getInstance().getReportProvider().getReporter().report(account != null ? account.getEmail() : "", "AddModifyContact", " add or modify contact Exception:" + e.getMessage());
                // onPostExecute matches this message text to choose which failure toast to show.
                errorMessage = e.getMessage();
                resultCode = 2;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the activity is closing, no toast or broadcast is sent.
            if (isFinishing()) return;
            
            super.onPostExecute(result);
            dismissProgress();
            boolean shouldSendBroadCast = false;
            if (newAccount) {
                if (resultCode == RESULT_OK) {
                    CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_add_success));
                    shouldSendBroadCast = true;
                    ((Activity)context).finish();
                } else {
                    shouldSendBroadCast = false;
                    // For example, an error message containing "mail address exist" shows the
                    // email-exists toast, and any other failure shows the generic add failure; the
                    // page stays open so the user can try again.
                    if (!TextUtils.isEmpty(errorMessage) && Pattern.matches("(.*)(mail address exist)(.*)", errorMessage)) {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_email_exists));
                    } else {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_add_failed));
                    }
                }
            } else {
                if (resultCode == RESULT_OK) {
                    shouldSendBroadCast = true;
                    CommonUtils.showShortToast(context, context.getResources().getString(StringRes.contact_update_success));
                    // Lets callers of startEditForResult see that the update worked.
                    setResult(RESULT_OK);
                    ((Activity)context).finish();
                } else {
                    shouldSendBroadCast = false;
                    // Matches the literal text "dose not exist"; the early return only skips the
                    // generic failure toast, since no broadcast is due.
                    if (!TextUtils.isEmpty(errorMessage) && Pattern.matches("(.*)(dose not exist)(.*)", errorMessage)) {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_not_exist));
                        return;
                    }
                    CommonUtils.showLongToast(context, context.getResources().getString(StringRes.contact_update_failed));
                }
            }

            // Sent only after a successful add or update, to receivers in this process that listen
            // for "com.contact.modify".
            if (shouldSendBroadCast) {
                Intent intent = new Intent();
                intent.setAction("com.contact.modify");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    private void showProgress(String str, final boolean cancancel) {
        // Each call creates a new dialog and replaces progressDialog, so dismissProgress only
        // closes the latest one.
        progressDialog = DialogUtils.showLoadingDialog(this, str);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancels every task registered with the activity's loader, not just the one that
                // opened this dialog.
                getLoader().cancelAll();
                if (cancancel) {
                    ((Activity)context).finish();
                }
            }
        });
    }

    /**
     * In new-contact mode, enables the save action only while the name holds non-blank text.
     */
    private class SaveButtonWatcher implements TextWatcher {

        View view;

        public SaveButtonWatcher(View v) {
            view = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // view is compared by identity with nameEdit; in edit mode the action button keeps
            // whatever state it has.
            if (view == nameEdit
                    &&newAccount) {
                if (s.toString().trim().length() > 0) {
                    actionBar.setActionEnabled(true);
                } else {
                    actionBar.setActionEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    
}
