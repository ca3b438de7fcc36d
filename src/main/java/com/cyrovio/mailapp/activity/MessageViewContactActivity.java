/*
 * Shows one mail contact's name, email and avatar, and lets the user compose to them, open a
 * conversation view, or add them to contacts. The account, contact name and email arrive as intent
 * extras written by start, and onCreate resolves the account, falling back to the default account,
 * then fills the views, builds the avatar and creates the message listener. Each onResume resets
 * the count, registers the listener and lists the inbox and sent folders on a background thread.
 * The listener tallies matching messages and, once both folders have reported finished, shows the
 * count on the UI thread. onPause unregisters the listener and onDestroy stops the avatar loader.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.activity.mailcontact.MailContactEditActivity;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageViewContactActivity extends K9Activity implements View.OnClickListener{
    private Account account;
    /**
     * Taken from AccountUtils.getCurrentAccount and may be null; when null, the add-contact menu
     * shows only its first item and that item uses account instead.
     */
    private Account identityAccount; //身份帐号
    private MessagingController messageStore;
    private MessageListListener messageListener;
    private String contactName;
    private String contactEmail;
    private TextView nameText;
    private TextView emailText;
    private TextView sendButton;
    private View conversationView;
    private MessageInfoLoader messageHelper = null;
    private AvatarLoader2 avatarLoader = null;
    private ImageView avatarView;
    private NavigationActionBar actionBar;
    private TextView messageCountText;
    /**
     * Incremented inside the listener's synchronized callbacks and shown once both folders finish;
     * onResume sets it back to zero because both folders are listed again on every resume.
     */
    private int messageCount;
    private Context context;
    private View addContactView;
    @Override
    public void onClick(View view){
        // Compose expects a list of ContactChoice, so the single contact is wrapped as one choice
        // holding a one-element email list.
        if(view == sendButton){
            AppStatistic.onEvent(context, "MailContactSend");
            ArrayList<ContactChoice> contacts = new ArrayList<ContactChoice>();
            ArrayList<String> emails = new ArrayList<String>();
            emails.add(contactEmail);
            contacts.add(new ContactChoice(contactName, emails));
            MessageCompose.startMailContactCompose(this, account, contacts);
        }else if(view == conversationView) {
            // Nothing happens when no account could be resolved.
            if(account != null) {
                String name = emailText.getText().toString();
                String email = nameText.getText().toString();
                Address contact = new Address(name, email);
                MessageConversation.startConversation(this, email, account.getEmail(), contact);
            }
        }else if(addContactView == view){
            //权限检查
            String[] permissions = new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS};
            requestPermissionsWithCallback(permissions, 0, new PermissionResultHandler() {
                @Override
                public void onPass() {
                    showAddContactMenu();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 去掉Activity的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.mail_activity);
        context = this;
        Intent intent = getIntent();
        String accountUuid = intent.getStringExtra("account");
        // When no "account" extra is present, the default account from Preferences is used.
        if (accountUuid != null) {
            this.account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
        }else{
            this.account = Preferences.getPreferences(getApplicationContext()).getDefaultAccount();
        }
        identityAccount = AccountUtils.getCurrentAccount(context);
        this.contactName = intent.getStringExtra("contact_name");
        this.contactEmail = intent.getStringExtra("contact_email");
        // The views must exist before initAvatar, which fills avatarView. The listener is created
        // here, before onResume registers it.
        initActionBar();
        initContactViews();
        initAvatar();
        messageStore = MessagingController.getInstance(getApplication());
        this.messageHelper = MessageInfoLoader.getInstance(getApplicationContext());
        messageListener = new MessageListListener();
    }

    @Override
    protected void onDestroy(){
        if (avatarLoader != null) {
            avatarLoader.stop();
            avatarLoader = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pairs with addListener in onResume, so folder-listing callbacks stop reaching this
        // screen while it is paused.
        messageStore.removeListener(messageListener);
    }

    @Override
    public void onResume(){
        super.onResume();
        messageCount = 0;
        messageStore.addListener(messageListener);
        // Listing runs off the UI thread and reports through messageListener. Any exception is
        // printed and otherwise ignored.
        new Thread(){
            @Override
            public void run() {
                if (account != null) {
                    try {
                        //收件箱和已发送
                        messageStore.listLocalMessages(account, account.getInboxFolderName(), messageListener);
                        messageStore.listLocalMessages(account, account.getSentFolderName(), messageListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Writes the extras under the keys onCreate reads. A null accountUuid makes the screen use the
     * default account.
     */
    public static void start(Context context, String accountUuid, String contactName, String contactEmail){
        Intent i = new Intent(context, MessageViewContactActivity.class);
        i.putExtra("account", accountUuid);
        i.putExtra("contact_name", contactName);
        i.putExtra("contact_email", contactEmail);
        context.startActivity(i);
    }


    private void initContactViews()
    {
        nameText = (TextView)findViewById(IdRes.mail_contact_name);
        nameText.setText(contactName);
        emailText = (TextView)findViewById(IdRes.mail_contact_email);
        emailText.setText(contactEmail);
        sendButton = (TextView)findViewById(IdRes.mail_contact_send);
        // With an empty or null contact name the send button is hidden, although its click
        // listener is still set.
        if(TextUtils.isEmpty(contactName)){
            sendButton.setVisibility(View.GONE);
        }
        sendButton.setOnClickListener(this);
        conversationView = findViewById(IdRes.mail_contact_conversation);
        conversationView.setOnClickListener(this);
        messageCountText = (TextView)findViewById(IdRes.mail_contact_message_count);
        addContactView = findViewById(IdRes.mail_contact_add);
        addContactView.setOnClickListener(this);
    }

    /**
     * Configures AvatarLoader2 with the account's email, the server name and the app task
     * executor, then fills the avatar. A cached bitmap is rounded at 60dp and shown directly. A
     * cache entry without a bitmap lets AvatarUtils.setAvatar fill the view. With no cache entry,
     * setAvatar fills the view and a request is sent, and a loaded bitmap then replaces the image
     * rounded at 80dp.
     */
    private void initAvatar()
    {
        avatarView = (ImageView)findViewById(IdRes.mail_contact_avatar);
        avatarLoader = new AvatarLoader2();
        String serveName = CommonUtils.getAccountUserName(account);
        avatarLoader.configure(account.getEmail(), serveName,
                ((Mail189App)K9.app).getTaskExecutor());
        String userName = CommonUtils.getReportInfo(MessageViewContactActivity.this, contactEmail);
        String userId;
        // The avatar key is the contact email when no report name exists; otherwise it is the
        // report name plus the email from '@' on, so name "abc" with "user@host" gives "abc@host".
        // This branch needs '@' in contactEmail, because indexOf returns -1 without it and
        // substring(-1) throws.
        if (TextUtils.isEmpty(userName)) {
            userId = contactEmail;
        }
        else {
            userId = userName + contactEmail.substring(contactEmail.indexOf("@"));
        }
        if(avatarLoader != null) {
            avatarLoader.setListener(new AvatarLoader2.AvatarListener() {

                @Override
                public void onAvatarLoaded(final String address, final Bitmap bitmap) {
                    if (bitmap != null) {
                        // The bitmap is handed to runIfActive rather than set on the view directly
                        // inside the loader callback.
                        runIfActive(new Runnable() {

                            @Override
                            public void run() {
                                if (avatarView != null) {
                                    Bitmap roundbitmap = AvatarUtils.toRoundedBitmap(bitmap, CommonUtils.dpToPx(context, 80.0F));
                                    avatarView.setImageBitmap(roundbitmap);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAvatarFailed(String address, Throwable cause) {

                }

                @Override
                public void onFinished() {

                }
            });
            // The cache lookup uses the same userId key that is later passed to requestAvatar.
            AvatarUtils.CachedAvatar cacheAvatar = AvatarUtils.loadAvatar(context, userId);
            if(cacheAvatar != null){
                if (cacheAvatar.bitmap != null) {
                    Bitmap roundbitmap = AvatarUtils.toRoundedBitmap(cacheAvatar.bitmap, CommonUtils.dpToPx(context, 60.0F));
                    avatarView.setImageBitmap(roundbitmap);
                } else {
                    AvatarUtils.setAvatar(context, account, avatarView, new Address(userId, contactName));
                }
            }else{
                AvatarUtils.setAvatar(context, account, avatarView, new Address(userId, contactName));
                // A network request is made only when nothing is cached under userId.
                avatarLoader.requestAvatar(userId);
            }
        }else{
            AvatarUtils.setAvatar(context, account, avatarView, new Address(userId, contactName));
        }
    }

    private void initActionBar() {
        actionBar = (NavigationActionBar)findViewById(IdRes.mail_action_bar);
        String title = getResources().getString(StringRes.mail_contact);
        actionBar.setTitle(title);
        // The action bar's title view acts as the back control and closes the screen.
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Item 0 ("add") is always present; item 1 ("add to") is added only when identityAccount is
     * non-null. ContactDialogListener's cases rely on this order.
     */
    private void showAddContactMenu() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(context.getResources().getString(StringRes.contact_add));
        if(identityAccount != null) {
            list.add(context.getResources().getString(StringRes.contact_add_to));
        }
        CN21BottomListDialog.Builder mListDialog = new CN21BottomListDialog.Builder(context)
                .setItems(list)
                .setIcons(null)
                .setItemClickListener(new ContactDialogListener())
                .setDismissListener(new CN21BottomListDialog.DismissListener() {
                    @Override
                    public void onCancel() {

                    }
                });
        mListDialog.create();
    }

    /**
     * One instance is created per activity in onCreate, so both flags keep their values across
     * later resumes.
     */
    class MessageListListener extends MessagingListener {
        private boolean firstFolderLoaded = false;
        private boolean secondFolderLoaded = false;
        @Override
        public synchronized void listLocalMessagesAddMessages(final Account account, final String folder, List<Message> messages) {
            for (Message message : messages) {
                MessageSummary mailInfo = new MessageSummary();
                messageHelper.loadMessageInfo(mailInfo, message, new MessageFolderContext(context, message.getFolder(), MessageViewContactActivity.this.account), MessageViewContactActivity.this.account);
                if (folder.equals(MessageViewContactActivity.this.account.getInboxFolderName())) {
                    if (mailInfo.getRecipientAddress().contains(contactEmail)) {
                        messageCount++;
                    }
                }
                if (folder.equals(MessageViewContactActivity.this.account.getSentFolderName())) {
                    if (mailInfo.getRecipientAddress().contains(MessageViewContactActivity.this.account.getEmail())) {
                        if(messageHelper.isRecipient(message, contactEmail) ){
                            messageCount++;
                        }
                    }
                }
            }
            super.listLocalMessagesAddMessages(account, folder, messages);
        }

        @Override
        public synchronized void listLocalMessagesFinished(Account account, String folder) {
            if (folder.equals(account.getInboxFolderName())) {
                firstFolderLoaded = true;
            } else if (folder.equals(account.getSentFolderName())) {
                secondFolderLoaded = true;
            }
            if (firstFolderLoaded && secondFolderLoaded) {
                runIfActive(new Runnable() {
                    @Override
                    public void run(){
                        // The int is turned into a String first because setText(int) would treat
                        // the number as a resource id.
                        messageCountText.setText(""+messageCount);
                    }
                });
            }
            super.listLocalMessagesFinished(account, folder);
        }
    }

    /**
     * Positions follow the item order built in showAddContactMenu.
     */
    private class ContactDialogListener implements CN21BottomListDialog.ItemClickListener {
        @Override
        public void onItemClick2(int position) {
            switch (position) {
                case 0: {
                    // Adds a new contact under identityAccount when present, else under the
                    // screen's account.
                    Account account = identityAccount != null ? identityAccount :
                            MessageViewContactActivity.this.account;
                    MailContactEditActivity.startNewWithAddress(context, account.getUuid(), contactName, contactEmail, true);
                    break;
                }
                case 1: {
                    // Opens the chooser with the screen account's uuid, the add-to flag and the
                    // email to add.
                    Intent intent = new Intent(context, MailContactChooseActivitySkip.class);
                    intent.putExtra("contact_account_uuid", MessageViewContactActivity.this.account.getUuid());
                    intent.putExtra("is_contact_add_to", true);
                    intent.putExtra("email_add_to", contactEmail);
                    startActivity(intent);
                    break;
                }
            }
        }
    }
}
