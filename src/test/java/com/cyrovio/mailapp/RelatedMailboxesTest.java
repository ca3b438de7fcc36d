/*
 * Three Robolectric tests of account-related screens, each run against a new StandInServer and a
 * GreenMail server on the standard IMAP and SMTP ports. The server's telecom and mail-API parts
 * are seeded with users, related mailboxes, uploaded attachments or a business list before the app
 * starts. The tests then follow the recorded activity starts from screen to screen, building each
 * next screen from its intent. Waits poll the server's stored state or the adapters, because
 * sign-in, sync and fetches finish on other threads. Helpers build list rows straight from the
 * adapters to read what a screen shows, and one helper replays the sign-in page's script through
 * its JavaScript bridge.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static com.cyrovio.mailapp.TelecomLoginTest.call;
import static com.cyrovio.mailapp.TelecomLoginTest.webView;
import static com.cyrovio.mailapp.TelecomLoginTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.calendar.CalendarManager;

import cn.com.chinatelecom.account.lib.ui.AuthActivity;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.AbsAttachmentManagementActivity;
import com.cyrovio.mailapp.activity.CloudAttachmentManagementActivity;
import com.cyrovio.mailapp.activity.MailAccountsLoginGuideActivity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Jobs of 189 accounts against the stand-in, with GreenMail as the 189 mail server: a first
 * telecom sign-in leads to the list of the account's related mailboxes; the attachment list of a
 * 189 account lists, opens and deletes the service's attachments; a business mail's row opens the
 * sender-group view with that business's mails.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RelatedMailboxesTest {
    /**
     * Base of the sign-in service; signIn posts the login form to its api/login path.
     */
    private static final String AUTH = "https://auth.example/ctauth/";
    private StandInServer server;
    private GreenMail mail;
    private Application app;

    /**
     * Both servers are new for each test. IMAP is on port 143, which the store URI of the
     * business-mail test names.
     */
    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        mail.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Stops both servers after each test, so the next one can bind the same ports.
     */
    @After
    public void tearDown() {
        mail.stop();
        server.stop();
    }

    @Test
    public void aFirst189SignInListsTheRelatedMailboxes() throws Exception {
        String mobile = "13300002222", email = mobile + "@189.cn";
        server.telecom.addUser(email, mobile, "pw2");
        server.mailApi.put(email, "related", new JsonParser().parse("['lin.mei@mail.example', 'wang@work.example']"));
        // The setup screen, built with mailbox_id 0, is expected to start the telecom sign-in
        // screen as its first recorded activity.
        MailSetCustomActivity setup = Robolectric.buildActivity(MailSetCustomActivity.class,
                new Intent(app, MailSetCustomActivity.class).putExtra("mailbox_id", 0)).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        signIn(Robolectric.buildActivity(AuthActivity.class, next).setup().get(), mobile, "pw2");
        // The mailbox password is set only after signIn, because it is the fixed prefix plus the
        // newest login token issued for the address, and that token exists only once the sign-in
        // has run.
        mail.setUser(email, email, "$WGTK$" + latestToken(email));
        waitFor("the setup ends", setup::isFinishing);

        // Skips the other recorded starts up to the guide screen.
        Intent guide = started(MailAccountsLoginGuideActivity.class);
        MailAccountsLoginGuideActivity screen = Robolectric.buildActivity(MailAccountsLoginGuideActivity.class, guide).setup().get();
        assertFalse(screen.isFinishing());
        RecyclerView list = (RecyclerView) screen.findViewById(IdRes.account_recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            shown.add(((TextView) row.itemView.findViewById(IdRes.login_guide_email)).getText().toString());
        }
        // The related mailboxes follow the signed-in one; the last entry adds another account.
        assertEquals(Arrays.asList(email, "lin.mei@mail.example", "wang@work.example",
                app.getString(StringRes.login_guide_add_account)), shown);
    }

    @Test
    public void theAttachmentListOf189AccountListsOpensAndDeletesTheServicesFiles() throws Exception {
        String email = "13300003333@189.cn";
        Account account = account(email, "imap+ssl+://PLAIN:" + Uri.encode(email) + ":secret@imap.189.cn:993");
        // Uploads two small text files for the address through the mail API, so the attachment
        // screen has exactly two files to list.
        MailApiClient uploader = MailApiClient.forAccount(email, "secret");
        for (String name : new String[] {"figures.txt", "minutes.txt"}) {
            byte[] data = ("text of " + name).getBytes(StandardCharsets.UTF_8);
            uploader.uploadAttachment(new ByteArrayInputStream(data), data.length, name, "text/plain", null);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Reports an active, connected Wi-Fi network to the app before the attachment screen is
        // built.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // A plain activity serves as the caller, so its shadow records the screen that launch
        // starts for this account.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AbsAttachmentManagementActivity.launch(caller, account, account.getInboxFolderName());
        Intent open = shadowOf(caller).getNextStartedActivity();
        assertEquals(CloudAttachmentManagementActivity.class.getName(), open.getComponent().getClassName());
        CloudAttachmentManagementActivity screen = Robolectric.buildActivity(CloudAttachmentManagementActivity.class, open).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(IdRes.attachment_list);
        // Compared as sets, since the order the service returns the files in is not fixed.
        waitFor("the service's files are listed", () -> attachments(list).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("figures.txt", "minutes.txt")), new HashSet<>(attachments(list)));

        // A tap fetches the file from the service and hands it to a viewer.
        row(list, "figures.txt").findViewById(IdRes.item_row).performClick();
        // Uses peek, so that the polling does not consume the viewer intent read just after.
        waitFor("a viewer is started", () -> {
            Intent viewer = shadowOf(screen).peekNextStartedActivity();
            return viewer != null && Intent.ACTION_VIEW.equals(viewer.getAction());
        });
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        // Reads the fetched file through the content resolver from the viewer's data URI; its text
        // must equal what was uploaded for that name.
        try (InputStream in = app.getContentResolver().openInputStream(viewer.getData())) {
            assertEquals("text of figures.txt", new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8));
        }

        // The row's delete removes it from the service and from the list.
        row(list, "minutes.txt").findViewById(IdRes.item_delete).performClick();
        // The delete counts only once the service's attachment record holds one entry, and the
        // list must then show figures.txt alone.
        waitFor("the file leaves the service", () -> server.mailApi.get(email, "attachments").getAsJsonObject().size() == 1);
        waitFor("the row leaves the list", () -> attachments(list).equals(Arrays.asList("figures.txt")));
    }

    @Test
    public void aBusinessMailsRowOpensTheSenderGroupWithItsMails() throws Exception {
        String email = "13300004444@189.cn";
        // One business with id s7 and the sender address of its bills, plus the enterprise switch.
        // The two bill mails carry the business's label id in X-Label-List, one of them behind
        // another label, and the lunch mail has no label.
        server.mailApi.put(null, "services", new JsonParser().parse("[{id:'s7', text:'City Water', order:1, busLabelId:1090000007,"
                + " businessEmailTableList:[{businessid:'s7', email:'bills@water.example'}]}]"));
        server.mailApi.put(null, "switches", new JsonParser().parse("{enterpriseSwitch:'1'}"));
        // Sent times are one hour ago and one and two minutes after that, so the three mails have
        // a fixed order.
        long sent = System.currentTimeMillis() - 3600 * 1000L;
        deliver(email, "bills@water.example", "Water bill May", "5&1090000007", sent);
        deliver(email, "friend@mail.example", "Lunch", null, sent + 60000);
        deliver(email, "bills@water.example", "Water bill June", "1090000007", sent + 120000);
        Account account = account(email, "imap://PLAIN:" + Uri.encode(email) + ":secret@127.0.0.1:143");

        // The app's start fetches the business list of each 189 account.
        CommonUtils.markPrefFlag(app, "agreement_tips_dialog");
        // Marks the agreement-tips flag both under its plain name and with the app's version name
        // appended, before the start screen is built.
        CommonUtils.markPrefFlag(app, "agreement_tips_dialog_" + CommonUtils.getVersionName(app));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the business list is fetched", () -> BusinessVoCenter.getInstance().getBusinessVoList(email) != null);

        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class,
                new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid())).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        // The sync stores the mails one at a time: wait until the business row counts both of its mails.
        int[] business = {-1};
        // Holding the result in a one-element array lets the lambda write it, and it is reset on
        // each poll. Each mail row is built through the adapter: with one header and two rows, p
        // runs over 1 and 2. The wait ends only when there are exactly two rows, one of them
        // showing "City Water" with a visible count of 2.
        waitFor("the business mails share one row", () -> {
            business[0] = -1;
            for (int p = list.getHeaderViewsCount(); p < list.getHeaderViewsCount() + rows(list); p++) {
                View row = list.getAdapter().getView(p, null, list);
                boolean both = row.findViewById(IdRes.Rf).getVisibility() == View.VISIBLE
                        && "2".equals(((TextView) row.findViewById(IdRes.Rf)).getText().toString());
                business[0] = both && "City Water".equals(((TextView) row.findViewById(IdRes.ca)).getText().toString()) ? p : business[0];
            }
            return rows(list) == 2 && business[0] >= 0;
        });
        // Clicks the found row by its adapter position and id, then idles the main looper so the
        // resulting start gets recorded.
        list.performItemClick(null, business[0], list.getAdapter().getItemId(business[0]));
        shadowOf(Looper.getMainLooper()).idle();

        Intent group = started(MessagePolymerizationActivity.class);
        // The group screen is opened for the business id that the seeded service list gave, s7.
        assertEquals("s7", group.getStringExtra("business_id"));
        MessagePolymerizationActivity view = Robolectric.buildActivity(MessagePolymerizationActivity.class, group).setup().get();
        ExpandableListView mails = (ExpandableListView) view.findViewById(IdRes.message_list);
        // Each group of the expandable list is one mail, and the set of their subjects must be
        // exactly the two bills.
        waitFor("the group's mails are listed", () -> mails.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter groups = mails.getExpandableListAdapter();
        HashSet<String> subjects = new HashSet<>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            subjects.add(((com.fsck.k9.mail.Message) groups.getGroup(g)).getSubject());
        }
        assertEquals(new HashSet<>(Arrays.asList("Water bill May", "Water bill June")), subjects);
    }

    /**
     * Adds the account with the given store URI, makes it the default, and passes it to
     * CalendarManager.ensureAccount.
     */
    private Account account(String email, String storeUri) {
        Preferences prefs = Preferences.getPreferences(app);
        Account account = addAccount(app, email, storeUri);
        prefs.setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
        return account;
    }

    /**
     * Builds a one-part text mail with the given sent date; the X-Label-List header is set only
     * when labels is not null. The recipient is given as user with password "secret" before
     * delivery.
     */
    private void deliver(String to, String from, String subject, String labels, long sent) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        m.setSubject(subject);
        m.setText("Text of " + subject, "utf-8");
        m.setSentDate(new java.util.Date(sent));
        if (labels != null) {
            m.setHeader("X-Label-List", labels);
        }
        m.saveChanges();
        mail.setUser(to, to, "secret").deliver(m);
    }

    /** The next started activity of the class, skipping others started before it. */
    private Intent started(Class<?> type) {
        // Discards recorded starts of other classes. Running out of starts leaves next null, which
        // fails the assertion rather than returning null.
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && !type.getName().equals(next.getComponent().getClassName())) {
        }
        assertNotNull(type.getSimpleName() + " is started", next);
        return next;
    }

    /**
     * Mail rows only: adapter count minus header and footer views, and 0 while the list has no
     * adapter yet.
     */
    private static int rows(PullToRefreshListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Reads only the children of group 0 and keeps names whose item_row view is visible. It
     * returns an empty list while there is no adapter or no group, so waits can poll it early.
     */
    private static List<String> attachments(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; adapter != null && adapter.getGroupCount() > 0 && i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (row.findViewById(IdRes.item_row).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(IdRes.item_name)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Searches the children of group 0 by the shown name and throws an AssertionError when none
     * matches.
     */
    private static View row(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (name.equals(((TextView) row.findViewById(IdRes.item_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** What the sign-in page's script does on submit: post the login, then hand the answer to the SDK. */
    private static void signIn(AuthActivity auth, String user, String password) throws Exception {
        // Takes the app key from the bridge's client init data and posts the form-encoded login,
        // expecting result 0. It then passes the whole answer back through the bridge's
        // loginSuccess.
        Object bridge = shadowOf(webView(auth.getWindow().getDecorView())).getJavascriptInterface("");
        JSONObject init = new JSONObject((String) call(bridge, "getClientInitData"));
        String answer = post(AUTH + "api/login", "appId=" + URLEncoder.encode(init.getString("appkey"), "UTF-8")
                + "&userName=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        assertEquals(0, new JSONObject(answer).getInt("result"));
        call(bridge, "loginSuccess", answer);
    }

    /**
     * Scans the server's token-to-address map and keeps the last key whose value is the address,
     * in the JsonObject's insertion order. The result is null when no token names the address.
     */
    private String latestToken(String email) {
        String token = null;
        for (Map.Entry<String, JsonElement> e : server.mailApi.get(null, "loginTokens").getAsJsonObject().entrySet()) {
            token = email.equals(e.getValue().getAsString()) ? e.getKey() : token;
        }
        return token;
    }
}
