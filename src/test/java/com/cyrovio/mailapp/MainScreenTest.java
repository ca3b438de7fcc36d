package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen on an IMAP account of a GreenMail server started here: the mail tab's list
 * shows the server's inbox after its first sync, and a batch of selected mails marked read or
 * deleted from the list changes the mails on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String EMAIL = "lister@mail.example";
    private static final String PASSWORD = "secret";
    private static final String[] SUBJECTS = {"Budget draft", "Team lunch", "Server report", "Holiday plan"};

    private GreenMail greenMail;
    private int imapPort;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        imapPort = freePort();
        greenMail = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        Session session = Session.getInstance(new Properties());
        long sent = System.currentTimeMillis() - 3600 * 1000L;
        for (int i = 0; i < SUBJECTS.length; i++) {
            MimeMessage mail = new MimeMessage(session);
            mail.setFrom(new InternetAddress("friend" + i + "@mail.example", "Friend " + i));
            mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
            mail.setSubject(SUBJECTS[i]);
            mail.setText("Text of " + SUBJECTS[i], "utf-8");
            mail.setSentDate(new java.util.Date(sent + i * 60000L));
            mail.saveChanges();
            greenMail.setUser(EMAIL, EMAIL, PASSWORD).deliver(mail);
        }

        // The account as the setup screens leave it: engine preferences with the store URI.
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        account = prefs.newAccount();
        account.i(EMAIL);
        account.w("imap://PLAIN:" + Uri.encode(EMAIL) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
        account.save(prefs);
        ((Mail189App) app).setActiveAccount(account.getUuid());
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private MainFunctionActivity openMainScreen() {
        Intent intent = new Intent(app, MainFunctionActivity.class);
        intent.putExtra("account", account.getUuid());
        return Robolectric.buildActivity(MainFunctionActivity.class, intent).setup().get();
    }

    private static int rowCount(PullToRefreshListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Idles the main thread until the list holds the given number of mails (20 s at most). */
    private static void waitForRows(PullToRefreshListView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (rowCount(list) != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, rowCount(list));
    }

    /** The subject the row at the list position shows. */
    private static String subjectAt(PullToRefreshListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(IdRes.Ml)).getText().toString();
    }

    private Set<String> shownSubjects(PullToRefreshListView list) {
        Set<String> subjects = new HashSet<String>();
        int first = list.getHeaderViewsCount();
        for (int i = 0; i < rowCount(list); i++) {
            subjects.add(subjectAt(list, first + i));
        }
        return subjects;
    }

    /** Subjects of the server's inbox, with whether each is seen. */
    private java.util.Map<String, Boolean> serverInbox() throws Exception {
        Properties props = new Properties();
        Store store = Session.getInstance(props).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            java.util.Map<String, Boolean> mails = new java.util.HashMap<String, Boolean>();
            for (Message m : inbox.getMessages()) {
                if (!m.isSet(Flags.Flag.DELETED)) {
                    mails.put(m.getSubject(), m.isSet(Flags.Flag.SEEN));
                }
            }
            inbox.close(false);
            return mails;
        } finally {
            store.close();
        }
    }

    /** Idles the main thread until the server's inbox is as expected (20 s at most). */
    private void waitForServer(java.util.Map<String, Boolean> expected) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        java.util.Map<String, Boolean> actual = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                actual = serverInbox();
            } catch (javax.mail.MessagingException e) {
                // A mail the app expunges while the inbox is read; read it again.
                actual = null;
            }
            if (expected.equals(actual)) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(expected, actual);
    }

    private static void longPress(PullToRefreshListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(PullToRefreshListView list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInboxListShowsTheServersMailsAfterSync() throws Exception {
        MainFunctionActivity main = openMainScreen();
        assertFalse(main.isFinishing());
        assertEquals(0, main.getCurrentTab());

        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        assertNotNull(list);
        waitForRows(list, SUBJECTS.length);
        Set<String> expected = new HashSet<String>(java.util.Arrays.asList(SUBJECTS));
        assertEquals(expected, shownSubjects(list));
        // Newest first: the last mail sent heads the list.
        assertEquals(SUBJECTS[SUBJECTS.length - 1], subjectAt(list, list.getHeaderViewsCount()));

        // The drawer lists the account with its inbox.
        ExpandableListView drawer = (ExpandableListView) ((ViewGroup) main.findViewById(IdRes.left_drawer)).getChildAt(0);
        long end = System.currentTimeMillis() + 10000;
        while (drawer.getExpandableListAdapter().getGroupCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ExpandableListAdapter folders = drawer.getExpandableListAdapter();
        assertEquals(2, folders.getGroupCount());
        String inbox = ((MailAccount) account).getFolderDisplayName(app, account.getInboxFolderName());
        View first = folders.getChildView(1, 0, false, null, drawer);
        assertEquals(inbox, ((TextView) first).getText().toString());
    }

    @Test
    public void selectedMailsMarkedReadOrDeletedChangeTheServer() throws Exception {
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        waitForRows(list, SUBJECTS.length);
        int first = list.getHeaderViewsCount();
        String[] shown = new String[SUBJECTS.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = subjectAt(list, first + i);
        }
        java.util.Map<String, Boolean> expected = new java.util.HashMap<String, Boolean>();
        for (String subject : SUBJECTS) {
            expected.put(subject, false);
        }
        assertEquals(expected, serverInbox());

        // A long press starts the batch mode with that mail; a tap adds another; "read" marks both.
        longPress(list, first);
        tap(list, first + 1);
        View batchBar = main.findViewById(IdRes.X2);
        assertEquals(View.VISIBLE, batchBar.getVisibility());
        main.findViewById(IdRes.Zd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        expected.put(shown[0], true);
        expected.put(shown[1], true);
        waitForServer(expected);
        assertEquals(View.GONE, batchBar.getVisibility());

        // The other two are selected the same way and deleted: they leave the list and the inbox.
        longPress(list, first + 2);
        tap(list, first + 3);
        main.findViewById(IdRes.Rd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        expected.remove(shown[2]);
        expected.remove(shown[3]);
        waitForServer(expected);
        waitForRows(list, 2);
        Set<String> left = shownSubjects(list);
        assertTrue(left.contains(shown[0]) && left.contains(shown[1]));
    }
}
