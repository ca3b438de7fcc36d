/*
 * Presents a contact picker with two lists: a main list filled by background loaders with recent
 * contacts (and, for pendingCount 3, device email contacts) and a device-contacts list loaded on
 * demand, each with a letter side bar, plus a delayed search filter and a bottom action bar. setup
 * must run before createContentView, because the view creation reads pendingCount and groupId to
 * decide whether to create a group first (pendingCount 0) or load recent contacts straight away.
 * Taps toggle each ContactItem's checked flag and keep checkedCount and checkedSmsCount in step
 * with it. The done buttons call collectSelection, which turns the checked items into output
 * lists. With pendingCount 0 the chosen contact ids are added to the group by ContactSaveTask;
 * with any other value the emails and phones go back to the caller in a RESULT_OK intent. Loaders
 * run on a lazily created single-thread executor that onDestroy shuts down.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.SearchKeyBuilder;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.FourPartKey;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.agent.ContactAgent;
import com.cyrovio.mailapp.mailcontact.agent.data.RecentLinkManListData;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.view.ContactBottomActionBar;
import com.cyrovio.mailapp.view.ContactSideBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import app.task.AutoCancelTask;
import app.task.BackgroundTask;
import app.task.CancelRegistry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class ContactChooseFragment extends AbsMailContactActivity
        implements View.OnClickListener {

    protected ListView mailListView = null;
    /**
     * Source list for collectSelection. RecentContactsLoader points it at the adapter's own items
     * list, so from then on collectSelection reads exactly the rows the main list shows.
     */
    protected List<ContactItem> mailItems = new ArrayList<ContactItem>();
    /**
     * Number of checked rows in the main list. onItemChecked adjusts it by one per tap and
     * selectAll recomputes it. It is compared with adapter.getCount() to choose between the
     * select-all and deselect-all labels.
     */
    protected int checkedCount = 0;
    /**
     * Output of collectSelection on the group-save path (pendingCount 0). ContactSaveTask passes
     * it to addContactsToGroup.
     */
    private List<Long> selectedContactIds = null;
    /**
     * Email choices returned to the caller under the contact_choose_emails extra. collectSelection
     * creates it as an ArrayList, which the casts in the click handlers rely on.
     */
    private List<com.fsck.k9.helper.ContactItem> selectedEmails = null;
    /**
     * Phone choices returned to the caller under the contact_choose_phones extra. It is also
     * created as an ArrayList so it can be put as a parcelable list extra.
     */
    private List<PhoneAddress> selectedPhones = null;

    private LinearLayout listHeaderView;
    private LinearLayout selectContactsLayout;
    private TextView selectedCountText;

    /**
     * Letter index bar for the main list. switchListMode shows either this bar or smsSideBar,
     * never both.
     */
    protected ContactSideBar topSideBar;
    protected ContactSideBar smsSideBar;

    private ListView smsListView = null;
    protected BaseAdapter smsAdapter = null;
    protected List<ContactItem> smsItems = new ArrayList<ContactItem>();
    /**
     * Checked rows in the device list. It is kept apart from checkedCount so the header can show
     * the device count on its own, while the done button shows the sum of both counts.
     */
    protected int checkedSmsCount = 0;
    /**
     * True while the device list is shown. onItemChecked uses it to pick which counter a tap
     * changes, and handleBackPressed leaves this mode before letting the page close.
     */
    private boolean smsMode = false;

    /**
     * While false, isMatchingSearch treats every item as a match. toggleSearchMode flips it
     * together with the search bar views.
     */
    protected boolean searchMode = false;
    protected View searchBarView;
    protected View searchCloseView;
    protected View signatureEmailText;
    protected EditText searchEditText;
    protected LinearLayout searchClearButton;
    private ImageView signatureCheckBox;

    private String groupName = null;
    /**
     * A value of -1 means no group exists yet. GroupCreateTask replaces it with the id returned by
     * addGroup.
     */
    private long groupId = -1;

    protected TextView titleView;
    protected View bottomBarView;
    protected ContactBottomActionBar bottomActionBar;
    /**
     * The single pending delayed search. scheduleSearch cancels and replaces it on every text
     * change.
     */
    protected SearchRunnable searchRunnable;

    private View recentFooterView;
    private View recentFooterEmptyView;
    private TextView recentFooterTitle;
    private View recentFooterProgress;
    private TextView recentFooterButton;
    private ImageView recentFooterIcon;

    private View localFooterView;
    private View localFooterEmptyView;
    private TextView localFooterTitle;
    private View localFooterProgress;
    private TextView localFooterButton;

    private ContactListLoader contactListLoader;
    private ExecutorService executorService;

    /**
     * Only onTextChanged acts. Each keystroke restarts the search delay through scheduleSearch.
     */
    protected TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {
            scheduleSearch();
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    /**
     * Handles the three bottom-bar buttons that initBottomBar registers with this fragment as
     * their listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.select_all) {
            // When every main-list row is checked, the left button currently reads deselect-all,
            // so a tap clears all rows; otherwise a tap checks all rows. The label is set to the
            // opposite action before selectAll runs.
            if (checkedCount == adapter.getCount()) {
                bottomActionBar.getLeftButton().setText(activity.getResources().getString(StringRes.select_all));
                selectAll(false);
            } else {
                bottomActionBar.getLeftButton().setText(activity.getResources().getString(StringRes.diselect_all));
                selectAll(true);
            }
        } else if (id == IdRes.action_bar_button_center) {
            // Same flow as the top bar's done button. pendingCount 0 saves the ids into the group
            // in the background. Any other value returns the emails and phones to the caller and
            // finishes the activity.
            collectSelection();
            if (pendingCount == 0) {
                new ContactSaveTask(getTaskManager()).executeOnExecutor(
                        ((Mail189App) K9.app).getTaskExecutor());
            } else {
                Intent intent = new Intent();
                intent.putExtra("contact_choose_emails", (ArrayList<com.fsck.k9.helper.ContactItem>) selectedEmails);
                intent.putParcelableArrayListExtra("contact_choose_phones",
                        (ArrayList<PhoneAddress>) selectedPhones);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else if (id == IdRes.action_bar_right_button) {
            // The cancel button behaves like the back key, so handleBackPressed rules apply.
            activity.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field lets getExecutor build a new pool if a task starts later. Tasks
        // already submitted still run after shutdown.
        if (executorService != null) {
            Log.d("executor_test", "MailContactChooseActivity mExecutor shutdown");
            executorService.shutdown();
            executorService = null;
        }
        super.onDestroy();
    }

    /**
     * 展示本地联系人加载
     */
    private void showLocalFooterLoading() {
        // Shows the spinner and hides the reload button while ContactListLoader is running.
        localFooterEmptyView.setVisibility(View.VISIBLE);
        localFooterProgress.setVisibility(View.VISIBLE);
        localFooterButton.setVisibility(View.GONE);
    }

    /**
     * Lazily creates a single-thread pool, so every loader submitted through it runs one at a time
     * in submission order. The method is synchronized so two callers cannot each create a pool.
     */
    private synchronized Executor getExecutor() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
        return executorService;
    }

    /**
     * 本地联系人列表的底部提示
     */
    private View createLocalFooter() {
        // Inflated without a parent because ListView adds it as a footer. The empty view and the
        // title start hidden until a load result updates them.
        localFooterView = inflater.inflate(LayoutIds.addr_book_loading_view, null, false);
        localFooterEmptyView = localFooterView.findViewById(IdRes.empty_view);
        localFooterEmptyView.setVisibility(View.GONE);
        localFooterTitle = (TextView) localFooterView.findViewById(IdRes.tv_nocontact_large);
        localFooterTitle.setVisibility(View.GONE);
        localFooterProgress = localFooterView.findViewById(IdRes.progress_view);
        localFooterButton = (TextView) localFooterView.findViewById(IdRes.default_button);

        localFooterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        return localFooterView;
    }

    /**
     * Rows come back ordered by raw contact id, so all rows of one raw contact are adjacent. A
     * contact's key is emitted when the id changes, and once more after the loop for the last
     * contact. Only contacts with a non-empty email or phone reach idSet. If a contact has several emails,
     * the last row wins. The same holds for mobile and home numbers. If the query throws, cursor
     * stays null and idSet is left unchanged.
     */
    private void loadPhoneAndEmailData(LinkedHashSet<FourPartKey> idSet) {
        String contactId = null;
        String name = null;
        String email = null;
        String mobilePhone = null;
        // One key object is filled for the current raw contact and replaced by a new one after it
        // is emitted, because idSet keeps the very instance it was given.
        FourPartKey key = new FourPartKey();

        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data._ID,
                            ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1,
                            ContactsContract.Data.DATA2, ContactsContract.Data.DATA1}, null, null,
                    ContactsContract.Data.RAW_CONTACT_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != cursor) {
            while (cursor.moveToNext()) {
                String lastContactId = contactId;
                contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                if (lastContactId != null && !lastContactId.equals(contactId)) {
                    key.setContactId(lastContactId);
                    // The name falls back to the email, and then to an empty string, so a key
                    // never gets a null name. Email and phone also become empty strings instead of
                    // null.
                    if (name != null)
                        key.setName(name);
                    else if (email != null)
                        key.setName(email);
                    else
                        key.setName("");

                    key.setEmail(null != email ? email : "");
                    key.setPhone(null != mobilePhone ? mobilePhone : "");

                    if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(mobilePhone))
                        idSet.add(key);

                    key = new FourPartKey();

                    // name is not reset here because every row overwrites it from DISPLAY_NAME
                    // before the next emit.
                    email = null;
                    mobilePhone = null;
                }

                String mime = null;
                mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                    int phoneType = cursor.getInt(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // Mobile and home numbers are both stored in mobilePhone, so whichever of the
                    // two comes later among the contact's rows is the one kept.
                    switch (phoneType) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            mobilePhone = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            mobilePhone = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            break;
                    }
                } else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    email = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
            }
            if (null != contactId) {
                key.setContactId(contactId);
                if (name != null)
                    key.setName(name);
                else if (email != null)
                    key.setName(email);
                else
                    key.setName("");

                key.setEmail(null != email ? email : "");
                key.setPhone(null != mobilePhone ? mobilePhone : "");

                if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(mobilePhone))
                    idSet.add(key);
            }
        }
    }

    /**
     * Builds phone-only picker items from the Phone table, in primary sort-key order. With match
     * true, only rows whose HAS_PHONE_NUMBER is 1 are requested. Returns null when the cursor is
     * null or has no rows, so callers must accept a null list.
     */
    private List<ContactItem> queryPhoneContacts(Cursor cursor, final ContentResolver resolver,
            boolean match) {

        String selection = null;
        String[] selectionArgs = null;
        if (match) {
            selection = Phone.HAS_PHONE_NUMBER + " = ?";
            selectionArgs = new String[]{
                "1"
            };
        }
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID
        }, selection, selectionArgs, Phone.SORT_KEY_PRIMARY);
        // A LinkedHashSet keeps the query order. Repeated rows collapse only as far as
        // FourPartKey's equals allows.
        LinkedHashSet<FourPartKey> tmpSet = new LinkedHashSet<FourPartKey>();
        String phoneNumber = null;
        String lastName = null;
        List<ContactItem> mailContacts = null;
        if (cursor != null && cursor.getCount() > 0) {
            mailContacts = new ArrayList<ContactItem>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                phoneNumber = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                lastName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String lastContactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                FourPartKey fourPartKey = new FourPartKey();
                fourPartKey.setName(lastName);
                fourPartKey.setContactId(lastContactId);
                fourPartKey.setPhone(phoneNumber);
                tmpSet.add(fourPartKey);

                cursor.moveToNext();
            }

            for (FourPartKey fourPartKey : tmpSet) {
                String phone = fourPartKey.getPhone();
                String name = fourPartKey.getName();

                // Rows missing either the number or the name are dropped. The items carry no
                // email, so they are phone-only entries.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(name)) {
                    ContactSummary summary = ContactManager.createContactSummary(null);
                    ContactItem item = new ContactItem();
                    item.setDisplayName("");
                    summary.setPrimaryPhoneNum(phone);
                    summary.setLinkManName(name);
                    item.setSummary(summary);

                    // The SearchKeyBuilder output serves as the sort key and is also passed to
                    // startsWithLetter to set the letter flag.
                    String pinyinName = SearchKeyBuilder.build(name);

                    item.setLetterNamed(startsWithLetter(pinyinName));
                    item.setSortKey(pinyinName);
                    mailContacts.add(item);
                }
            }
            tmpSet.clear();
        }
        return mailContacts;
    }

    /**
     * Turns device contacts into items that have an email address, and keeps the list sorted by
     * ContactNameComparator through binary-search insertion. A contact without an email but with a
     * mobile number gets an address built from that number. Items still lacking a name, or whose
     * email has no '@', are skipped. Never returns null; an empty list means no contact qualified.
     */
    private List<ContactItem> loadMailContacts() {
        LinkedHashSet<FourPartKey> idSet = new LinkedHashSet<FourPartKey>();
        List<ContactItem> mailContacts = new ArrayList<ContactItem>();
        loadPhoneAndEmailData(idSet);
        if (!idSet.isEmpty()) {

            for (FourPartKey fourPartKey : idSet) {
                String email = fourPartKey.getEmail();
                String name = fourPartKey.getName();
                String phone = fourPartKey.getPhone();
                // Strips every non-digit character, e.g. "+1 (555) 010-2000" becomes
                // "15550102000".
                phone = phone.replaceAll("\\D", "");

                // An address is derived only when there is no real email and the digits pass
                // isMobileNumber. The address is built from the normalized number.
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)
                        && CommonUtils.isMobileNumber(phone)) {
                    email = CommonUtils.buildEmailAddress(CommonUtils.normalizePhoneNumber(phone));
                }

                // With neither a name nor an email, name becomes empty here, and the check below
                // rejects the item.
                if (TextUtils.isEmpty(name)) {
                    name = email;
                }

                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && email.contains("@")) {
                    ContactSummary summary = ContactManager.createContactSummary(null);
                    ContactItem item = new ContactItem();
                    item.setDisplayName("");
                    summary.setPrimaryEmail(email);
                    summary.setLinkManName(name);
                    item.setSummary(summary);

                    String pinyinName = SearchKeyBuilder.build(name);

                    item.setLetterNamed(startsWithLetter(pinyinName));
                    item.setSortKey(pinyinName);

                    // When no equal item exists, binarySearch returns -(insertion point) - 1. For
                    // example, -3 becomes index 2. An index that was found is used as it is, which
                    // places the new item before the equal one.
                    int index = Collections.binarySearch(mailContacts, item,
                            new ContactNameComparator());
                    if (index < 0) {
                        // convert result of Collections.binarySearch to place to insert
                        index = index * -1 - 1;
                    }

                    // Visibility is set only in search mode. Outside search mode the item's
                    // visible flag is left untouched.
                    if (searchMode) {
                        boolean matching = isMatchingSearch(item);
                        if (matching) {
                            item.visible = true;
                        } else {
                            item.visible = false;
                        }
                    }
                    mailContacts.add(index, item);
                }
            }
            idSet.clear();
        }
        return mailContacts;
    }

    /**
     * Tries the query filtered on HAS_PHONE_NUMBER first, and if that throws, the unfiltered one.
     * A second failure is logged and null is returned. Null also comes back when the query finds
     * no rows.
     */
    private List<ContactItem> loadSmsContacts() {
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = null;
        try {
            List<ContactItem> phoneContacts = null;
            try {
                phoneContacts = queryPhoneContacts(cursor, resolver, true);
            } catch (Exception e1) {
                try {
                    phoneContacts = queryPhoneContacts(cursor, resolver, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return phoneContacts;
        } finally {
        }
    }

    /**
     * Gathers the checked items of both lists into the output lists. With pendingCount 0, the main
     * list yields only contact ids; with any other value it yields emails and phones. Device-list
     * items always yield emails and phones, whatever pendingCount is.
     */
    private void collectSelection() {
        if (selectedContactIds == null)
            selectedContactIds = new ArrayList<Long>();
        if (selectedEmails == null)
            selectedEmails = new ArrayList<com.fsck.k9.helper.ContactItem>();
        if (selectedPhones == null)
            selectedPhones = new ArrayList<PhoneAddress>();

        selectedContactIds.clear();
        selectedEmails.clear();

        if (checkedCount > 0 && mailItems != null) {

            for (int i = 0; i < mailItems.size(); i++) {

                ContactItem item = mailItems.get(i);

                // The limit is checked before each item. The loop stops and shows the warning once
                // either list holds more than 50 entries, e.g. right after the 51st email.
                if (pendingCount != 0
                        && (selectedEmails.size() > 50 || selectedPhones.size() > 50)) {
                    String hint = activity.getResources().getString(StringRes.select_email_fit,
                            50);
                    CommonUtils.showWarningToast(activity, hint);
                    break;
                }

                if (item.isChecked()) {
                    // The group-save path needs only the contact id.
                    if (pendingCount == 0) {
                        long contactId = item.getSummary().getLinkManID();
                        selectedContactIds.add(contactId);
                    } else {
                        // With visible false, a checked item yields only its normalized phone,
                        // named by the contact name or by the number if the name is empty. The
                        // email is ignored and the rest of the loop body is skipped.
                        if (!visible) {
                            String phoneNumber = item.getSummary().getPrimaryPhoneNum();
                            phoneNumber = CommonUtils.normalizePhoneNumber(phoneNumber);

                            if (!TextUtils.isEmpty(phoneNumber)) {
                                String name = item.getSummary().getLinkManName();
                                if (TextUtils.isEmpty(name)) {
                                    name = phoneNumber;
                                }

                                PhoneAddress phoneAddress = new PhoneAddress(phoneNumber, name);
                                selectedPhones.add(phoneAddress);
                            }

                            continue;
                        }

                        String email = item.getSummary().getPrimaryEmail();

                        String phoneNumber = item.getSummary().getPrimaryPhoneNum();
                        phoneNumber = CommonUtils.normalizePhoneNumber(phoneNumber);

                        // One item can add both an email choice and a phone address. Each is added
                        // only when it is non-empty.
                        if (!TextUtils.isEmpty(email)) {
                            List<String> emails = new ArrayList<String>(1);
                            emails.add(email);

                            String name = item.getSummary().getLinkManName();
                            com.fsck.k9.helper.ContactItem contactChoice = new com.fsck.k9.helper.ContactItem(name, emails);
                            selectedEmails.add(contactChoice);
                        }

                        if (!TextUtils.isEmpty(phoneNumber)) {
                            String name = item.getSummary().getLinkManName();
                            if (TextUtils.isEmpty(name)) {
                                name = phoneNumber;
                            }

                            PhoneAddress phoneAddress = new PhoneAddress(phoneNumber, name);
                            selectedPhones.add(phoneAddress);
                        }
                    }
                }
            }
        }

        // Device-list items are read whenever any of them is checked, using the same email and
        // phone rules as the main list.
        if (checkedSmsCount > 0) {

            for (int i = 0; i < smsItems.size(); i++) {

                ContactItem item = smsItems.get(i);

                if (item.isChecked()) {
                    String email = item.getSummary().getPrimaryEmail();

                    String phoneNumber = item.getSummary().getPrimaryPhoneNum();
                    phoneNumber = CommonUtils.normalizePhoneNumber(phoneNumber);

                    if (!TextUtils.isEmpty(email)) {
                        List<String> emails = new ArrayList<String>(1);
                        emails.add(email);

                        String name = item.getSummary().getLinkManName();
                        com.fsck.k9.helper.ContactItem contactChoice = new com.fsck.k9.helper.ContactItem(name, emails);
                        selectedEmails.add(contactChoice);
                    }

                    if (!TextUtils.isEmpty(phoneNumber)) {
                        String name = item.getSummary().getLinkManName();
                        if (TextUtils.isEmpty(name)) {
                            name = phoneNumber;
                        }

                        PhoneAddress phoneAddress = new PhoneAddress(phoneNumber, name);
                        selectedPhones.add(phoneAddress);
                    }
                }
            }
        }
    }

    /**
     * 主界面的展示
     */
    protected void initContactList(View contentView) {
        // These flags are set before ContactListAdapter is built further down, because the adapter
        // is created from this fragment's state.
        showSecondaryCheck = true;
        topSideBar = (ContactSideBar) contentView.findViewById(IdRes.top_letter_listview_side);
        topSideBar.setHintView(titleView);

        itemLayoutId = LayoutIds.mail_contact_ex_item;

        mailListView = (ListView) contentView.findViewById(IdRes.mail_list);

        listHeaderView = (LinearLayout) inflater.inflate(LayoutIds.mail_contact_ex_header, null);
        selectContactsLayout = (LinearLayout) listHeaderView
                .findViewById(IdRes.select_contacts_layout);
        selectedCountText = (TextView) listHeaderView.findViewById(IdRes.selected_count);

        // Opening the device list first asks for permission to read and write contacts. When
        // permission is granted, the lists switch, and ContactListLoader starts only if the device
        // list is empty and no load is running, so repeated taps do not start loads in parallel.
        selectContactsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((K9Activity) activity).requestPermissionsWithCallback(
                        new String[] {
                                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CONTACTS
                        }, 0,
                        new PermissionResultHandler() {

                            @Override
                            public void onPass() {
                                switchListMode(smsMode);

                                if (smsAdapter.getCount() == 0
                                        && (contactListLoader == null || !contactListLoader
                                        .isLoading())) {
                                    contactListLoader = new ContactListLoader();
                                    contactListLoader.executeOnExecutor(getExecutor());
                                }
                            }
                        });
            }
        });

        // The device-list entry shows only when pendingCount is nonzero and isCustomSource is
        // false; pendingCount 3 makes isCustomSource true.
        if (pendingCount != 0 && !isCustomSource()) {
            selectContactsLayout.setVisibility(View.VISIBLE);
        } else {
            selectContactsLayout.setVisibility(View.GONE);
        }

        mailListView.addHeaderView(listHeaderView, null, true);

        // An offset of 1 accounts for the single header view. The click handler subtracts it to
        // turn list positions into adapter indices, e.g. list position 1 is adapter item 0.
        topSideBar.offset = 1;
        mailListView.addFooterView(createRecentFooter());

        adapter = new ContactListAdapter(groupId, activity);
        mailListView.setAdapter(adapter);

        mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem item = (ContactItem) adapter.getItem(position - topSideBar.offset);
                onItemChecked(view, item);
            }
        });

        topSideBar.bindListView(mailListView, (ContactListAdapter) adapter);

        // The device list is set up after the main list, with its own adapter and side bar.
        initSmsList(contentView);
    }

    protected void initSmsList(View contentView) {

        smsListView = (ListView) contentView.findViewById(IdRes.sms_list);

        // The footer is added before setAdapter, the order ListView required on older platforms
        // for footers.
        smsListView.addFooterView(createLocalFooter());

        smsAdapter = new ContactListAdapter(groupId, activity);
        smsListView.setAdapter(smsAdapter);

        smsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem item = (ContactItem) smsAdapter.getItem(position);
                onItemChecked(view, item);
            }
        });

        smsSideBar = (ContactSideBar) contentView.findViewById(IdRes.side_letter_bar);
        // This is bound to the device list's own adapter.
        smsSideBar.bindListView(smsListView, (ContactListAdapter) smsAdapter);
        smsSideBar.setHintView(titleView);
        // Stays hidden until switchListMode shows the device list.
        smsSideBar.setVisibility(View.GONE);
    }

    public void initTopBar(View contentView) {

        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Done starts disabled. refreshSelectionSummary enables it and shows the count once
        // anything is checked.
        actionBar.setRightButtonText(activity.getResources().getString(StringRes.done_action));
        actionBar.setRightButtonEnabled(false);
        actionBar.getRightButton().setVisibility(View.VISIBLE);
        actionBar.getRightButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same save-or-return flow as the bottom bar's center button.
                collectSelection();
                if (pendingCount == 0) {
                    new ContactSaveTask(getTaskManager()).executeOnExecutor(
                            ((Mail189App) K9.app).getTaskExecutor());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("contact_choose_emails", (ArrayList<com.fsck.k9.helper.ContactItem>) selectedEmails);
                    intent.putParcelableArrayListExtra("contact_choose_phones",
                            (ArrayList<PhoneAddress>) selectedPhones);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });
        updateTitle();
    }

    public void initSearchBar(View contentView) {
        searchBarView = contentView.findViewById(IdRes.search_edit_view);
        // Both the collapsed search bar and the notice text open the search field.
        searchBarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSearchMode();
            }
        });
        signatureEmailText = contentView.findViewById(IdRes.tv_search_notice);
        signatureEmailText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSearchMode();
            }
        });

        searchCloseView = contentView.findViewById(IdRes.search_close_layout);
        signatureCheckBox = (ImageView) contentView.findViewById(IdRes.signature_checkbox);
        signatureCheckBox.setImageResource(DrawableRes.department_arrow_right);
        searchEditText = (EditText) contentView.findViewById(IdRes.et_search_keyword);
        searchEditText.addTextChangedListener(searchWatcher);
        // The search action only hides the keyboard, and returning false keeps the default
        // handling. Filtering itself runs through the text watcher.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CommonUtils.hideSoftInput((Context) activity, searchEditText);
                }

                return false;
            }
        });

        searchClearButton = (LinearLayout) contentView.findViewById(IdRes.search_clear_layout);
        searchClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which schedules a search that marks every
                // item visible again.
                searchEditText.setText("");
            }
        });
    }

    /**
     * Creates the adapter if it is missing, then loads device contacts: email items for
     * MAIL_COMPOSE, phone items for SMS_COMPOSE. Any other mode returns null.
     */
    @Override
    protected List<ContactItem> loadSpecialItems() {

        if (adapter == null) {
            adapter = new ContactListAdapter(groupId, activity);
            mailListView.setAdapter(adapter);
        }

        List<ContactItem> contacts = null;
        if (mode == ContactMode.MAIL_COMPOSE) {
            contacts = loadMailContacts();
        } else if (mode == ContactMode.SMS_COMPOSE) {
            contacts = loadSmsContacts();
        }
        return contacts;
    }

    /**
     * pendingCount 1 always counts as the special source; other values defer to the parent class.
     */
    @Override
    protected boolean isSpecialSource() {
        if (pendingCount == 1) {
            return true;
        }
        return super.isSpecialSource();
    }

    /**
     * pendingCount 3 always counts as the custom source, which hides the device-list entry and
     * makes RecentContactsLoader merge in device contacts.
     */
    @Override
    protected boolean isCustomSource() {
        if (pendingCount == 3) {
            return true;
        }
        return super.isCustomSource();
    }

    /**
     * Recomputes only the visible flag of every item in both adapters from isMatchingSearch; check
     * states stay as they are. Each items list is locked while it is walked, because loaders add
     * to the same lists.
     */
    public void refreshCheckedStates() {
        synchronized (((ContactListAdapter) adapter).items) {

            for (ContactItem item : ((ContactListAdapter) adapter).items) {
                boolean visible = isMatchingSearch(item);
                if (visible) {
                    item.visible = true;
                } else {
                    item.visible = false;
                }
            }
        }

        synchronized (((ContactListAdapter) smsAdapter).items) {

            for (ContactItem item : ((ContactListAdapter) smsAdapter).items) {

                boolean visible = isMatchingSearch(item);
                if (visible) {
                    item.visible = true;
                } else {
                    item.visible = false;
                }
            }
        }
    }

    /**
     * 展开或者收起搜索框
     */
    protected void toggleSearchMode() {

        // searchMode is flipped before the text is cleared. The resulting search therefore runs
        // with searchMode false and marks every item visible. Opening focuses the field and shows
        // the keyboard.
        if (searchMode) {
            searchMode = !searchMode;
            searchBarView.setVisibility(View.VISIBLE);
            searchCloseView.setVisibility(View.GONE);

            highlightText = "";
            searchEditText.setText("");
            CommonUtils.hideSoftInput((Context) activity, searchEditText);
        } else {
            searchMode = !searchMode;
            searchBarView.setVisibility(View.GONE);
            searchCloseView.setVisibility(View.VISIBLE);

            searchEditText.requestFocus();
            CommonUtils.showSoftInput((Context) activity, (View) searchEditText);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // activity and inflater must be set before initViews, because every init step reads them.
        activity = getActivity();
        this.inflater = activity.getLayoutInflater();

        View contentView = inflater.inflate(LayoutIds.mail_contact_ex, container, false);
        // Set before the lists are built so the adapters group rows by letter.
        groupedByLetter = true;

        initViews(contentView);

        // With pendingCount 0, GroupCreateTask makes sure the group exists and then starts
        // RecentContactsLoader itself, with group -1. Any other value loads recent contacts at
        // once with the current groupId.
        if (pendingCount == 0) {
            new GroupCreateTask(getTaskManager()).executeOnExecutor(getExecutor());
        } else {
            new RecentContactsLoader(getTaskManager(), groupId).executeOnExecutor(getExecutor());
        }
        return contentView;
    }

    /**
     * 处理返回键，返回true表示可以关闭页面
     */
    public boolean handleBackPressed() {

        // Checks run in order: an open search closes first, then a destroyed fragment allows the
        // activity to finish, then device mode returns to the main list. Only after all three may
        // the page close.
        if (searchMode) {
            toggleSearchMode();
            return false;
        }

        if (destroyed) {
            return true; // finish activity
        }

        if (smsMode) {
            switchListMode(smsMode);
            return false;
        }

        return true;
    }

    /**
     * 输入改变，延迟搜索
     */
    protected void scheduleSearch() {
        // highlightText is updated on every change, and the clear button appears only when there
        // is text.
        highlightText = searchEditText.getText().toString();
        if (!TextUtils.isEmpty(highlightText)) {
            searchClearButton.setVisibility(View.VISIBLE);
        } else {
            searchClearButton.setVisibility(View.GONE);
        }

        // cancelRun also sets the flag, so run() does nothing even if removing the callback misses
        // an instance that is already queued.
        if (searchRunnable != null) {
            // cancel previous search runnable
            searchRunnable.cancelRun();
            searchEditText.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }

        searchRunnable = new SearchRunnable();
        // Only the last change within 250 ms triggers a search. For example, three letters typed
        // 100 ms apart run a single search 250 ms after the third one.
        searchEditText.postDelayed(searchRunnable, 250);
    }

    class HideTitleRunnable implements Runnable {

        @Override
        public void run() {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * 更新标题
     */
    protected void updateTitle() {
        // pendingCount 1 shows the phone-contacts title, 2 and 3 the generic choose title, and any
        // other value, including 0, the title with groupName inserted.
        if (pendingCount == 1) {
            actionBar.setTitle(activity.getResources().getString(StringRes.option_of_choose_phone_contacts));
        } else if (pendingCount == 2 || pendingCount == 3) {
            actionBar.setTitle(activity.getResources().getString(StringRes.title_choose_contact));
        } else {
            actionBar.setTitle(activity.getResources().getString(StringRes.title_choose_contact_people, groupName));
        }
    }

    /**
     * Loads recent contacts into the main list. For pendingCount 0 or a reload, only the parent
     * load runs. Otherwise it may sync recent contacts from the server, then read them from the
     * local table. For the custom source it returns them followed by device email contacts; in
     * every other case it keeps them in pendingItems so they are added ahead of the parent's
     * results.
     */
    public class RecentContactsLoader extends ContactLoadTask {
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute.
         */
        private List<ContactItem> pendingItems;

        public RecentContactsLoader(CancelRegistry registry, long group) {
            super(registry, group);
        }

        /**
         * 获取上次同步时间
         */
        private long getLastSyncTime() {
            // Returns 0 when no sync has happened yet, which always lets the ten-minute check
            // pass.
            return Preferences.getPreferences(activity).getPreferences().getLong("SYNC_RECENTCONTACTS_TIME", 0);
        }

        /**
         * 保存同步时间
         */
        private void saveSyncTime() {
            SharedPreferences sharedPreferences = Preferences.getPreferences(activity).getPreferences();

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putLong("SYNC_RECENTCONTACTS_TIME", System.currentTimeMillis());

            editor.commit();
        }

        @Override
        protected void onPostExecute(ContactResult result) {
            // All view work is skipped once the fragment is destroyed.
            if (destroyed) {
                return;
            }

            // Counts as success when the result carries a group result or the parent task recorded
            // no error.
            if ((result != null && result.contactGroupResult != null) || error == null) {
                // New items are appended to the adapter's existing list rather than replacing it,
                // with pending recent items going first. mailItems is then pointed at this list so
                // collectSelection reads the displayed rows.
                synchronized (((ContactListAdapter) adapter).items) {
                    if (pendingItems != null && !pendingItems.isEmpty()) {
                        ((ContactListAdapter) adapter).items.addAll(pendingItems);
                    }

                    if (result != null && result.contactListResult != null
                            && !result.contactListResult.isEmpty()) {
                        ((ContactListAdapter) adapter).items.addAll(result.contactListResult);
                        // Cleared after copying so the result no longer holds on to the list.
                        result.contactListResult = null;
                    }
                    mailItems = ((ContactListAdapter) adapter).items;
                }
                adapter.notifyDataSetChanged();

                updateRecentFooter(true);
                return;
            }

            updateRecentFooter(false);
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        @Override
        protected void onPreExecute() {
            if (!destroyed) {
                showRecentFooterLoading();
            }
        }

        @Override
        protected ContactResult doInBackground(Void... params) {
            // pendingCount 0 and a reload request both skip the recent-contact handling and use
            // only the parent load.
            if (pendingCount == 0 || reloadContacts) {
                return super.doInBackground(params);
            }

            // A server sync is attempted only for 189 accounts.
            if (account != null) {
                if (AccountUtils.is189Account(account)) {
                    checkRecentSync();
                }
            }

            // loadItems returns null only for pendingCount 0, which was ruled out above, so addAll
            // below always has a list.
            List<ContactItem> recentContacts = loadItems(-1);

            // The custom source returns immediately with recent contacts followed by device email
            // contacts, and the parent load is skipped.
            if (isCustomSource()) {
                List<ContactItem> mailContacts = loadMailContacts();
                recentContacts.addAll(mailContacts);
                return new ContactResult(recentContacts, null);
            }

            pendingItems = recentContacts;

            return super.doInBackground(params);
        }

        /**
         * 从服务器同步最近联系人到本地数据库
         */
        public void checkRecentSync() {
            // Syncs at most once per 10 × 60 × 1000 = 600000 ms. A sync 300000 ms ago returns
            // early.
            long lastSyncTime = getLastSyncTime();
            if ((System.currentTimeMillis() - lastSyncTime) < 10L * 60 * 1000) {
                return;
            }

            ContactAgent agent = ContactAgent.fromAccount(account);
            RecentLinkManListData data = null;
            try {
                // An IOException returns without saving the time, so the next call tries again. An
                // empty reply does save the time.
                data = agent.getRecentContacts();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (data == null || data.getCount() <= 0) {
                saveSyncTime();
                return;
            }

            List<RecentLinkManListData.RecentLinkManData> recentContactsList = data
                    .getRecentLinkManList();

            for (RecentLinkManListData.RecentLinkManData recentContact : recentContactsList) {
                // Records are written to the account's database in Mail_RecentContacts_Table, the
                // table loadItems reads in MAIL_COMPOSE mode.
                MailContactDatabase mailContactDb = new MailContactDatabase(activity, account.getEmail());
                RecentContact tempRecentContact = new RecentContact();
                if (TextUtils.isEmpty(recentContact.linkManName)) {
                    // 没有名称时取邮件地址 @ 前的部分
                    String mailAddress = recentContact.mailAddress;
                    int index = mailAddress.indexOf("@");
                    recentContact.linkManName = mailAddress.substring(0, index);
                }

                tempRecentContact.setName(recentContact.linkManName);
                tempRecentContact.setNumber(recentContact.mailAddress);
                tempRecentContact.setDate(recentContact.lastContactTime);

                mailContactDb.saveCallLog("Mail_RecentContacts_Table", tempRecentContact);
            }

            // 保存同步时间
            saveSyncTime();
        }
    }

    /**
     * Loads device contacts into the device list. loading is true from onPreExecute to
     * onPostExecute. The header click reads it so that a second load does not start while one is
     * running.
     */
    public class ContactListLoader extends
            BackgroundTask<Void, Void, List<ContactItem>> {
        private boolean loading = false;

        public boolean isLoading() {
            return loading;
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // After destruction, loading stays false and the footer is not touched.
            if (destroyed) {
                return;
            }
            setLoading(true);

            showLocalFooterLoading();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        protected List<ContactItem> doInBackground(Void... params) {

            List<ContactItem> contacts = new ArrayList<ContactItem>();

            // SMS_COMPOSE loads phone items; every other mode loads email items.
            if (mode == ContactMode.SMS_COMPOSE) {
                contacts = loadSmsContacts();
            } else {
                contacts = loadMailContacts();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            super.onPostExecute(result);

            if (destroyed) {
                return;
            }

            ((ContactListAdapter) smsAdapter).items.clear();
            // The items were cleared just above, even when the result is null or empty, so a
            // reload replaces the list. smsItems is repointed only when there is something to add.
            if (result != null && !result.isEmpty()) {

                ((ContactListAdapter) smsAdapter).items.addAll(result);

                smsItems = ((ContactListAdapter) smsAdapter).items;
            }
            smsAdapter.notifyDataSetChanged();

            // Always reports success, so an empty result shows the empty-footer text rather than
            // the reload button.
            updateLocalFooter(true);
            setLoading(false);
        }
    }

    /**
     * Registers itself with the registry on construction and removes itself in onPostExecute. A
     * group is created only while groupId is -1; a group already given is filled as it is. When no
     * group is created or given, onPostExecute shows the error toast and closes the activity. On
     * success it announces the change and starts loading recent contacts.
     */
    class GroupCreateTask extends AutoCancelTask<Void, Void, Void> {
        private CancelRegistry registry = null;
        private boolean created = false;

        public GroupCreateTask(CancelRegistry reg) {
            super(reg);
            registry = reg;
            registry.add(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();
            progressDialog = null;
            registry.remove(this);

            if (created) {
                String message = activity.getResources().getString(
                        StringRes.contact_create_group_success, groupName);
                CommonUtils.showToast(activity, message);

                // Sent through LocalBroadcastManager, so only receivers in this process get it.
                Intent intent = new Intent("com.contact.modify");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                new RecentContactsLoader(getTaskManager(), -1).executeOnExecutor(getExecutor());
            } else {
                String message = activity.getResources().getString(StringRes.contact_create_group_error,
                        groupName);
                CommonUtils.showWarningToast(activity, message);
                activity.finish();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress(activity.getResources().getString(StringRes.contact_create_group_ing));
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Without an account no manager can be built, created stays false, and
                // onPostExecute closes the screen.
                if (contactManager == null) {
                    if (account != null) {
                        contactManager = new ContactManager(activity, account);
                    } else {
                        created = false;
                        return null;
                    }
                }
                if (groupId == -1) {
                    // If addGroup returns -1, created stays false. Caught exceptions are only
                    // logged and also end in the error toast.
                    groupId = contactManager.addGroup(groupName);
                    if (groupId != -1) {
                        created = true;
                    }
                } else {
                    created = true;
                }
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (ContactException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Must run before createContentView. The account id is stored in searchText and used to look
     * up the account; an empty id falls back to the default 189 account and then to the default
     * account. An empty modeName gives MAIL_CONTACT, and an unknown name makes valueOf throw
     * IllegalArgumentException. smsEnabled is stored in visible, which collectSelection reads.
     */
    public void setup(Context context, String accountId, long groupId, int pendingCount,
            String modeName, boolean smsEnabled, String groupName) {
        this.searchText = accountId;
        this.groupId = groupId;
        this.pendingCount = pendingCount;
        if (TextUtils.isEmpty(modeName)) {
            mode = ContactMode.MAIL_CONTACT;
        } else {
            mode = ContactMode.valueOf(modeName);
        }
        this.visible = smsEnabled;

        if (!TextUtils.isEmpty(searchText)) {
            account = Preferences.getPreferences(context.getApplicationContext()).getAccount(searchText);
        } else {
            account = Account189Helper.findDefault189Account();
            if (account == null) {
                account = Preferences.getPreferences(context.getApplicationContext()).getDefaultAccount();
            }
        }
        this.groupName = groupName;
    }

    /**
     * A delayed search. cancelled is a plain flag checked when the runnable runs.
     */
    protected class SearchRunnable implements Runnable {

        public boolean cancelled = false;

        public void cancelRun() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Recomputes visibility in both lists and redraws both adapters.
            if (!cancelled) {
                refreshCheckedStates();
                adapter.notifyDataSetChanged();
                smsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 最近联系人界面的展示，包含点击重载
     */
    private View createRecentFooter() {
        recentFooterView = inflater.inflate(LayoutIds.addr_book_loading_view, null, false);
        recentFooterEmptyView = recentFooterView.findViewById(IdRes.empty_view);
        recentFooterEmptyView.setVisibility(View.GONE);
        recentFooterTitle = (TextView) recentFooterView.findViewById(IdRes.tv_nocontact_large);
        // pendingCount 3 swaps in the group-chat title text.
        if (pendingCount == 3) {
            recentFooterTitle.setText(activity.getResources().getString(StringRes.enter_group_chat));
        }
        recentFooterProgress = recentFooterView.findViewById(IdRes.progress_view);
        recentFooterButton = (TextView) recentFooterView.findViewById(IdRes.default_button);
        recentFooterIcon = (ImageView) recentFooterView.findViewById(IdRes.iv_more_refresh_icon);

        recentFooterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // reloadContacts makes the new loader take only the parent load path; the flag
                // stays set afterwards.
                reloadContacts = true;
                new RecentContactsLoader(getTaskManager(), groupId)
                        .executeOnExecutor(getExecutor());
            }
        });

        return recentFooterView;
    }

    /**
     * 展示最近联系人加载
     */
    private void showRecentFooterLoading() {
        recentFooterEmptyView.setVisibility(View.VISIBLE);
        recentFooterProgress.setVisibility(View.VISIBLE);
        recentFooterButton.setVisibility(View.GONE);
        recentFooterIcon.setVisibility(View.GONE);
    }

    /**
     * 更新最近联系人展示
     * 1、tips:没有最近联系人
     * 2、tips:最近联系人加载失败，点击重载
     */
    private void updateRecentFooter(boolean success) {
        // Success with rows hides the whole footer. Success with no rows shows a disabled
        // no-more-contacts button. Failure shows an enabled reload button.
        if (success) {
            if (adapter.getCount() > 0) {
                recentFooterEmptyView.setVisibility(View.GONE);
            } else {
                // 没有最近联系人
                recentFooterEmptyView.setVisibility(View.VISIBLE);
                recentFooterProgress.setVisibility(View.GONE);
                recentFooterButton.setVisibility(View.VISIBLE);
                recentFooterIcon.setVisibility(View.VISIBLE);
                recentFooterButton.setEnabled(false);
                recentFooterButton.setText(activity.getResources()
                        .getString(StringRes.no_more_contacts));
                recentFooterTitle.setVisibility(View.GONE);
            }
        } else {
            recentFooterEmptyView.setVisibility(View.VISIBLE);
            recentFooterProgress.setVisibility(View.GONE);
            recentFooterButton.setVisibility(View.VISIBLE);
            recentFooterButton.setEnabled(true);
            recentFooterButton.setText(activity.getResources().getString(
                    StringRes.click_to_reload));
        }
    }

    /**
     * 更新本地联系人展示
     * 1、本地联系人为空时的提示
     * 2、tips:联系人加载失败，点击重载
     */
    private void updateLocalFooter(boolean success) {

        // Success with rows hides the footer. Success with no rows shows a disabled button with
        // the calculating text. Failure shows an enabled reload button.
        if (success) {
            if (smsAdapter.getCount() > 0) {
                localFooterEmptyView.setVisibility(View.GONE);
            } else {
                localFooterEmptyView.setVisibility(View.VISIBLE);
                localFooterProgress.setVisibility(View.GONE);
                localFooterButton.setVisibility(View.VISIBLE);
                localFooterButton.setEnabled(false);
                localFooterButton.setText(activity.getResources()
                        .getString(StringRes.calculating));
                localFooterTitle.setVisibility(View.GONE);
            }
        } else {
            localFooterEmptyView.setVisibility(View.VISIBLE);
            localFooterProgress.setVisibility(View.GONE);
            localFooterButton.setVisibility(View.VISIBLE);
            localFooterButton.setEnabled(true);
            localFooterButton.setText(activity.getResources().getString(StringRes.click_to_reload));
        }
    }

    /**
     * Only the MM-dd strings, in the default locale and time zone, are compared. A match returns
     * the localized today text; otherwise a value such as "03-07" is returned.
     */
    protected String formatDate(long date) {
        Date today = new Date(date);
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String format = sdf.format(today);
        if (format.equals(sdf.format(currentDate))) {
            format = activity.getResources().getString(StringRes.today);
        }

        return format;
    }

    /**
     * Outside search mode every item matches. In search mode an item matches when the text is
     * empty or when its name or primary email contains the text, ignoring case; e.g. "AN" matches
     * the name "Jordan". Phone numbers are not part of the match.
     */
    protected boolean isMatchingSearch(ContactItem item) {
        boolean matchesSearch = true;
        if (searchMode) {
            String text = highlightText != null ? highlightText : "";
            ContactSummary summary = item.getSummary();
            String nameStr = summary.getLinkManName();
            String emailStr = summary.getPrimaryEmail();

            if (TextUtils.isEmpty(text)
                    || (nameStr != null && nameStr.toLowerCase().contains(text.toLowerCase()))
                    || (emailStr != null && emailStr.toLowerCase().contains(text.toLowerCase()))) {
            } else {
                matchesSearch = false;
            }
        }
        return matchesSearch;
    }

    /**
     * 初始化底部操作栏
     */
    protected void initBottomBar(final View contentView) {
        // The bar is hidden from the start. Its buttons are still wired, so onClick handles them
        // if the bar is shown.
        bottomBarView = contentView.findViewById(IdRes.bottom_bar);
        bottomBarView.setVisibility(View.GONE);

        bottomActionBar = (ContactBottomActionBar) contentView.findViewById(IdRes.bottom_action_bar);
        bottomActionBar
                .setLeftButton(activity.getResources().getString(StringRes.select_all), true);
        setClickListener(contentView, IdRes.select_all);
        bottomActionBar.setCenterButton(
                activity.getResources().getString(StringRes.lowalpha), true);
        setClickListener(contentView, IdRes.action_bar_button_center);
        bottomActionBar.setRightButton(activity.getResources().getString(StringRes.cancel), true);

        setClickListener(contentView, IdRes.action_bar_right_button);

    }

    /**
     * Ids that are missing from the layout are skipped.
     */
    private void setClickListener(final View contentView, int buttonRedId) {
        View button = contentView.findViewById(buttonRedId);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Reads recent contacts from the local tables. Returns null for pendingCount 0 and a list,
     * possibly empty, otherwise. MAIL_COMPOSE reads the mail table of the current account. Other
     * modes read the SMS table of the usable 189 account or, failing that, of the default account.
     */
    @Override
    protected List<ContactItem> loadItems(long bbsGroupId) {

        if (pendingCount == 0) {
            return null;
        }

        if (adapter == null) {
            adapter = new ContactListAdapter(groupId, activity);
            mailListView.setAdapter(adapter);
        }

        List<ContactItem> contacts = new ArrayList<ContactItem>();

        if (mode == ContactMode.MAIL_COMPOSE) {
            MailContactDatabase mailContactDb = new MailContactDatabase(activity, account.getEmail());
            List<RecentContact> recentContacts = mailContactDb.getCallLogs("Mail_RecentContacts_Table");
            if (null == recentContacts || recentContacts.isEmpty()) {
                return contacts;
            }

            for (int i = 0; i < recentContacts.size(); i++) {

                RecentContact recentContact = recentContacts.get(i);
                // The first entry without an '@' ends the whole scan, and whatever was collected
                // so far is returned.
                if (TextUtils.isEmpty(recentContact.getNumber())
                        || !recentContact.getNumber().contains("@")) {
                    return contacts;
                }

                // 同一地址后面还有记录时跳过当前这条
                boolean needFilt = false;
                // Only the last occurrence of each address is kept; for A, B, A the first A is
                // skipped, giving B then A.
                for (int j = i + 1; j < recentContacts.size(); j++) {
                    RecentContact nextRecentContact = recentContacts.get(j);
                    if (recentContact.getNumber().equals(nextRecentContact.getNumber())) {
                        needFilt = true;
                        break;
                    }
                }
                if (!needFilt) {
                    String name = recentContact.getName();

                    ContactItem item = new ContactItem();
                    item.setDisplayName("");
                    ContactSummary summary = ContactManager.createContactSummary(null);
                    summary.setLinkManName(name);
                    summary.setPrimaryEmail(recentContact.getNumber());

                    item.setSummary(summary);
                    item.setSubtitle(formatDate(recentContact.getDate()));
                    // Every recent item gets type 3, the letter flag, sort key "*" and its
                    // formatted date as the subtitle.
                    item.setType(3);
                    item.setLetterNamed(true);

                    item.setSortKey("*");

                    contacts.add(item);
                }
            }
        } else {
            Account account = Account189Helper.findUsable189Account();
            // The account email is encoded before it is used to name the SMS database.
            String userName = (account == null ? Preferences.getPreferences(activity).getDefaultAccount() : account)
                    .getEmail();
            String encode = CommonUtils.encodeAccountName(activity, userName);

            MailContactDatabase smsContactDb = new MailContactDatabase(activity, encode);
            List<RecentContact> smsContacts = smsContactDb.getCallLogs("Sms_RecentContacts_Table");
            if (null == smsContacts || smsContacts.isEmpty()) {
                return contacts;
            }

            for (RecentContact recentContact : smsContacts) {

                String name = recentContact.getName();

                ContactItem item = new ContactItem();
                item.setDisplayName("");
                ContactSummary summary = ContactManager.createContactSummary(null);
                // When the name is not blank, the name and number fill separate fields. Otherwise the
                // number is shown as the name and no phone number is set.
                if (!com.fsck.k9.helper.StringHelper.isBlank(name)) {
                    summary.setLinkManName(name);
                    summary.setPrimaryPhoneNum(recentContact.getNumber());
                } else {
                    summary.setLinkManName(recentContact.getNumber());
                }

                item.setSummary(summary);
                item.setSubtitle(formatDate(recentContact.getDate()));
                item.setType(3);
                item.setLetterNamed(true);

                item.setSortKey("*");

                contacts.add(item);
            }
        }

        return contacts;
    }

    /**
     * The argument is the current mode: false switches to the device list and records the
     * LocalAddr event, and true switches back to the main list. Each branch sets smsMode, the
     * title, and which list and side bar are visible.
     */
    private void switchListMode(boolean smsMode) {
        if (!smsMode) {
            AppStatistic.trackEvent(activity, "LocalAddr");

            this.smsMode = true;
            actionBar.setTitle(activity.getResources().getString(StringRes.option_of_choose_phone_contacts));
            mailListView.setVisibility(View.GONE);
            topSideBar.setVisibility(View.GONE);

            smsListView.setVisibility(View.VISIBLE);
            smsSideBar.setVisibility(View.VISIBLE);
        } else {
            this.smsMode = false;
            actionBar.setTitle(activity.getResources().getString(StringRes.title_choose_contact));
            mailListView.setVisibility(View.VISIBLE);
            topSideBar.setVisibility(View.VISIBLE);

            smsListView.setVisibility(View.GONE);
            smsSideBar.setVisibility(View.GONE);
        }

    }

    /**
     * The letter hint view starts invisible; the side bars receive it through setHintView.
     */
    protected void initTitleView(View contentView) {
        Handler titleHandler = new Handler();
        HideTitleRunnable titleRunable = new HideTitleRunnable();
        titleView = (TextView) contentView.findViewById(IdRes.letter_hint_view);
        titleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Order matters: titleView must exist before initContactList hands it to the side bars, and
     * the action bar is set up before initTopBar configures its buttons.
     */
    private void initViews(View contentView) {
        initTitleView(contentView);
        setupActionBar(contentView);
        initTopBar(contentView);
        initSearchBar(contentView);
        initContactList(contentView);
        initBottomBar(contentView);
    }

    /**
     * The tap is counted against the list currently shown, chosen by smsMode. The new state is
     * mirrored into the row's secondary checkbox, then the labels are refreshed and both lists
     * redrawn.
     */
    @Override
    protected void onItemChecked(View v, ContactItem item) {
        if (item == null)
            return;

        boolean select = item.toggleChecked();

        if (select) {
            if (!smsMode) {
                checkedCount++;
            } else {
                checkedSmsCount++;
            }
        } else {
            if (!smsMode) {
                checkedCount--;
            } else {
                checkedSmsCount--;
            }
        }

        if (v != null) {
            ContactViewHolder holder = (ContactViewHolder) v.getTag();
            if (null != holder) {
                holder.secondaryCheckBox.setChecked(item.checked);
            }
        }

        refreshSelectionSummary();

        // Only the main list's count is compared with its adapter, so the select-all label ignores
        // the device list.
        if (checkedCount == adapter.getCount()) {
            bottomActionBar.getLeftButton().setText(activity.getResources().getString(StringRes.diselect_all));
        } else {
            bottomActionBar.getLeftButton().setText(activity.getResources().getString(StringRes.select_all));
        }

        ((ContactListAdapter) adapter).notifyDataSetChanged();
        ((ContactListAdapter) smsAdapter).notifyDataSetChanged();
    }

    /**
     * The header shows the device-list count when it is positive. The done button shows the
     * combined count, e.g. 2 main plus 3 device reads 5. The center button shows only
     * checkedCount.
     */
    private void refreshSelectionSummary() {
        int checkedItemCount = checkedCount + checkedSmsCount;
        if (checkedSmsCount > 0) {
            String phoneContactStr = activity.getResources().getString(StringRes.check_phone_contact,
                    checkedSmsCount);
            selectedCountText.setText(phoneContactStr);
        } else {
            selectedCountText.setText(activity.getResources()
                    .getString(StringRes.option_of_choose_phone_contacts));
        }

        if (checkedItemCount > 0) {
            actionBar.setRightButtonEnabled(true);

            String doneText = activity.getResources().getString(StringRes.sure_count_chosen,
                    checkedItemCount);
            actionBar.setRightButtonText(doneText);

            String sendSMSText = activity.getResources().getString(StringRes.number_sms_send,
                    checkedCount);
            bottomActionBar.getCenterButton().setText(sendSMSText);
            bottomActionBar.getCenterButton().setEnabled(true);
            bottomActionBar.getCenterButton().setTextColor(
                    getResources().getColor(ColorRes.contact_bottom_actionbar_button_text));
        } else {
            actionBar.setRightButtonEnabled(false);
            actionBar.setRightButtonText(activity.getResources().getString(StringRes.done_action));

            bottomActionBar.getCenterButton().setText(
                    activity.getResources().getString(StringRes.lowalpha));
            bottomActionBar.getCenterButton().setEnabled(false);
            bottomActionBar.getCenterButton().setTextColor(
                    getResources().getColor(ColorRes.contact_bottom_actionbar_button_text_disabled));
        }
    }

    /**
     * Sets every main-list item and recomputes checkedCount from scratch: the number of items when
     * checking, 0 when clearing. Items hidden by search are included.
     */
    protected void selectAll(boolean checked) {
        checkedCount = 0;

        for (ContactItem item : ((ContactListAdapter) adapter).items) {
            item.setChecked(checked);
            checkedCount += checked ? 1 : 0;
        }

        refreshSelectionSummary();
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds selectedContactIds to groupId in the background, so collectSelection must run first. On
     * success it shows a toast only if something was checked, broadcasts the change and finishes.
     * On failure it shows an error toast and the screen stays open.
     */
    class ContactSaveTask extends AutoCancelTask<Void, Void, Void> {
        private CancelRegistry registry = null;
        private Exception error = null;
        private String errorMessage = "";

        public ContactSaveTask(CancelRegistry reg) {
            super(reg);
            registry = reg;
            registry.add(this);
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();
            progressDialog = null;
            registry.remove(this);
            super.onPostExecute(result);

            if (error == null) {
                if (checkedCount > 0) {
                    CommonUtils.showToast(ContactChooseFragment.this.activity, ContactChooseFragment.this.activity.getResources().getString(
                            StringRes.contact_add_group_success));
                }

                Intent intent = new Intent("com.contact.modify");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                activity.finish();
            } else {
                String message = "";
                // A ContactException message containing "the group with id", digits and "dose not
                // exist" appends the group-deleted text to the toast.
                if (!TextUtils.isEmpty(errorMessage)
                        && Pattern.matches("(.*)(the group with id )(\\d)*( dose not exist)(.*)",
                        errorMessage)) {
                    message = activity.getResources().getString(
                            StringRes.contact_add_group_error_group_delete);
                }
                CommonUtils.showToast(ContactChooseFragment.this.activity, activity.getResources().getString(StringRes.contact_add_group_error)
                        + message);
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress("");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // When nothing is checked the save is skipped, and onPostExecute treats this as
            // success.
            if (checkedCount == 0) {
                return null;
            }

            try {
                if (contactManager == null) {
                    contactManager = new ContactManager(activity, account);
                }
                contactManager.addContactsToGroup(selectedContactIds, groupId);

            } catch (CancellationException e) {
                error = e;
                e.printStackTrace();
            } catch (ContactException e) {
                errorMessage = e.getMessage();
                error = e;
                e.printStackTrace();
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            return null;
        }
    }
}
