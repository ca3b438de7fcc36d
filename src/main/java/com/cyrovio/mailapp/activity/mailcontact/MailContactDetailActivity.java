/*
 * Shows one contact's details for a mail account and offers compose, call, conversation, edit and
 * delete actions. The screen starts in one of two ways. With a contact id, LoadContactTask fetches
 * the contact through ContactManager on a single-thread executor. As a local contact, the name,
 * email and phone arrive as intent extras and are wrapped into a ContactInfo. Either path fills
 * the views, loads an avatar and starts a background count of inbox and sent messages exchanged
 * with the contact's address, which LocalMessageListener accumulates; editing returns through
 * onActivityResult to reload, and deletion runs DeleteContactTask, broadcasts the change and
 * finishes.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageConversation;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import app.task.AutoCancelTask;
import app.task.BackgroundTask;
import app.task.CancelRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 联系人详情
 */
public final class MailContactDetailActivity extends K9Activity
        implements View.OnClickListener{

    /**账户信息**/
    private Account account;

    private TextView deleteButton;

    private TextView emailView;

    private TextView nameView;

    private TextView phoneView;

    private TextView dialView;


    private TextView composeView;

    private ImageView avatarView;

    private View accountSection;

    private View messageButton;

    private TextView mailCountView;

    private TextView companyView;

    /**
     * Registered in onResume and removed in onPause; it receives the results of both folder
     * listings started by loadMailCount.
     */
    private LocalMessageListener listener;
    private MessagingController messagingController;
    private int mailCount;

    private MessageInfoLoader mailMessageHelper = null;


    private DialogUtils.LoadingDialog progressDialog;

    private Context context;

    /***联系人服务***/
    private ContactManager contactService = null;

    /**
     * Holds -1 when no id came with the intent or the saved state; it is passed unchanged to
     * LoadContactTask, the edit screen and DeleteContactTask.
     */
    private long contactId;
    private ContactInfo contactInfo;

    private AvatarLoader2 avatarLoader = null ;

    /**
     * Read once in onCreate from the LOCAL_CONTACT extra; it decides whether the contact is
     * fetched by id or filled from extras, and which controls initViews shows.
     */
    private boolean isLocalContact = false;

    NavigationActionBar actionBar;

    private ExecutorService executorService;

    private boolean loading = false;

    /**
     * 账户的UUID
     */
    private String accountUuid;

    /**
     * Request code 20 is the one the edit action passes to MailContactEditActivity, so only an OK
     * result from that screen reloads the contact; the true flag makes the task show the reloading
     * message instead of the loading one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_OK) {
            if (requestCode == 20) {
                new LoadContactTask(getLoader(), true)
                        .executeOnExecutor(getAsyncExecutor(),
                                contactId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The id is used only for the action bar's back view; the other buttons are matched by
        // comparing the view against their fields.
        int viewId = view.getId();

        if (view == composeView) {
            ArrayList<ContactChoice> contactChoices = new ArrayList<ContactChoice>();
            ArrayList<String> mailList = new ArrayList<String>();

            // Falls back to an empty address when the contact has no common mail, so the compose
            // screen always receives one ContactChoice holding one entry.
            String email = "";
            if (contactInfo.getMailAddresses() != null
                    && (!isEmptyCollection(contactInfo.getMailAddresses().getMailCommon()))) {
                email = contactInfo.getMailAddresses().getMailCommon().get(0);
            }
            mailList.add(email);
            contactChoices.add(new ContactChoice(contactInfo.getLinkManName(), mailList));
            MessageCompose.startMailContactCompose(this, account,
                                                   contactChoices);

        } else if (view == dialView) {

            //拨打电话
            if(!CommonUtils.getPrefBoolean(context, "telephone_permission_confirm")) {
                // The first tap shows an explanation dialog whose confirm button stores the
                // preference flag and dials, so later taps go straight to dialPhone.
                showCallPermissionDialog();
                return;
            }
            dialPhone();


        } else if (view == messageButton) {

            // Without an account there is no own address to pair with, so the tap does nothing;
            // the conversation is keyed on the email and name currently displayed.
            if (account != null) {
                String emailAddress = emailView.getText().toString();
                String name = nameView.getText().toString();
                Address address = new Address(emailAddress , name);

                MessageConversation.startConversation(MailContactDetailActivity.this, name,
                        account.getEmail(), address);

            }

        } else if (view == deleteButton) { // 删除通信录联系人

            // Deletion needs the contact server, so with no active connected network it stops at a
            // toast before any confirmation dialog appears.
            if (CommonUtils.getActiveConnectedNetwork(MailContactDetailActivity.this) == null) {
                CommonUtils.showShortToast(this, getString(StringRes.network_unavailable));
                return;
            }
            confirmDelete(contactId);

        } else if(viewId == IdRes.back_button) {
            MailContactDetailActivity.this.finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView; the layout supplies its own NavigationActionBar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);

        // Assigned before initViews, which reads string resources through context.
        context = this;
        mailMessageHelper = MessageInfoLoader.getInstance(getApplicationContext());

        setContentView(LayoutIds.mail_contact_detail);
        // Must be read before initViews, which hides the account section and the edit action for
        // local contacts.
        isLocalContact = getIntent().getBooleanExtra("LOCAL_CONTACT", false);
        initViews();
        // initAccount may call finish when no account is found, but onCreate still continues; for
        // a remote contact it also starts the first LoadContactTask.
        initAccount(icicle);
        if (isLocalContact) {
            // Local contacts are filled straight from the extras, so their email is already
            // displayed when onResume calls loadMailCount.
            fillLocalContact(getIntent().getStringExtra("LOCAL_CONTACT_NAME"),
                    getIntent().getStringExtra("LOCAL_CONTACT_EMAIL"),
                    getIntent().getStringExtra("LOCAL_CONTACT_PHONE"));
        }
        // Created here so that onResume, which always follows onCreate, can register the listener
        // and start the count.
        messagingController = MessagingController.getInstance(getApplication());
        listener = new LocalMessageListener();
    }

    @Override
    protected void onDestroy() {
        // Nulling the avatar loader makes any later loadAvatar call fall back to setAvatar alone;
        // the executor is shut down so its worker thread does not outlive the screen.
        if(avatarLoader != null){
            avatarLoader.stop();
            avatarLoader = null;
        }
        if(executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing loading lets the next onResume start a fresh count, and removing the listener
        // stops folder callbacks from reaching this screen while it is paused.
        loading = false;
        messagingController.removeListener(listener);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // -1 matches the default initAccount uses when the intent has no contact id.
        if (savedInstanceState != null) {
            accountUuid = savedInstanceState.getString("AccountUuid");
            contactId = savedInstanceState.getLong("ContactId",-1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messagingController.addListener(listener);
        // On the first resume of a remote contact the email view is still empty, so this returns
        // early and showContact starts the count once the contact has loaded.
        loadMailCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The uuid is saved only when known and the contact id always, so a recreated activity can
        // restore both through initAccount.
        if (savedInstanceState != null) {
            if (this.accountUuid != null)
                savedInstanceState.putString("AccountUuid", this.accountUuid);
            savedInstanceState.putLong("ContactId", contactId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    private void dialPhone() {
        // Request code 0 tags this CALL_PHONE request; the dialer opens only from onPass, with the
        // trimmed phone text as a tel: URI, and ACTION_DIAL shows the number rather than placing
        // the call.
        this.requestPermissionsWithCallback(new String[]{android.Manifest.permission.CALL_PHONE},
                0, new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        Uri uri = Uri.parse("tel:"
                                + phoneView.getText().toString().trim());
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                uri);
                        startActivity(intent);
                    }
                });
    }

    private void dismissProgressDialog() {
        // The checks make this a no-op when no dialog was ever created or the user already
        // dismissed it.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private Executor getAsyncExecutor() {
        // A single fixed thread runs LoadContactTask instances one after another, so an initial
        // load and a reload after editing never overlap; the pool is created on first use.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
        return executorService;
    }

    private void initViews() {
        accountSection = findViewById(IdRes.contact_account_section);
        deleteButton = (TextView) findViewById(IdRes.delete_button);
        deleteButton.setOnClickListener(this);
        // The account section and the edit action are shown only for contacts opened by id; local
        // contacts get neither.
        accountSection.setVisibility(isLocalContact ? View.GONE : View.VISIBLE);

        messageButton = findViewById(IdRes.message_button);
        messageButton.setOnClickListener(this);

        mailCountView = (TextView) findViewById(IdRes.mail_count);
        nameView = (TextView) findViewById(IdRes.contact_name);
        emailView = (TextView) findViewById(IdRes.contact_email);
        composeView = (TextView) findViewById(IdRes.compose_button);
        composeView.setOnClickListener(this);
        phoneView = (TextView) findViewById(IdRes.contact_phone);
        dialView = (TextView) findViewById(IdRes.dial_button);
        dialView.setOnClickListener(this);

        companyView = (TextView) findViewById(IdRes.contact_company);
        avatarView = (ImageView) findViewById(IdRes.contact_avatar);

        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
        actionBar.getBackView().setOnClickListener(this);
        actionBar.showBackView(true);
        actionBar.setBackText(context.getResources().getString(StringRes.nav_back_text));
        actionBar.setTitle(context.getResources().getString(StringRes.contact_detail_title));
        actionBar.setActionText(context.getResources().getString(StringRes.action_edit));
        actionBar.getRightView().setVisibility(isLocalContact ? View.GONE : View.VISIBLE);
        // Editing opens MailContactEditActivity with request code 20, the code onActivityResult
        // checks before reloading.
        actionBar.getRightView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 编辑联系人
                MailContactEditActivity.startEditForResult(MailContactDetailActivity.this, accountUuid, contactId, "", 20);
            }
        });
    }

    private void showCallPermissionDialog() {
        String confirmTitle = context.getResources().getString(StringRes.call_permission_title);
        String confirmDetail = context.getResources().getString(StringRes.call_permission_message);
        String yesTv = context.getResources().getString(StringRes.call_permission_confirm);
        String noTv = "";
        // Confirming dismisses the dialog, records the preference flag that onClick checks so this
        // dialog is not shown again, and continues into dialPhone; cancelling leaves the flag
        // unset.
        DialogUtils.showCustomConfirmDialog(context,
                confirmTitle, confirmDetail,
                yesTv, noTv, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                        CommonUtils.markPrefFlag(context, "telephone_permission_confirm");
                        dialPhone();
                    }

                    @Override
                    public void cancelClicked(TextView button) {}
                }, true);

    }

    private void loadMailCount() {
        // The count is keyed on the displayed email, so nothing happens until fillLocalContact or
        // showContact has set it.
        String email = emailView.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // loading blocks a second count while one is pending; it is cleared only in onPause, not
        // when the count finishes, so within one resumed period the count starts at most once.
        if (loading) {
            return;
        }
        loading = true;
        // Reset before the thread starts because the listener only ever increments it.
        mailCount = 0;
        // Both folder listings run on a new plain thread, inbox first and then sent, each
        // reporting to the same listener; any exception is only printed.
        new Thread() {
            public void run() {
                if (account != null) {
                    try {
                        messagingController.listLocalMessages(
                                account, account.getInboxFolderName(),
                                listener);
                        messagingController.listLocalMessages(
                                account, account.getSentFolderName(),
                                listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    private void initAccount(Bundle icicle) {

        // Intent extras take priority; the saved state is consulted only when the intent carries
        // no uuid.
        accountUuid = getIntent().getStringExtra("AccountUuid");
        contactId = getIntent().getLongExtra("ContactId",-1);

        if (accountUuid == null && icicle != null) {
            onRestoreInstanceState(icicle);
        }

        // A missing uuid or an unknown account finishes the activity, and the return skips avatar
        // and contact loading, which both need the account.
        if (accountUuid != null)
            account = Preferences.getPreferences(this).getAccount(accountUuid);
        else {
            finish();
        }
        if (account == null) {
            finish();
            return;
        }

        String acctName = CommonUtils.getAccountUserName(account);
        // The avatar loader is configured with the signed-in account's email and user name and the
        // application's shared task executor.
        avatarLoader = new AvatarLoader2();
        avatarLoader.configure(account.getEmail(), acctName, ((Mail189App)K9.app).getTaskExecutor());

        if ( !isLocalContact ) {
            // Only contacts opened by id are fetched here; false selects the initial loading
            // message.
            new LoadContactTask(getLoader(), false).executeOnExecutor(getAsyncExecutor(), contactId);
        }
    }

    /**
     * A null uuid leaves the extra out, and initAccount then finishes the new screen.
     */
    public static void startWithAccount(Context context,
                                String accountUuid , long contactId) {
        Intent intent = new Intent(context, MailContactDetailActivity.class);
        if(accountUuid != null)
            intent.putExtra("AccountUuid", accountUuid);
        intent.putExtra("ContactId", contactId);
        context.startActivity(intent);
    }
    /**
     * Marks the intent as local so no server fetch happens; the name, mail and phone are displayed
     * exactly as given.
     */
    public static void startAsLocalContact(Context context, String accountUuid,
                String name, String mail, String phone) {
        Intent intent = new Intent(context, MailContactDetailActivity.class);
        if (accountUuid != null)
            intent.putExtra("AccountUuid", accountUuid);
        intent.putExtra("LOCAL_CONTACT", true);
        intent.putExtra("LOCAL_CONTACT_NAME", name);
        intent.putExtra("LOCAL_CONTACT_EMAIL", mail);
        intent.putExtra("LOCAL_CONTACT_PHONE", phone);
        context.startActivity(intent);
    }

    /**
     * Null values show as empty text; an empty email disables compose and hides the conversation
     * button, and an empty phone disables dialling, overriding the clickability that initViews'
     * listeners set.
     */
    private void fillLocalContact(String name, String email, String phone) {
        nameView.setText(name == null? "" : name);
        if (!TextUtils.isEmpty(email)) {
            composeView.setClickable(true);
            composeView.setTextColor(getResources()
                    .getColor(ColorRes.enabled_text));
            messageButton.setVisibility(View.VISIBLE);
        } else {
            composeView.setClickable(false);
            composeView.setTextColor(getResources()
                    .getColor(ColorRes.disabled_text));
            messageButton.setVisibility(View.GONE);
        }
        emailView.setText(email == null? "" : email);

        if (!TextUtils.isEmpty(phone)) {
            dialView.setClickable(true);
            dialView.setTextColor(getResources().getColor(
                    ColorRes.enabled_text));
        } else {
            dialView.setClickable(false);
            dialView.setTextColor(getResources()
                    .getColor(ColorRes.disabled_text));
        }
        phoneView.setText(phone == null? "" : phone);

        // A ContactInfo with id -1 is built from the same values so onClick and confirmDelete can
        // read the name and email as they do for a fetched contact; each list holds exactly one
        // element, even when the value is null.
        contactInfo = new ContactInfo(-1L);
        contactInfo.setLinkManName(name);
        TelNumbers telNumbers = new TelNumbers();
        ArrayList<String> mobileList = new ArrayList<String>();
        mobileList.add(phone);
        telNumbers.setMobileCommon(mobileList);
        contactInfo.setTelNumbers(telNumbers);

        ArrayList<String> mailList = new ArrayList<String>();
        mailList.add(email);
        MailAddresses mailAddresses = new MailAddresses();
        mailAddresses.setMailCommon(mailList);
        contactInfo.setMailAddresses(mailAddresses);

        // Local contacts use the raw email for the avatar, while remote contacts may use a
        // report-derived address.
        loadAvatar(name, email);
    }

    /**
     * Mail and phone are read from the contactInfo field rather than the parameter;
     * LoadContactTask sets the field to the same object just before calling, so both agree.
     */
    private void showContact(ContactInfo mContactInfo) {
        if (mContactInfo != null) {
            String contactName = mContactInfo.getLinkManName();
            nameView.setText(contactName);
            String mail = "";
            // Only the first common mail address is shown and used; with none, compose is disabled
            // and the conversation button hidden.
            if (contactInfo.getMailAddresses() != null
                    && (!isEmptyCollection(contactInfo.getMailAddresses().getMailCommon()))) {
                mail = contactInfo.getMailAddresses().getMailCommon().get(0);
            }

            if(!TextUtils.isEmpty(mail)) {
                composeView.setClickable(true);
                composeView.setTextColor(getResources()
                        .getColor(ColorRes.enabled_text));
                messageButton.setVisibility(View.VISIBLE);
            } else {
                composeView.setClickable(false);
                composeView.setTextColor(getResources()
                        .getColor(ColorRes.disabled_text));
                messageButton.setVisibility(View.GONE);
            }
            emailView.setText(mail);
            String phone = "";
            // Only the first mobile number counts, and a list whose first entry is empty disables
            // dialling just like a missing list.
            if (contactInfo.getTelNumbers() != null
                    && (!isEmptyCollection(contactInfo
                            .getTelNumbers().getMobileCommon()))) {

                if (!TextUtils.isEmpty(contactInfo
                        .getTelNumbers().getMobileCommon().get(0))) {
                    phone = contactInfo.getTelNumbers().getMobileCommon()
                            .get(0);
                    dialView.setClickable(true);
                    dialView.setTextColor(getResources().getColor(
                            ColorRes.enabled_text));
                } else {
                    dialView.setClickable(false);
                    dialView.setTextColor(getResources()
                            .getColor(ColorRes.disabled_text));
                }

            } else {
                dialView.setClickable(false);
                dialView.setTextColor(getResources()
                        .getColor(ColorRes.disabled_text));
            }
            phoneView.setText(phone);

            // The company line is hidden entirely when empty rather than shown blank.
            if(TextUtils.isEmpty(mContactInfo.getCompany())){
                companyView.setVisibility(View.GONE);
            } else {
                companyView.setVisibility(View.VISIBLE);
            }
            companyView.setText(mContactInfo.getCompany());

            String reportInfo = CommonUtils.getReportInfo(context, mail);
            String reportUid = mail;
            if(!TextUtils.isEmpty(reportInfo)) {
            	reportUid = reportInfo + mail.substring(mail.indexOf("@"));
            }
            
            loadAvatar(contactName, reportUid);

            // Runs after the email view is filled, which is what lets a remote contact's count
            // start.
            loadMailCount();
        }

    }
    
    private void loadAvatar(final String contactName, final String email) {
        // With a real email there are three cases: a cached bitmap is shown rounded at once; a
        // cache entry without a bitmap gets the default avatar and no new request; no cache entry
        // gets the default avatar now plus a request whose result replaces it through the
        // listener.
        if(!TextUtils.isEmpty(email)) {
            if (avatarLoader != null) {
                // The listener is set before requestAvatar so a loaded bitmap has somewhere to go;
                // failures leave the default avatar in place.
                avatarLoader.setListener(new AvatarLoader2.AvatarListener() {
                    @Override
                    public void onAvatarFailed(String email, Throwable t) {
                    }

                    @Override
                    public void onAvatarLoaded(String email, final Bitmap b) {
                        if (b != null) {
                            // The bitmap comes from the loader's callback, so the view update goes
                            // through runIfActive and checks avatarView before rounding the image
                            // to 80 dp.
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    if (avatarView != null) {
                                        Bitmap roundedBitmap = AvatarUtils.toRoundedBitmap(b, CommonUtils.dpToPx(context, 80.0F));
                                        avatarView.setImageBitmap(roundedBitmap);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished() {
                    }
                });

                AvatarUtils.CachedAvatar cache = AvatarUtils.loadAvatar(context, email);
                if(cache != null) {
                    if (cache.bitmap != null) {
                        Bitmap roundedBitmap = AvatarUtils.toRoundedBitmap(cache.bitmap, CommonUtils.dpToPx(context, 80.0F));
                        avatarView.setImageBitmap(roundedBitmap);
                    } else {
                        AvatarUtils.setAvatar(context, account, avatarView, new Address(email, contactName));
                    }
                } else{
                    AvatarUtils.setAvatar(context, account, avatarView, new Address(email, contactName));
                    avatarLoader.requestAvatar(email);
                }
            } else {
                // With the loader already stopped, only the default avatar is set.
                AvatarUtils.setAvatar(context, account, avatarView, new Address(email, contactName));
            }
        } else {
            // 没有邮箱时用联系人名称组装地址
            Address address = null;
            // Builds a synthetic address from the contact name so setAvatar still gets a name;
            // with no name either, null is passed.
            if(!TextUtils.isEmpty(contactName)){
            	address = new Address(contactName + "@name.com", contactName);
            }
            AvatarUtils.setAvatar(context, account, avatarView, address);
        }
    }

    /**
     * 确认删除
     */

    private void confirmDelete(final long contactId) {
        String title = getResources().getString(StringRes.delete_contact_title);
        
        // The contact's name is formatted into the confirmation message, so contactInfo must
        // already be set when this runs.
        String content = getResources().getString(StringRes.delete_contact_message, contactInfo.getLinkManName());
        String ok = getResources().getString(StringRes.dialog_ok);
        String cancel = getResources().getString(StringRes.dialog_cancel);
        DialogUtils.showCharSequenceConfirmDialog(this, title, content, ok, cancel, new DialogUtils.ConfirmCallback() {
            @Override
            public void cancelClicked(TextView button) {
            }

            @Override
            public void yesClicked(TextView button, Dialog dialog) {
                dialog.dismiss();

                // The delete runs on the application's default executor, not this screen's single
                // thread, and is added to the loader by hand so the progress dialog's cancelAll
                // reaches it; the id sent is the activity's contactId field.
                getLoader().add(new DeleteContactTask()
                        .executeOnExecutor(((Mail189App) getApplicationContext()).getDefaultExecutor(),
                                MailContactDetailActivity.this.contactId));
            }
        });
    }

    private void showProgressDialog(String content, final boolean finishWhenCancel) {
        // Each call replaces progressDialog, and cancelling it cancels every task in the loader;
        // loads pass true so backing out of a load closes the screen, while deletion passes false
        // and keeps it open.
        progressDialog = DialogUtils.showLoadingDialog(this, content);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getLoader().cancelAll();

                if(finishWhenCancel) {
                    ((Activity)context).finish();
                }
            }
        });
    }

    /**
     * 是否为空
     */
    private boolean isEmptyCollection(Collection<?> objects) {
        // Null counts as empty, so callers need no separate null check.
        return objects == null || objects.isEmpty();
    }

    /**
     * Counts messages exchanged with the displayed email across the two folders loadMailCount
     * lists; both callbacks are synchronized so updates to mailCount and the done flags from the
     * two listings do not interleave.
     */
    class LocalMessageListener extends MessagingListener {
    	/**
    	 * The flags are never cleared, so once both folders have finished, any later finished call
    	 * writes the current count as well.
    	 */
    	private boolean inboxDone = false;
    	private boolean sentDone = false;
        @Override
        public synchronized void listLocalMessagesAddMessages(Account account,
                String folder, List<Message> messages) {
            // Inbox messages count when the sender contains the contact email; sent messages count
            // when the sender contains the account's own email and the contact is a recipient.
            // Three inbox mails from the contact and two sent to them give 5.
            String searchString = emailView.getText().toString().trim();
            for (Message message : messages) {
                MessageSummary msgSummary = new MessageSummary();
                // Each message is first loaded into a MessageSummary because the sender test reads
                // from it.
                mailMessageHelper.loadMessageInfo(msgSummary, message, new MessageFolderContext(
                		context, message.getFolder(), MailContactDetailActivity.this.account),
                        MailContactDetailActivity.this.account		
                        );

                if (folder.equals(MailContactDetailActivity.this.account.getInboxFolderName())) {
                    if (msgSummary.getSender().contains(searchString)) {
                        mailCount++;
                    }
                }

                if (folder.equals(MailContactDetailActivity.this.account.getSentFolderName())) {
                    if (msgSummary.getSender().contains(
                            MailContactDetailActivity.this.account
                                    .getEmail())
                            && mailMessageHelper.isRecipient(message, searchString)) {
                        mailCount++;
                    }
                }
            }
            super.listLocalMessagesAddMessages(account, folder, messages);
        }

        @Override
        public synchronized void listLocalMessagesFinished(Account account,
                String folder) {
            // The account argument is the one given to listLocalMessages, so its folder names
            // match the ones the listing was started with.
            if (folder.equals(account.getInboxFolderName())) {
                inboxDone = true;
            } else if(folder.equals(account.getSentFolderName())){
            	sentDone = true;
            }
            // The count is written only after both folders report, so an inbox-only partial figure
            // is never shown.
            if(inboxDone && sentDone){
	            runIfActive(new Runnable() {
	                @Override
	                public void run() {
	                    mailCountView.setText("" + mailCount);
	                }
	            });
            }
            super.listLocalMessagesFinished(account, folder);
        }
	}

	/**
	 * Deletes the one contact in the background; the result is false when there is no account,
	 * when the task was cancelled before the request, or when the request fails, and each failure
	 * is logged with the account email.
	 */
	class DeleteContactTask extends BackgroundTask<Long, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Long... params) {
	        boolean result = false;
	        List<Long> contactIfoList = new ArrayList<Long>(1);
	        contactIfoList.add(params[0]);
	        try {
	            // The ContactManager is created lazily and shared with LoadContactTask through the
	            // outer field.
	            if (contactService == null) {
                    if(account == null) {
                        return false;
                    }
                    contactService = new ContactManager(
	                        MailContactDetailActivity.this, account);
	            }
	            // Checking cancellation right before the network call lets a dialog cancel that
	            // came during setup skip the delete.
	            synchronized(this) {
	                if(isCancelled()) {
	                    throw new CancellationException();
	                }
	            }
	            result = contactService.deleteContacts(contactIfoList); 
	        } catch (CancellationException e) {
                MailComponents
                        .getInstance()
                        .getReportProvider()
                        .getLogger()
                        .log(
                                account != null ? account.getEmail() : "",
                                "DeleteContact", " deleteContact "
                                        + "CancellationException:"
                                        + e.getMessage());
            } catch (ContactException e) {
                MailComponents
                        .getInstance()
                        .getReportProvider()
                        .getLogger()
                        .log(
                                account != null ? account.getEmail() : "",
                                "DeleteContact", " deleteContact "
                                        + "ContactResponseException:"
                                        + e.getMessage());
	        } catch(IOException e ) {
                MailComponents
                        .getInstance()
                        .getReportProvider()
                        .getLogger()
                        .log(
                                account != null ? account.getEmail() : "",
                                "DeleteContact", " deleteContact "
                                        + "IOException:"
                                        + e.getMessage());
            }
	        return result;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        // Passing false keeps the screen open if the user cancels the deleting dialog.
	        showProgressDialog(context.getResources().getString(StringRes.deleting_contact), false);
	        super.onPreExecute();
	    }

	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	        // A finishing activity skips all UI work, including removal from the loader.
	        if(MailContactDetailActivity.this.isFinishing()) {
	            return;
	        }
	        getLoader().remove(this);
	        dismissProgressDialog();
	        // On success the screen finishes and a local broadcast carrying the delete flag and
	        // the contact's link-man id reaches receivers registered for that action; on failure
	        // the screen stays open with a toast.
	        if(result.equals(true)) {
	            CommonUtils.showShortToast(MailContactDetailActivity.this.context,
	                    context.getResources().getString(StringRes.delete_contact_success));
	            ((Activity)context).finish();
	            Intent intent = new Intent();
	            intent.setAction("com.contact.modify");
	            intent.putExtra("com.contact.delete", true);
	            intent.putExtra("contact_id", contactInfo.getLinkManID());
	            LocalBroadcastManager.getInstance(MailContactDetailActivity.this.context).sendBroadcast(intent);
	        } else{
	            CommonUtils.showShortToast(MailContactDetailActivity.this.context,
                        context.getResources().getString(StringRes.delete_contact_failed));
	        }
	        super.onPostExecute(result);
	    }
	}

	/**
	 * Fetches the contact by id and returns 0 for success, 1 for cancelled and 2 for an
	 * IOException, keeping the fetched info in data for onPostExecute.
	 */
	class LoadContactTask extends AutoCancelTask<Long, Void, Integer> {
        ContactInfo data;
        private boolean isLocal = false;
        /**
         * The registry goes to the AutoCancelTask superclass; isLocal here marks a reload after
         * editing, not a local contact, and only selects the dialog message.
         */
        public LoadContactTask(CancelRegistry loader, boolean local) {
            super(loader);
            isLocal = local;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            if(MailContactDetailActivity.this.isFinishing()) {
                return;
            }
            getLoader().remove(this);
            dismissProgressDialog();
         // 是否取消操作.0成功，1取消，2失败
            if(result == 1) {
                return;
            } else if (result == 2 || data == null){
                CommonUtils.showToast(MailContactDetailActivity.this.context,
                        context.getResources().getString(StringRes.load_contact_failed));
                finish();
            }
            // The field is set before showContact, which reads the email and phone from the field.
            if (result == 0 && data != null) {
                contactInfo = data;
                showContact(contactInfo);
            } 
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {
            if(!isLocal) {
                showProgressDialog(context.getResources().getString(StringRes.loading_contact), true);
            }else{
                showProgressDialog(context.getResources().getString(StringRes.reloading_contact), true);
            }
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Long... params) {
            Integer result = 0;
            long id = params[0];
            try {
                if (contactService == null) {
                    contactService = new ContactManager(
                            MailContactDetailActivity.this, account);
                }
                // Checked just before the fetch so a cancel during ContactManager setup skips the
                // request.
                synchronized(this) {
                    if(isCancelled()) {
                        throw new CancellationException();
                    }
                }
                data = contactService.getContactInfo(id);
            } catch (CancellationException e) {
                result = 1;
            } catch (IOException e) {
                result = 2;

            }
            return result;
        }
    }

}
