/*
 * Edits the attendee or recipient list of a calendar event in a bubble input with contact
 * suggestions for the current calendar account. onCreate reads the starting attendees and the
 * "is_calendar_attendee" flag from the intent, then sets up the navigation bar and the bubble
 * view. Addresses come from typing, from the initial list, or from the contact picker opened after
 * a permission check. The done button validates the bubbles and returns them under RESULT_OK as
 * SyncFolder entries, with the address in path and the personal name in name.
 */
package com.cn21.calendar.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.SyncFolder;
import app.calendar.cache.EventIntents;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.adapter.ContactsCursorAdapter;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.mail.Address;

import java.util.ArrayList;
import java.util.List;

public class CalendarAddContactActivity extends CalendarAppActivity implements
        View.OnFocusChangeListener, View.OnClickListener {
    private NavigationActionBar actionBar;
    private Text2BubblesViewGroup bubblesView;
    private MultiAutoCompleteTextView addressInput; // 输入框
    private ContactsCursorAdapter contactAdapter; // 联系人
    private CalendarAccount calendarAccount;
    /**
     * Attendees passed in by start; this is null when none were given.
     */
    private List<SyncFolder> initialAttendees;
    private RelativeLayout addContactButton;
    private AddressValidator addressValidator;
    /**
     * The activity itself, kept for dialogs, toasts and flags.
     */
    private Context context;
    /**
     * True edits attendees and false edits recipients; only the titles and the hint change.
     */
    private boolean isAttendee;

    /**
     * Configures the navigation bar: done returns the attendees, and the edit title closes without
     * a result.
     */
    private void initTimeFormat() {
        actionBar = (NavigationActionBar) findViewById(IdRes.addContactNavigation);
        actionBar.setTitle(isAttendee ? getResources().getString(StringRes.attendeeTitle)
                : getResources().getString(StringRes.recipientTitle));
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionText(getResources().getString(StringRes.done));
        actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithAttendees();
            }
        });

        actionBar.setEditMode(true);
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Builds the bubble input and needs calendarAccount, isAttendee and initialAttendees, which
     * onCreate sets before calling it; suggestions come from ContactsCursorAdapter for the
     * account's address, and tokens are split with Rfc822Tokenizer.
     */
    private void setupViews() {
        bubblesView = (Text2BubblesViewGroup) findViewById(IdRes.addContactBubbles);
        bubblesView
                .setChangeListener(new Text2BubblesViewGroup.ChangeListener() {
                    @Override
                    public void onRecipientsChanged() {
                    }
                });
        // 输入框
        addressInput = bubblesView.getInputField();

        // 联系人联想
        contactAdapter = new ContactsCursorAdapter(this, calendarAccount.getAccountEmail());
        addressValidator = new AddressValidator();
        addressInput.setAdapter(contactAdapter);
        addressInput.setTokenizer(new Rfc822Tokenizer());
        addressInput.setValidator(addressValidator);
        addressInput.setOnFocusChangeListener(this);

        // 参与人 提示文字
        bubblesView
                .setHint(isAttendee ? getResources().getString(StringRes.attendeeTitle)
                        : getResources().getString(StringRes.recipientTitle));
        bubblesView.onAddressesChanged(calendarAccount.getAccountEmail(), calendarAccount.getUserName());

        // 添加联系人
        addContactButton = (RelativeLayout) findViewById(IdRes.addContactButton);
        addContactButton.setOnClickListener(this);
        // 每个事件最多20个参与者
        bubblesView.setMaxRecipients(20);
        bubblesView.enableRelaxedValidation();
        // initialize participants
        if (initialAttendees != null && !initialAttendees.isEmpty()) {
            // Each stored attendee becomes an Address from its path and name and goes through
            // appendAddress, which skips duplicates.
            for (SyncFolder attendee : initialAttendees) {
                Address address = new Address(attendee.getPath(),
                        attendee.getName());
                appendAddress(addressInput, address);
            }
        }

    }

    /**
     * Stays on the screen with a toast when any bubble is invalid; otherwise it returns every
     * address through EventIntents.putAttendees, or an empty list when there are none.
     */
    private void finishWithAttendees() {
        // 检查合法性
        bubblesView.hasRecipients();
        if (bubblesView.getAddresses() != null && bubblesView.getAddresses().length > 0) {
            //有输入参与人
            if (bubblesView.hasInvalidRecipients()) {
                addressInput.requestFocus();
                CommonUtils.showToast(context,
                        getResources().getString(StringRes.invalidAddressMessage));
                return;
            }
        }

        Intent returnIntent = new Intent();
        Address[] addresses = bubblesView.getAddresses();
        List<SyncFolder> attendees = new ArrayList<SyncFolder>();
        if (bubblesView.getAddresses() != null && bubblesView.getAddresses().length > 0) {
            for (Address address : bubblesView.getAddresses()) {
                // The address maps to path and the personal part to name, the reverse of the
                // mapping in setupViews.
                SyncFolder attendee = new SyncFolder();
                attendee.setName(address.getPersonal());
                attendee.setPath(address.getAddress());
                attendees.add(attendee);
            }
        }
        EventIntents.putAttendees(attendees, returnIntent);

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Shown when contact permissions are denied; it cannot be dismissed by touch or back, and
     * confirming opens the app settings.
     */
    private void showPermissionDialog() {
        Dialog promptDialog = DialogUtils
                .showPermissionDialog(CalendarAddContactActivity.this,
                        false,
                        true,
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void yesClicked(TextView editText,
                                    Dialog dialog) {
                                CommonUtils.openAppSettings(context);
                            }

                            @Override
                            public void cancelClicked(TextView editText) {
                            }
                        });

        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.setCancelable(false);
    }

    /**
     * 请求读取联系人权限
     */
    private void requestContactPermission() {
        // title
        String title = context.getResources().getString(StringRes.permissionDialogTitle);
        // 联系人权限提示
        String contactPermission = context.getResources().getString(
                StringRes.contactPermissionMessage);
        // ok button
        String ok = context.getResources().getString(StringRes.allow);
        // cancel button
        String cancel = "";

        // Explains the contact permission: accepting stores the "contact_permission_confirm" flag,
        // so onClick goes straight to pickContacts from then on.
        DialogUtils.showConfirmDialog(context, title, contactPermission, ok,
                cancel, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView editText, Dialog dialog) {
                        dialog.dismiss();

                        CommonUtils.setFlag(context,
                                "contact_permission_confirm");
                        pickContacts(10, 2);

                    }

                    @Override
                    public void cancelClicked(TextView editText) {
                    }
                }, true);
    }

    /**
     * Only RESULT_OK from the picker (request 10) is handled, and a null list is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case 10:
            ArrayList<ContactChoice> emails = (ArrayList<ContactChoice>) data
                    .getSerializableExtra("contact_choose_emails");

            if(emails==null)
                return;

            for (ContactChoice choice : emails) {
                if (choice.emails.size() > 0) {
                    for (String phoneNum : choice.emails) {
                        String addrPerson = choice.displayName;
                        // When the display name is the address itself, the personal part is left
                        // empty; every address of each choice is appended.
                        if (phoneNum.equals(choice.displayName)) {
                            addrPerson = "";
                        }
                        appendAddress(addressInput, new Address(phoneNum,
                                addrPerson));
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // 检查合法性
        bubblesView.hasRecipients();

        // Adding stops at 20 addresses, the same cap set on the bubble view.
        if (v == addContactButton) {
            if (bubblesView.getAddresses().length >= 20) {
                CommonUtils.showToast(context,
                        getResources().getString(StringRes.attendeeLimitMessage));
                return;
            }
            // The explanation dialog appears until the user has accepted it once.
            if (!CommonUtils.getFlag(context,
                    "contact_permission_confirm")) {
                requestContactPermission();
            } else {
                pickContacts(10, 2);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.calendarAddContactActivity);
        context = this;
        calendarAccount = CalendarManager.getInstance().getCurrentAccount();
        initialAttendees = EventIntents.getAttendees(getIntent());
        isAttendee = getIntent().getBooleanExtra("is_calendar_attendee", true);
        initTimeFormat();
        setupViews();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus runs the same hasRecipients check that is made before addresses are read.
        if ( v == addressInput && !hasFocus ) {
            bubblesView.hasRecipients();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Bubble state is saved and restored under the key "calendar_attendee".
        if ( null != bubblesView )
            bubblesView.restoreState(savedInstanceState, "calendar_attendee");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if ( null != bubblesView )
            bubblesView.saveState(savedInstanceState, "calendar_attendee");
    }

    /**
     * Opens the editor with request code 100; attendees may be null, and isAttendee picks the
     * titles.
     */
    public static void start(Activity context, boolean isAttendee,
            List<SyncFolder> attendees) {
        Intent i = new Intent(context, CalendarAddContactActivity.class);
        if (null != attendees)
            EventIntents.putAttendees(attendees, i);
        i.putExtra("is_calendar_attendee", isAttendee);
        context.startActivityForResult(i, 100);
    }

    /**
     * 选择联系人
     */
    private void pickContacts(final int requestCode, final int chooseType) {

        // Requests write and read contacts permissions with request code 0; a denial shows the
        // settings dialog, and approval opens the contact chooser in mail compose mode.
        requestPermissionsWithCallback(new String[] {
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS }, 0,
                new PermissionResultHandler() {
                    @Override
                    public void onFail() {
                        super.onFail();
                        showPermissionDialog();
                    }

                    @Override
                    public void onPass() {

                        Intent pickContactIntent = new Intent(
                                CalendarAddContactActivity.this,
                                MailContactChooseActivitySkip.class);

                        // 进入邮箱联系人
                        pickContactIntent
                                .putExtra(
                                        "directly_into",
                                        AbsMailContactActivity.ContactMode.MAIL_COMPOSE
                                                .toString());
                        // 联系人类型
                        pickContactIntent.putExtra("contact_choose_type",
                                chooseType);

                        // 当前登陆邮箱
                        for (Account account : Preferences.getPreferences(CalendarAddContactActivity.this)
                                .getAccounts()) {
                            // Passes the uuid of the first mail account whose address equals the
                            // calendar account's; with no match the extra is left out.
                            if (account.getEmail().equals(calendarAccount.getAccountEmail())) {
                                pickContactIntent.putExtra(
                                        "contact_account_uuid", account.getUuid());
                                break;
                            }
                        }

                        startActivityForResult(pickContactIntent, requestCode);
                    }
                });
    }

    private void appendAddress(MultiAutoCompleteTextView textView,
            Address address) {
        // A null or empty address is rejected with an error toast.
        if ( address == null || TextUtils.isEmpty(address.getAddress()) ) {
            CommonUtils.showErrorToast(this, getString(StringRes.invalidEmailMessage));
            return;
        }
        // 确保接收人已结束
        if ( textView.getText().toString().trim().length() > 0  ) {
            // A separator is added first when the text is not empty and does not already end with
            // a comma.
            if ( !textView.getText().toString().trim().endsWith(",") )
            textView.append(", ");
        }

        String numbers[] = textView.getText().toString().split(",");
        // 清除当前的错误
       textView.setError(null);
       boolean isExist = false;
       if ( numbers != null && numbers.length > 0 ) {
           for ( String number : numbers ) {
               if ( number.trim().equals(address.getAddress().trim()) ) {
                   isExist = true;
                   break;
               }
           }
       }

       if ( !isExist ) {
           // The address is appended with a trailing separator, so the next one starts a new
           // token.
           textView.append(address + ", ");
       }
    }
}
