/*
 * Drives the app's contacts screens under Robolectric against a contact server that is started
 * fresh for each test, and checks both what the screens show and what the server's address book
 * holds. setUp starts the server, registers and activates an account, and writes two contacts
 * through the server's handler, so every test begins with Ann Lee and Bo Chen in that order. Each
 * next screen is built from the intent that the previous screen started. Results between screens
 * are handed over by hand, and network work is awaited by polling with waitFor. Helpers read list
 * adapters to turn names into positions and shown lists into names.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.LocalContactImportActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.activity.mailcontact.MailContactDetailActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactEditActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactGroupActivity;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Address;
import com.google.gson.JsonObject;

import app.calendar.CalendarManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The contacts tab against the stand-in address book (the app's MailAPI calls go through the
 * gateway over HTTPS; the JDK's TLS serves and trusts the stand-in's certificate): the account's
 * contacts are listed and searched; a new contact reaches the server while one with an invalid
 * address is refused; a contact's detail writes to them, edits and deletes them; a group is created
 * with members, renamed and deleted; contacts picked from compose become recipients; the device's
 * contacts are imported to the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest {
    /**
     * The account's address; its user part must equal BOOK, because every assertion reads the
     * server's book through contacts(BOOK).
     */
    private static final String EMAIL = "13300000005@189.cn";
    /** The address book's account name: the app's contact calls name the account by its user part. */
    private static final String BOOK = "13300000005";

    /**
     * Created per test, so each address book starts with only the two contacts that setUp seeds.
     */
    private StandInServer server;
    private Application app;
    /**
     * Registered in setUp; its UUID is the extra that tells each opened screen which account to
     * use.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Both contact permissions are granted on the shadow application before any screen is
        // opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The account as the setup screens leave it, with its calendar account active.
        Preferences prefs = Preferences.getPreferences(app);
        // Uri.encode turns the address's @ into %40, so the URI's user info keeps a single raw @
        // before the host; an unencoded address would add a second @.
        account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993");
        prefs.setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
        // Seeding order matters: Ann lands at index 0 and Bo at index 1, so tests read get(0) as
        // Ann and expect new contacts at index 2.
        seed("Ann Lee", "ann@mail.example");
        seed("Bo Chen", "bo@mail.example");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Covers search filtering, a save refused before any request, and a save that reaches the
     * server and the tab.
     */
    @Test
    public void listSearchAddAndRefuse() throws Exception {
        MainFunctionActivity main = openTab();
        ListView list = (ListView) main.findViewById(IdRes.g8);

        // The tab's search action filters the listed contacts.
        View tab = tab(main).getView();
        NavigationActionBar tabBar = (NavigationActionBar) tab.findViewById(IdRes.navigation_action_bar);
        tabBar.getItemContainer().getChildAt(0).findViewById(IdRes.item_button).performClick();
        EditText search = (EditText) tab.findViewById(IdRes.ch);
        search.setText("bo@");
        assertEquals(Arrays.asList("Bo Chen"), names(list));
        search.setText("");
        assertEquals(Arrays.asList("Ann Lee", "Bo Chen"), names(list));

        // New contact from the tab's add entry: an invalid address is refused, a valid one saved.
        main.findViewById(IdRes.e7).performClick();
        // getNextStartedActivity consumes the intent; building the edit screen from it carries
        // over whatever extras the tab put in.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(MailContactEditActivity.class.getName(), start.getComponent().getClassName());
        MailContactEditActivity edit = Robolectric.buildActivity(MailContactEditActivity.class, start).setup().get();
        ((EditText) edit.findViewById(IdRes.contact_name)).setText("Cai Wen");
        EditText email = (EditText) edit.findViewById(IdRes.contact_email);
        // The address has no @, which is what makes the first save fail.
        email.setText("cai.mail.example");
        View save = ((NavigationActionBar) edit.findViewById(IdRes.navigation_action_bar)).getActionButton();
        save.performClick();
        // Idling the main looper lets the posted toast be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(StringRes.contact_email_invalid), ShadowToast.getTextOfLatestToast());
        // The count is still 2, so the refusal happened without adding a contact on the server.
        assertEquals(2, server.contacts.contacts(BOOK).size());

        email.setText("cai@mail.example");
        save.performClick();
        // The valid save runs asynchronously, so the test polls until the book grows from 2 to 3.
        waitFor("the contact reaches the stand-in", () -> server.contacts.contacts(BOOK).size() == 3);
        // Index 2 is the entry after the two seeded contacts.
        JsonObject added = server.contacts.contacts(BOOK).get(2);
        assertEquals("Cai Wen", added.get("linkManName").getAsString());
        // The address sits at mailAddresses.mailCommon[0], the same shape that seed writes.
        assertEquals("cai@mail.example", added.getAsJsonObject("mailAddresses").getAsJsonArray("mailCommon").get(0).getAsString());
        waitFor("the edit screen closes", edit::isFinishing);
        waitFor("the tab lists the new contact", () -> names(list).contains("Cai Wen"));
    }

    @Test
    public void detailWritesEditsAndDeletes() throws Exception {
        MainFunctionActivity main = openTab();
        ListView list = (ListView) main.findViewById(IdRes.g8);
        // The click uses the adapter position found by name and passes a null view.
        list.performItemClick(null, position(list, "Ann Lee"), 0);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(MailContactDetailActivity.class.getName(), start.getComponent().getClassName());
        MailContactDetailActivity detail = Robolectric.buildActivity(MailContactDetailActivity.class, start).setup().get();
        TextView mail = (TextView) detail.findViewById(IdRes.contact_email);
        waitFor("the detail shows the contact", () -> "ann@mail.example".equals(mail.getText().toString()));

        // Write to the contact: compose opens addressed to them.
        detail.findViewById(IdRes.compose_button).performClick();
        Intent write = shadowOf(detail).getNextStartedActivity();
        assertEquals(MessageCompose.class.getName(), write.getComponent().getClassName());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, write).setup().get();
        assertEquals(Arrays.asList("ann@mail.example"), recipients(compose));

        // The back arrow closes the detail.
        MailContactDetailActivity again = Robolectric.buildActivity(MailContactDetailActivity.class, start).setup().get();
        ((NavigationActionBar) again.findViewById(IdRes.navigation_action_bar)).getBackView().performClick();
        assertTrue(again.isFinishing());

        // Edit: the new name reaches the server, the detail and the tab.
        NavigationActionBar detailBar = (NavigationActionBar) detail.findViewById(IdRes.navigation_action_bar);
        assertEquals(app.getString(StringRes.action_edit), detailBar.getRightButton().getText().toString());
        // Unlike performClick, checkedPerformClick fails the test if the view is not shown or not
        // enabled.
        shadowOf(detailBar.getRightView()).checkedPerformClick();
        // The edit is started for a result; the detail refreshes only once that result is
        // delivered.
        ShadowActivity.IntentForResult editStart = shadowOf(detail).getNextStartedActivityForResult();
        MailContactEditActivity edit = Robolectric.buildActivity(MailContactEditActivity.class, editStart.intent).setup().get();
        EditText name = (EditText) edit.findViewById(IdRes.contact_name);
        waitFor("the edit screen shows the contact", () -> "Ann Lee".equals(name.getText().toString()));
        name.setText("Ann Li");
        ((NavigationActionBar) edit.findViewById(IdRes.navigation_action_bar)).getActionButton().performClick();
        // The edit changes entry 0 in place rather than appending, so the seeded index still finds
        // Ann.
        waitFor("the edit reaches the stand-in", () -> "Ann Li".equals(server.contacts.contacts(BOOK).get(0).get("linkManName").getAsString()));
        waitFor("the edit screen closes", edit::isFinishing);
        // Robolectric does not pass results between separately built activities, so the edit's
        // result code and intent are handed to the detail here.
        shadowOf(detail).receiveResult(editStart.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TextView shown = (TextView) detail.findViewById(IdRes.contact_name);
        waitFor("the detail shows the new name", () -> "Ann Li".equals(shown.getText().toString()));
        // The renamed contact keeps its place ahead of Bo Chen.
        waitFor("the tab lists the new name", () -> names(list).equals(Arrays.asList("Ann Li", "Bo Chen")));

        // Delete after confirming: gone from the server and the tab.
        detail.findViewById(IdRes.delete_button).performClick();
        // The delete waits for confirmation; pressing the latest dialog's positive button confirms
        // it.
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        // One entry is left, Bo, after Ann's delete.
        waitFor("the delete reaches the stand-in", () -> server.contacts.contacts(BOOK).size() == 1);
        waitFor("the detail closes", detail::isFinishing);
        waitFor("the tab drops the contact", () -> names(list).equals(Arrays.asList("Bo Chen")));
    }

    @Test
    public void groupCreatedWithMembersRenamedAndDeleted() throws Exception {
        // A new group: the group screen's add action, a name, then the chooser creates it.
        MailContactGroupActivity groups = Robolectric.buildActivity(MailContactGroupActivity.class,
                new Intent(app, MailContactGroupActivity.class).putExtra("AccountUuid", account.getUuid())).setup().get();
        // The group screen's bar uses navigation_bar, not the navigation_action_bar id used by the
        // other screens.
        NavigationActionBar bar = (NavigationActionBar) groups.findViewById(IdRes.navigation_bar);
        bar.getItemContainer().getChildAt(0).findViewById(IdRes.item_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdRes.inputText)).setText("Friends");
        dialog.findViewById(IdRes.positiveButton).performClick();
        // Confirming the name starts the chooser, which is where members are picked.
        Intent choose = shadowOf(groups).getNextStartedActivity();
        assertEquals(MailContactChooseActivitySkip.class.getName(), choose.getComponent().getClassName());
        MailContactChooseActivitySkip chooser = Robolectric.buildActivity(MailContactChooseActivitySkip.class, choose).setup().get();
        // groups(BOOK) maps ids to names, so containsValue finds the new group by name.
        waitFor("the group reaches the stand-in", () -> server.contacts.groups(BOOK).containsValue("Friends"));
        // The fresh book holds no other group, so the first key is the new group's id.
        long id = server.contacts.groups(BOOK).keySet().iterator().next();

        // Members: both contacts checked in the chooser, then confirmed.
        ListView choices = (ListView) chooser.findViewById(IdRes.mail_list);
        // Bo follows Ann in the list, so a position above zero means the list has been filled.
        waitFor("the chooser lists the contacts", () -> position(choices, "Bo Chen") > 0);
        choices.performItemClick(null, position(choices, "Ann Lee"), 0);
        choices.performItemClick(null, position(choices, "Bo Chen"), 0);
        chooser.findViewById(IdRes.action_bar_button_center).performClick();
        waitFor("the members reach the stand-in", () -> server.contacts.contacts(BOOK).stream()
                .allMatch(c -> c.getAsJsonArray("linkManGroupIds").toString().equals("[" + id + "]")));
        waitFor("the chooser closes", chooser::isFinishing);

        // Rename from the group's long-press menu.
        ListView groupList = (ListView) groups.findViewById(IdRes.group_list);
        // groupPosition casts every adapter item to ContactGroup and returns -1 until the group
        // appears.
        waitFor("the group screen lists the group", () -> groupPosition(groupList, "Friends") >= 0);
        groupMenu(groupList, "Friends", 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(IdRes.inputText)).setText("Family");
        rename.findViewById(IdRes.positiveButton).performClick();
        // Looking up the same id shows that the rename changed the group in place rather than
        // creating another.
        waitFor("the new name reaches the stand-in", () -> "Family".equals(server.contacts.groups(BOOK).get(id)));

        // Delete after confirming.
        groupMenu(groupList, "Family", 1);
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        waitFor("the group is deleted on the stand-in", () -> server.contacts.groups(BOOK).isEmpty());
        waitFor("the group screen drops it", () -> groupPosition(groupList, "Family") < 0);
    }

    @Test
    public void contactsPickedFromComposeBecomeRecipients() throws Exception {
        // A plain activity launches compose, so the compose intent can be read from its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(from, account);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The To field's contact button; the first time the app explains the contacts permission.
        compose.findViewById(IdRes.compose_to_contact_button).performClick();
        // Accepts the app's explanation dialog so the chooser can be started.
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        // Idling lets the work posted after the dialog run, so the chooser intent is queued before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(MailContactChooseActivitySkip.class.getName(), pick.intent.getComponent().getClassName());
        MailContactChooseActivitySkip chooser = Robolectric.buildActivity(MailContactChooseActivitySkip.class, pick.intent).setup().get();
        ListView choices = (ListView) chooser.findViewById(IdRes.mail_list);
        waitFor("the chooser lists the contacts", () -> position(choices, "Bo Chen") > 0);
        choices.performItemClick(null, position(choices, "Ann Lee"), 0);
        choices.performItemClick(null, position(choices, "Bo Chen"), 0);
        chooser.findViewById(IdRes.action_bar_button_center).performClick();
        // Confirming finishes the chooser at once; no polling is needed here, unlike the group
        // flow.
        assertTrue(chooser.isFinishing());
        // As in the edit flow, the chooser's result is handed to compose by hand.
        shadowOf(compose).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(Arrays.asList("ann@mail.example", "bo@mail.example"), recipients(compose));
    }

    @Test
    public void deviceContactsImportedReachTheServer() throws Exception {
        // Registering under ContactsContract.AUTHORITY makes every contacts query the app makes go
        // to DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MainFunctionActivity main = openTab();
        main.findViewById(IdRes.Y6).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalContactImportActivity.class.getName(), start.getComponent().getClassName());
        LocalContactImportActivity importer = Robolectric.buildActivity(LocalContactImportActivity.class, start).setup().get();
        importer.findViewById(IdRes.import_contacts_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes.import_dialog_confirm).performClick();
        // Three entries means the seeded two plus one; the phone and mail rows become a single
        // contact.
        waitFor("the device contact reaches the stand-in", () -> server.contacts.contacts(BOOK).size() == 3);
        JsonObject imported = server.contacts.contacts(BOOK).get(2);
        assertEquals("Dai Yu", imported.get("linkManName").getAsString());
        assertEquals("dai@mail.example", imported.getAsJsonObject("mailAddresses").getAsJsonArray("mailCommon").get(0).getAsString());
    }

    /** The device's contacts provider as the importer queries it: one contact with a name, a mobile and a mail address. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // "data1" and "data2" are the generic data columns; for phone and mail rows they hold
            // the number or address and its type.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data._ID,
                    ContactsContract.Data.IS_PRIMARY, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DISPLAY_NAME, "data1", "data2"});
            // Both rows share raw contact id 7, so they describe one contact; the _ID values 1 and
            // 2 keep the rows distinct.
            c.addRow(new Object[] {7, 1, 1, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Dai Yu", "133 0000 0777",
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            c.addRow(new Object[] {7, 2, 1, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Dai Yu", "dai@mail.example",
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the main screen on the contacts tab and waits for the stand-in's contacts. */
    private MainFunctionActivity openTab() throws Exception {
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class,
                new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid())).setup().get();
        ((CN21TabBar) main.findViewById(IdRes.main_tab_bar)).selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(IdRes.g8);
        // The wait requires the exact seeded order, not just two entries.
        waitFor("the stand-in's contacts are listed", () -> names(list).equals(Arrays.asList("Ann Lee", "Bo Chen")));
        return main;
    }

    /**
     * Scans the support fragments for the contacts tab and throws AssertionError when none is
     * attached, so a missing tab fails with a clear message.
     */
    private static MailContactActivity tab(MainFunctionActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailContactActivity) {
                return (MailContactActivity) f;
            }
        }
        throw new AssertionError("no contacts tab");
    }

    /** The To field's addresses. */
    private static List<String> recipients(MessageCompose compose) {
        List<String> out = new ArrayList<>();
        // The bubbles are read in display order, so assertions compare ordered lists.
        for (Address a : ((Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc)).getAddresses()) {
            out.add(a.getAddress());
        }
        return out;
    }

    /** Long-presses a group and picks an entry of its menu (0 rename, 1 delete). */
    private static void groupMenu(ListView groups, String name, int entry) {
        int i = groupPosition(groups, name);
        // The long-click listener is called directly with a null view; the position comes from
        // groupPosition, and -1 is passed through when the name is not listed.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, i, 0);
        // The menu is the latest dialog's list, and entry is the index of the item to click in it.
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_list);
        menu.performItemClick(null, entry, 0);
    }

    /**
     * Returns the index of the first group with this name, or -1; every item is cast to
     * ContactGroup.
     */
    private static int groupPosition(ListView groups, String name) {
        ListAdapter adapter = groups.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((ContactGroup) adapter.getItem(i)).getLinkManGroupName())) {
                return i;
            }
        }
        return -1;
    }

    /** Puts a contact in the stand-in's address book, as another client of the account would. */
    private void seed(String name, String address) throws Exception {
        // The request goes straight to the contacts handler with no network round trip.
        StandInServer.Request r = new StandInServer.Request();
        r.path = "/mailApi/api/addContact.do";
        // The handler is given an AccessToken header with the value "seed".
        r.headers.put("AccessToken", "seed");
        r.params.put("accountName", BOOK);
        r.params.put("linkMan", "{\"linkManName\":\"" + name + "\",\"mailAddresses\":{\"mailCommon\":[\"" + address + "\"]}}");
        // A rejected seed fails setUp, so no test runs on a partial book.
        assertEquals(200, server.contacts.handle(r).status);
    }

    /** The contact names the list shows, in order. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter can still be null while waitFor polls, and then the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not ContactItem are skipped, so only contacts count.
            if (item instanceof AbsMailContactActivity.ContactItem) {
                names.add(((AbsMailContactActivity.ContactItem) item).getSummary().getLinkManName());
            }
        }
        return names;
    }

    /** The list position of the contact named name (-1 when not listed). */
    private static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        // The returned index is the adapter position, which can include items that are not
        // contacts, so it can be passed straight to performItemClick.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof AbsMailContactActivity.ContactItem
                    && name.equals(((AbsMailContactActivity.ContactItem) item).getSummary().getLinkManName())) {
                return i;
            }
        }
        return -1;
    }
}
