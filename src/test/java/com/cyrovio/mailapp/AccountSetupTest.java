package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.enterServers;
import static com.cyrovio.mailapp.TestSupport.startedMainScreen;
import static com.cyrovio.mailapp.TestSupport.text;
import static com.cyrovio.mailapp.TestSupport.type;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.MailAccountGuideActivity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MailSetSelectActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MenuMoreActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.activity.setup.MailCheckAndFetchSetting;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.store.LocalStore;
import com.cyrovio.mail189.activity.setup.CampusCustomizationService;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Manual account setup through the setup screen ("other" mailbox, servers typed by hand) against
 * a GreenMail server started here on 127.0.0.1: IMAP and POP3 accounts are created with their
 * local folders and the main screen opens, and the new IMAP account's settings (with the check
 * interval that the setup stored) open from the personal tab; a wrong password gives the app's
 * error dialog and leaves no account behind. From the account guide's provider list, each provider
 * shows its icon and QQ's row adds a QQ account (GreenMail serving QQ's hosts, IMAPS and SMTPS)
 * once a wrong password was refused; 163's row refuses one with NetEase's dialog and its help page,
 * then adds the account on 163's hosts. An account that another app asks for by extras (GreenMail as the 189
 * mail server, IMAPS and SMTPS) is stored, syncs, and is updated with a new password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
    private static final String EMAIL = "setup.user@greenmail.test";
    private static final String PASSWORD = "secret";
    private static final String HOST = "127.0.0.1";
    private static final int SMTP = 3025, POP3 = 3110, IMAP = 3143;

    private GreenMail greenMail;
    private Application app;

    @Before
    public void startMailServer() {
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(SMTP, HOST, ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(POP3, HOST, ServerSetup.PROTOCOL_POP3),
                new ServerSetup(IMAP, HOST, ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopMailServer() {
        greenMail.stop();
    }

    @Test
    public void imapAccountIsCreatedWithItsFolders() throws Exception {
        MailSetCustomActivity activity = enterServers(app, EMAIL, PASSWORD, false, IMAP, SMTP);
        waitFor("the server check passes", activity::isFinishing);

        Account account = findAccount();
        assertNotNull(account);
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("imap://"));
        assertTrue(account.getStoreUri(), account.getStoreUri().contains("@" + HOST + ":" + IMAP));
        assertTrue(account.getTransportUri(), account.getTransportUri().contains("@" + HOST + ":" + SMTP));
        LocalStore store = account.getLocalStore();
        assertTrue(store.getFolder(account.getSentFolderName()).exists());
        assertTrue(store.getFolder(account.getDraftsFolderName()).exists());
        assertTrue(store.getFolder(account.getSpamFolderName()).exists());
        waitFor("the inbox is listed", () -> exists(store, account.getInboxFolderName()));
        assertMainScreenOpened(account);
    }

    @Test
    public void pop3AccountIsCreated() throws Exception {
        MailSetCustomActivity activity = enterServers(app, EMAIL, PASSWORD, true, POP3, SMTP);
        waitFor("the server check passes", activity::isFinishing);

        Account account = findAccount();
        assertNotNull(account);
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("pop3://"));
        assertTrue(account.getStoreUri(), account.getStoreUri().contains("@" + HOST + ":" + POP3));
        LocalStore store = account.getLocalStore();
        waitFor("the inbox is listed", () -> exists(store, account.getInboxFolderName()));
        assertMainScreenOpened(account);
    }

    @Test
    public void imapAccountsSettingsOpenFromThePersonalTab() throws Exception {
        MailSetCustomActivity activity = enterServers(app, EMAIL, PASSWORD, false, IMAP, SMTP);
        waitFor("the server check passes", activity::isFinishing);
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, startedMainScreen(app)).setup().get();
        ((CN21TabBar) main.findViewById(IdRes.main_tab_bar)).selectTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(IdRes.setting_header_layout).performClick();
        MenuMoreActivity menu = Robolectric.buildActivity(MenuMoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(menu.isFinishing());
        // Its check-and-fetch settings open too and show the account's sync range.
        menu.findViewById(IdRes.check_fetch_row).performClick();
        MailCheckAndFetchSetting fetch = Robolectric.buildActivity(MailCheckAndFetchSetting.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertFalse(((TextView) fetch.findViewById(IdRes.syncTimeText)).getText().toString().isEmpty());
    }

    @Test
    public void wrongPasswordGivesTheAppsError() throws Exception {
        MailSetCustomActivity activity = enterServers(app, EMAIL, "wrong-" + PASSWORD, false, IMAP, SMTP);
        String message = activity.getString(StringRes.authFailed);
        waitFor("the login error is shown", () -> dialogWith(message) != null);

        assertNull(findAccount());
        assertFalse(activity.isFinishing());
        // Its button closes the dialog and the setup screen stays for another try.
        TextView ok = findText(dialogWith(message).getWindow().getDecorView(), activity.getString(StringRes.okButton));
        assertNotNull(ok);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(findAccount());
        assertNull(startedMainScreen(app));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void accountMadeForAnotherAppIsKeptAndUpdated() throws Exception {
        String email = "13300000077@189.cn";
        GreenMail mail189 = sslMailServer();
        GreenMailUser user = mail189.setUser(email, email, "campus-1");
        MailFolder sent = mail189.getManagers().getImapHostManager().createMailbox(user, "Sent");
        sent.store(GreenMailUtil.createTextEmail("a@example.test", email, "Timetable", "week 1", mail189.getImaps().getServerSetup()));

        // Another app asks for the account: it is stored, as the next start reads it, and syncs.
        Preferences prefs = Preferences.getPreferences(app);
        campus(email, "campus-1");
        String uuid = prefs.getSharedPrefs().getString("accountUuids", "");
        Account stored = new MailAccount(prefs, uuid);
        assertEquals(email, stored.getEmail());
        assertTrue(stored.getStoreUri(), stored.getStoreUri().startsWith("imap+ssl://") && stored.getStoreUri().contains("@imap-app.189.cn:993"));
        assertTrue(stored.getTransportUri(), stored.getTransportUri().startsWith("smtp+ssl://") && stored.getTransportUri().contains("campus-1"));
        LocalStore store = prefs.getAccount(uuid).getLocalStore();
        waitFor("the sent folder syncs", () -> count(store, "Sent") == 1);

        // Asked again with a new password: stored, sending still through SMTP, and syncs with it.
        user.setPassword("campus-2");
        sent.store(GreenMailUtil.createTextEmail("a@example.test", email, "Exams", "week 9", mail189.getImaps().getServerSetup()));
        campus(email, "campus-2");
        stored = new MailAccount(prefs, uuid);
        assertTrue(stored.getStoreUri(), stored.getStoreUri().contains("campus-2@imap-app.189.cn:993"));
        assertTrue(stored.getTransportUri(), stored.getTransportUri().startsWith("smtp+ssl://") && stored.getTransportUri().contains("campus-2"));
        waitFor("the sent folder syncs again", () -> count(store, "Sent") == 2);
        assertEquals(uuid, prefs.getSharedPrefs().getString("accountUuids", ""));
        mail189.stop();
    }

    @Test
    public void accountAddedInTheAppIsUpdatedForAnotherApp() throws Exception {
        // The user's own 189 account, set up in the app: no main account was saved for it.
        String email = "13300000078@189.cn";
        Preferences prefs = Preferences.getPreferences(app);
        Account own = TestSupport.addAccount(app, email, "imap+ssl://PLAIN:13300000078%40189.cn:old-1@imap-app.189.cn:993/");

        campus(email, "campus-3");
        waitFor("the account takes the new password", () -> new MailAccount(prefs, own.getUuid()).getStoreUri().contains("campus-3@imap-app.189.cn:993"));
        assertEquals(own.getUuid(), prefs.getSharedPrefs().getString("accountUuids", ""));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void providerFromTheListAddsAnAccountAfterAWrongPassword() throws Exception {
        String email = "provider.user@qq.com";
        GreenMail qq = sslMailServer();
        qq.setUser(email, email, PASSWORD);
        try {
            // QQ's row opens the setup for a QQ address.
            MailSetCustomActivity setup = wrongPasswordOnProviderRow(1, "qq.com");
            // QQ's refusal gets its help dialog ("login failed", how to get QQ's app password, "got it").
            waitFor("the login error is shown", () -> dialogWith("登录失败") != null);
            assertNull(findAccount(email));
            findText(dialogWith("登录失败").getWindow().getDecorView(), "我知道了").performClick();

            addedWithTheRightPassword(setup, email, "qq.com");
        } finally {
            qq.stop();
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void netEaseRowGivesItsAuthCodeHelpAndAddsTheAccount() throws Exception {
        String email = "provider.user@163.com";
        GreenMail netEase = sslMailServer();
        netEase.setUser(email, email, PASSWORD);
        try {
            MailSetCustomActivity setup = wrongPasswordOnProviderRow(2, "163.com");
            // NetEase's refusal gets its own dialog, whose button opens the help page on authorization codes.
            String title = app.getString(StringRes.netEaseLoginFailedTitle);
            waitFor("the login error is shown", () -> dialogWith(title) != null);
            findText(dialogWith(title).getWindow().getDecorView(), app.getString(StringRes.authCodeButton)).performClick();
            assertEquals(app.getString(StringRes.authCodeUrl, "163.com"), shadowOf(setup).getNextStartedActivity().getStringExtra(WebPageActivity.EXTRA_URL));

            addedWithTheRightPassword(setup, email, "163.com");
        } finally {
            netEase.stop();
        }
    }

    @Test
    public void aSecondWarningStaysItsThreeSeconds() throws Exception {
        MailSetCustomActivity setup = providerSetup(1);
        View toast = setup.findViewById(IdRes.toast_view);
        setup.findViewById(IdRes.next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds into the empty address's warning, the empty password's warning follows.
        type(setup, IdRes.mailset_input_email_account, "provider.user");
        setup.findViewById(IdRes.next).performClick();
        assertEquals(app.getString(StringRes.mailset_input_password_empty), ((TextView) toast.findViewById(IdRes.toastText)).getText().toString());
        long shown = SystemClock.uptimeMillis();
        while (toast.getVisibility() == View.VISIBLE) {
            assertTrue("the warning hides", SystemClock.uptimeMillis() - shown < 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("hidden after " + (SystemClock.uptimeMillis() - shown) + " ms", SystemClock.uptimeMillis() - shown >= 3000);
    }

    /** The right password passes the server check: the account is added on the provider's SSL hosts and the main screen opens. */
    private void addedWithTheRightPassword(MailSetCustomActivity setup, String email, String domain) throws Exception {
        type(setup, IdRes.mailset_input_email_password, PASSWORD);
        setup.findViewById(IdRes.next).performClick();
        waitFor("the server check passes", setup::isFinishing);
        Account account = findAccount(email);
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("imap+ssl://") && account.getStoreUri().contains("@imap." + domain + ":993"));
        assertTrue(account.getTransportUri(), account.getTransportUri().startsWith("smtp+ssl://") && account.getTransportUri().contains("@smtp." + domain + ":465"));
        assertMainScreenOpened(account);
    }

    /** The provider row's setup, for the domain's address, is sent a wrong password for provider.user. */
    private static MailSetCustomActivity wrongPasswordOnProviderRow(int row, String domain) {
        MailSetCustomActivity setup = providerSetup(row);
        assertEquals("@" + domain, text(setup, IdRes.account_label));
        type(setup, IdRes.mailset_input_email_account, "provider.user");
        type(setup, IdRes.mailset_input_email_password, "wrong-" + PASSWORD);
        setup.findViewById(IdRes.next).performClick();
        return setup;
    }

    /** The account guide's "other mailbox" opens the provider list (each provider's row shows its icon); the row's tap opens its setup. */
    private static MailSetCustomActivity providerSetup(int row) {
        MailAccountGuideActivity guide = Robolectric.buildActivity(MailAccountGuideActivity.class).setup().get();
        guide.findViewById(IdRes.skip_account).performClick();
        MailSetSelectActivity select = Robolectric.buildActivity(MailSetSelectActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        ListView list = select.findViewById(IdRes.mail_provider_list);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertNotNull(((ImageView) list.getAdapter().getView(i, null, list).findViewById(IdRes.mail_provider_icon)).getDrawable());
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Robolectric.buildActivity(MailSetCustomActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
    }

    /** A started GreenMail serving IMAPS on 993 and SMTPS on 465, the SSL ports of the mailboxes' config. */
    private static GreenMail sslMailServer() {
        GreenMail server = new GreenMail(new ServerSetup[] {new ServerSetup(993, HOST, ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(465, HOST, ServerSetup.PROTOCOL_SMTPS)});
        server.start();
        return server;
    }

    /** Starts the account service as another app does, with the account's extras. */
    private void campus(String email, String password) {
        Intent intent = new Intent(app, CampusCustomizationService.class)
                .putExtra("mail189.intent.extra.ACCOUNT", email)
                .putExtra("mail189.intent.extra.MAJOR_ACCOUNT", email.substring(0, email.indexOf('@')))
                .putExtra("mail189.intent.extra.PASSWORD", password);
        Robolectric.buildService(CampusCustomizationService.class, intent).create().startCommand(0, 1);
    }

    private static int count(LocalStore store, String folder) {
        try {
            return store.getFolder(folder).getMessageCount();
        } catch (Exception e) {
            return -1;
        }
    }

    private void assertMainScreenOpened(Account account) {
        Intent main = startedMainScreen(app);
        assertNotNull(main);
        assertEquals(account.getUuid(), main.getStringExtra("account"));
    }

    private Account findAccount() {
        return findAccount(EMAIL);
    }

    private Account findAccount(String email) {
        for (Account a : Preferences.getPreferences(app).getAccounts()) {
            if (email.equalsIgnoreCase(a.getEmail())) {
                return a;
            }
        }
        return null;
    }

    private static boolean exists(LocalStore store, String folder) {
        try {
            return store.getFolder(folder).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** A showing dialog that displays the text, or null. */
    private static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
