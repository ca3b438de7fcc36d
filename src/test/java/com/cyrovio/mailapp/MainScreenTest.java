/*
 * Drives the app's main screens under Robolectric against a local IMAP server started afresh for
 * each test, and checks both what the screens show and what the server then holds. setUp starts
 * the server on a free port, delivers four mails a minute apart and registers an IMAP account
 * pointing at it. Each test then opens a screen and idles the main looper until the engine's sync
 * fills the list. It acts through taps, long presses, touch events or activity results, then polls
 * the server through a separate JavaMail store until a folder matches an expected map of subject
 * to flag. tearDown stops the server after every test.
 */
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
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.ChooseFolderActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageListActivitySkip;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.view.MessageHeader;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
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
 * shows the server's inbox after its first sync and a pull brings new mail; mails selected in
 * the list and marked read, deleted, starred or moved change the server's mails; the tab bar opens
 * each tab; the drawer switches account and folder; a conversation row and the reader's next
 * arrow show the right mails.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The one server user that setUp delivers to; its login name is the address itself, as deliver
     * registers it.
     */
    private static final String EMAIL = "lister@mail.example";
    private static final String PASSWORD = "secret";
    /**
     * Delivered in this order a minute apart, so the last entry is the newest and heads a
     * newest-first list; the subjects are distinct, which the subject-keyed maps below rely on.
     */
    private static final String[] SUBJECTS = {"Budget draft", "Team lunch", "Server report", "Holiday plan"};

    private GreenMail greenMail;
    /**
     * Chosen by freePort before the server starts; the account's store URI and every direct
     * JavaMail connection use it.
     */
    private int imapPort;
    private Application app;
    /**
     * Created anew in each setUp for EMAIL; tests that need a second account add it through
     * addAccount.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        imapPort = freePort();
        // The server serves only IMAP on the loopback address, so mails reach it through deliver
        // or appendMessages.
        greenMail = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        Session session = Session.getInstance(new Properties());
        // Send dates start an hour back and step by a minute: Budget draft is 60 minutes old and
        // Holiday plan 57, so Holiday plan is the newest.
        long sent = System.currentTimeMillis() - 3600 * 1000L;
        for (int i = 0; i < SUBJECTS.length; i++) {
            deliver(EMAIL, SUBJECTS[i], i, sent + i * 60000L);
        }

        // The account as the setup screens leave it: engine preferences with the store URI.
        app = RuntimeEnvironment.getApplication();
        account = addAccount(EMAIL);
    }

    private void deliver(String to, String subject, int friend, long sent) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("friend" + friend + "@mail.example", "Friend " + friend));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        mail.setSubject(subject);
        mail.setText("Text of " + subject, "utf-8");
        mail.setSentDate(new java.util.Date(sent));
        // saveChanges fills the headers derived from the content before the mail is handed over.
        mail.saveChanges();
        greenMail.setUser(to, to, PASSWORD).deliver(mail);
    }

    private Account addAccount(String email) {
        return TestSupport.addAccount(app, email, "imap://PLAIN:" + Uri.encode(email) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
    }

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so no server outlives its test.
        greenMail.stop();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; the socket is closed before returning so the
        // server can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private MainFunctionActivity openMainScreen() {
        Intent intent = new Intent(app, MainFunctionActivity.class);
        // The extra carries the UUID by which the screen finds the account made in setUp.
        intent.putExtra("account", account.getUuid());
        // setup() takes the activity through create, start, resume and becoming visible before the
        // test reads its views.
        return Robolectric.buildActivity(MainFunctionActivity.class, intent).setup().get();
    }

    private static int rowCount(PullToRefreshListView list) {
        ListAdapter adapter = list.getAdapter();
        // Counts only mail rows: an adapter of 6 items with one header and one footer gives 4. A
        // list with no adapter yet counts as empty, so the wait loops can poll before the screen
        // has bound its data.
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Idles the main thread until the list holds the given number of mails (40 s at most, as TestSupport.waitFor: a command of the previous test can hold the engine's queue until its 30 s socket timeout). */
    private static void waitForRows(PullToRefreshListView list, int rows) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        // Idles the looper between sleeps so results posted to the main thread reach the adapter;
        // the loop stops early once the count matches.
        while (rowCount(list) != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle settles pending posts before the count is asserted, so a timeout fails here
        // showing the actual count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, rowCount(list));
    }

    /** The subject the row at the list position shows. */
    private static String subjectAt(PullToRefreshListView list, int position) {
        // Positions are adapter positions, headers included, so callers add getHeaderViewsCount; a
        // null convert view makes the adapter bind a fresh row on each call.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(IdRes.Ml)).getText().toString();
    }

    private Set<String> shownSubjects(PullToRefreshListView list) {
        // A set, so order is ignored and two rows with the same subject count once.
        Set<String> subjects = new HashSet<String>();
        // Mail rows begin after the header views, so with one header they sit at positions 1 to
        // rowCount.
        int first = list.getHeaderViewsCount();
        for (int i = 0; i < rowCount(list); i++) {
            subjects.add(subjectAt(list, first + i));
        }
        return subjects;
    }

    /** Subjects of the server's inbox, with whether each is seen. */
    private java.util.Map<String, Boolean> serverInbox() throws Exception {
        return serverFolder("INBOX", Flags.Flag.SEEN);
    }

    /** Subjects of a server folder, with whether each has the flag. */
    private java.util.Map<String, Boolean> serverFolder(String name, Flags.Flag flag) throws Exception {
        Properties props = new Properties();
        // A connection of its own, apart from the app's, so the check reads the server's state
        // rather than the app's local copy.
        Store store = Session.getInstance(props).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        try {
            Folder inbox = store.getFolder(name);
            // Opened read-only and closed without expunge, so reading it changes nothing on the
            // server.
            inbox.open(Folder.READ_ONLY);
            java.util.Map<String, Boolean> mails = new java.util.HashMap<String, Boolean>();
            for (Message m : inbox.getMessages()) {
                // Mails marked deleted but not yet expunged are left out, so a delete counts once
                // its flag is set; two mails with one subject keep only the later one's flag.
                if (!m.isSet(Flags.Flag.DELETED)) {
                    mails.put(m.getSubject(), m.isSet(flag));
                }
            }
            inbox.close(false);
            return mails;
        } finally {
            // Closed in finally, so a failing read leaves no open connection behind.
            store.close();
        }
    }

    /** Idles the main thread until the server's inbox is as expected (40 s at most). */
    private void waitForServer(java.util.Map<String, Boolean> expected) throws Exception {
        waitForServer("INBOX", Flags.Flag.SEEN, expected);
    }

    private void waitForServer(String folder, Flags.Flag flag, java.util.Map<String, Boolean> expected) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        java.util.Map<String, Boolean> actual = null;
        // Each pass idles the main looper, then reads the folder afresh; passes are about 100 ms
        // apart within the same 40 s limit as waitForRows.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                actual = serverFolder(folder, flag);
            } catch (javax.mail.MessagingException e) {
                // A mail the app expunges while the inbox is read; read it again.
                actual = null;
            }
            if (expected.equals(actual)) {
                break;
            }
            Thread.sleep(100);
        }
        // If the last read failed, actual is null and the assertion fails showing null rather than
        // an older map.
        assertEquals(expected, actual);
    }

    private static void longPress(PullToRefreshListView list, int position) {
        // Calls the list's long-click listener directly with no row view; the position counts
        // headers, as in subjectAt.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(PullToRefreshListView list, int position) {
        // Goes through the list's item click listener with no row view, then idles so whatever
        // that handler posts has run before the caller checks.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theInboxListShowsTheServersMailsAfterSync() throws Exception {
        MainFunctionActivity main = openMainScreen();
        assertFalse(main.isFinishing());
        // The screen must open on tab 0.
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
        // The drawer fills apart from the mail list, so it gets its own 10 s wait until a second
        // group appears.
        long end = System.currentTimeMillis() + 10000;
        while (drawer.getExpandableListAdapter().getGroupCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ExpandableListAdapter folders = drawer.getExpandableListAdapter();
        assertEquals(2, folders.getGroupCount());
        // The label compared is the display name the account gives its inbox folder, not the
        // folder's raw name.
        String inbox = ((MailAccount) account).getFolderDisplayName(app, account.getInboxFolderName());
        // Group 1 must be the account and its first child the inbox; group 0 is not inspected.
        View first = folders.getChildView(1, 0, false, null, drawer);
        assertEquals(inbox, ((TextView) first).getText().toString());
    }

    @Test
    public void selectedMailsMarkedReadOrDeletedChangeTheServer() throws Exception {
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        waitForRows(list, SUBJECTS.length);
        int first = list.getHeaderViewsCount();
        // Subjects are captured in list order before any change, since deletes shift later
        // positions and the maps below are filled from these names.
        String[] shown = new String[SUBJECTS.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = subjectAt(list, first + i);
        }
        // Expected server state keyed by subject: all four start unseen.
        java.util.Map<String, Boolean> expected = new java.util.HashMap<String, Boolean>();
        for (String subject : SUBJECTS) {
            expected.put(subject, false);
        }
        // The starting state is checked directly, so a later match can only come from the actions
        // below.
        assertEquals(expected, serverInbox());

        // A long press starts the batch mode with that mail; a tap adds another; "read" marks both.
        longPress(list, first);
        // The first two rows are now selected; the view with id IdRes.X2 must be visible at this
        // point and gone once the action has completed.
        tap(list, first + 1);
        View batchBar = main.findViewById(IdRes.X2);
        assertEquals(View.VISIBLE, batchBar.getVisibility());
        // After this click the first two captured subjects must become seen on the server, with
        // the other two unchanged.
        main.findViewById(IdRes.Zd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        expected.put(shown[0], true);
        expected.put(shown[1], true);
        waitForServer(expected);
        // Checked only once the server matches, when the action has run.
        assertEquals(View.GONE, batchBar.getVisibility());

        // The other two are selected the same way and deleted: they leave the list and the inbox.
        longPress(list, first + 2);
        tap(list, first + 3);
        // After this click the last two captured subjects must leave the server's inbox and the
        // list, while the two seen ones stay.
        main.findViewById(IdRes.Rd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        expected.remove(shown[2]);
        expected.remove(shown[3]);
        waitForServer(expected);
        waitForRows(list, 2);
        Set<String> left = shownSubjects(list);
        assertTrue(left.contains(shown[0]) && left.contains(shown[1]));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PullToRefreshListView mailList(android.app.Activity main) {
        return (PullToRefreshListView) main.findViewById(IdRes.mail_list);
    }

    /** A finger's tap on a tab of the tab bar. */
    private static void tapTab(CN21TabBar bar, int index) {
        // Touch events go to the tab's own child view rather than through a click call, so the
        // bar's touch handling decides the switch.
        View item = bar.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        // Down and up at (5, 5) in the child's coordinates, 80 ms apart.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(PullToRefreshListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Thirty moves of 40 px each take the finger from y = 10 down to y = 1210 over 1.2 s,
        // before the release at 1300 ms.
        for (int y = 40; y <= 1200; y += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1210, 0));
        idle();
    }

    /** Taps the drawer's entry of the account's folder. */
    private void tapFolder(MainFunctionActivity main, Account acc, String folder) throws InterruptedException {
        // The drawer is the first child of the left_drawer container, as in the first test.
        ExpandableListView drawer = (ExpandableListView) ((ViewGroup) main.findViewById(IdRes.left_drawer)).getChildAt(0);
        // Entries match the folder's display name by prefix, so further text after the name in the
        // same view still matches.
        String label = ((MailAccount) acc).getFolderDisplayName(app, folder);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            ExpandableListAdapter folders = drawer.getExpandableListAdapter();
            // Group 0 is skipped; an account's group is found by text equal to its email.
            for (int g = 1; g < folders.getGroupCount(); g++) {
                TextView group = (TextView) folders.getGroupView(g, true, null, drawer);
                if (!acc.getEmail().equals(group.getText().toString())) {
                    continue;
                }
                for (int c = 0; c < folders.getChildrenCount(g); c++) {
                    TextView child = (TextView) folders.getChildView(g, c, false, null, drawer);
                    if (child.getText().toString().startsWith(label)) {
                        // performItemClick on an ExpandableListView takes the flat position, which
                        // counts the group and child rows above, so the packed child position is
                        // converted first.
                        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        drawer.performItemClick(child, flat, c);
                        idle();
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        // Reached only when no matching entry shows within 10 s.
        throw new AssertionError("no drawer entry " + label + " of " + acc.getEmail());
    }

    @Test
    public void eachTabOpensFromTheTabBar() throws Exception {
        MainFunctionActivity main = openMainScreen();
        waitForRows(mailList(main), SUBJECTS.length);
        CN21TabBar bar = (CN21TabBar) main.findViewById(IdRes.main_tab_bar);
        // Four tabs; tab index i is checked against fragment tag tab_(i+1).
        assertEquals(4, bar.getChildCount());
        String[] tags = {"tab_1", "tab_2", "tab_3", "tab_4"};
        // Tabs 1, 2 and 3 are visited, then 0 again, so the last pass returns to the starting tab
        // and the closing wait checks its list still holds four rows.
        for (int tab : new int[] {1, 2, 3, 0}) {
            tapTab(bar, tab);
            assertFalse(main.isFinishing());
            assertEquals(tab, main.getCurrentTab());
            for (int other = 0; other < tags.length; other++) {
                Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tags[other]);
                if (other == tab) {
                    // The chosen tab's fragment must exist, be visible and have a view; every
                    // other tag must be absent or hidden.
                    assertTrue(tags[other], fragment != null && fragment.isVisible() && fragment.getView() != null);
                } else {
                    assertTrue(tags[other], fragment == null || !fragment.isVisible());
                }
            }
        }
        waitForRows(mailList(main), SUBJECTS.length);
    }

    @Test
    public void pullingTheListDownBringsNewMail() throws Exception {
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = mailList(main);
        waitForRows(list, SUBJECTS.length);
        // Delivered now, so it is newer than the four and must head the list after the pull.
        deliver(EMAIL, "Fresh news", 9, System.currentTimeMillis());
        // A pull within 5 s of the folder's last refresh starts no sync; nothing else fetches it.
        for (int i = 0; i < 55; i++) {
            // 55 passes with 100 ms sleeps spend over 5.5 s, so the pull below falls outside the 5
            // s window named above.
            idle();
            Thread.sleep(100);
        }
        assertEquals(SUBJECTS.length, rowCount(list));
        pull(list);
        waitForRows(list, SUBJECTS.length + 1);
        assertEquals("Fresh news", subjectAt(list, list.getHeaderViewsCount()));
    }

    @Test
    public void theDrawerSwitchesAccountAndFolderAndAnEmptyFolderShowsItsEmptyState() throws Exception {
        String otherEmail = "second@mail.example";
        // Delivered to a second server user before that account is added, so its inbox holds
        // exactly one mail.
        deliver(otherEmail, "Second account mail", 7, System.currentTimeMillis());
        // Added before the screen opens, so the drawer lists both accounts.
        Account other = addAccount(otherEmail);
        MainFunctionActivity main = openMainScreen();
        waitForRows(mailList(main), SUBJECTS.length);

        // Switches to the second account's inbox; its single mail must become the only row.
        tapFolder(main, other, other.getInboxFolderName());
        waitForRows(mailList(main), 1);
        assertEquals("Second account mail", subjectAt(mailList(main), mailList(main).getHeaderViewsCount()));

        // setUp delivers nothing but inbox mail, so the first account's drafts folder is empty on
        // the server and the list must end with no rows, a visible guide_layout and non-empty
        // guide_text.
        tapFolder(main, account, account.getDraftsFolderName());
        View empty = main.findViewById(IdRes.guide_layout);
        long end = System.currentTimeMillis() + 40000;
        // The view is looked up again on each pass, as the lookup may return null before the empty
        // state shows.
        while ((empty == null || empty.getVisibility() != View.VISIBLE) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
            empty = main.findViewById(IdRes.guide_layout);
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, rowCount(mailList(main)));
        assertFalse(((TextView) main.findViewById(IdRes.guide_text)).getText().toString().isEmpty());
    }

    @Test
    public void theAdFolderOpensInItsOwnListScreen() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        // The folder named by MailConstants.AD_FOLDER is made on the server with one mail appended
        // directly, before the screen opens.
        Folder ads = store.getFolder(MailConstants.AD_FOLDER);
        ads.create(Folder.HOLDS_MESSAGES);
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("shop@mail.example"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject("Spring sale");
        mail.setText("Everything half price", "utf-8");
        ads.appendMessages(new Message[] {mail});
        store.close();

        // What the list's ad-folder row calls.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A bare activity serves as the starting context; the intent start() issues is read back
        // from its shadow to build the list screen.
        MessageListActivitySkip.start(from, account.getUuid(), MailConstants.AD_FOLDER);
        MessageListActivitySkip screen = Robolectric.buildActivity(MessageListActivitySkip.class, shadowOf(from).getNextStartedActivity()).setup().get();
        PullToRefreshListView list = mailList(screen);
        waitForRows(list, 1);
        assertEquals("Spring sale", subjectAt(list, list.getHeaderViewsCount()));
    }

    @Test
    public void mailsStarredAndMovedFromTheListChangeTheServer() throws Exception {
        // A Sent folder is made on the server first, so the folder chooser can offer it as a move
        // target.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        store.getFolder("Sent").create(Folder.HOLDS_MESSAGES);
        store.close();
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = mailList(main);
        waitForRows(list, SUBJECTS.length);
        int first = list.getHeaderViewsCount();
        // Row 0 will be starred and row 1 moved; both subjects are captured now, as the move
        // shrinks the list.
        String starred = subjectAt(list, first);
        String moved = subjectAt(list, first + 1);

        // Batch mode on one mail, then the star button: the server's mail is flagged.
        longPress(list, first);
        // After this click only the starred subject may carry the flagged flag in the server's
        // inbox.
        main.findViewById(IdRes.Ud).performClick();
        idle();
        java.util.Map<String, Boolean> flagged = new java.util.HashMap<String, Boolean>();
        for (String subject : SUBJECTS) {
            flagged.put(subject, subject.equals(starred));
        }
        waitForServer("INBOX", Flags.Flag.FLAGGED, flagged);

        // Batch mode on another, then move: the folder chooser's pick moves it on the server.
        longPress(list, first + 1);
        // After this click the screen must have started the chooser for a result; its intent is
        // read back and used to build the chooser.
        main.findViewById(IdRes.ce).performClick();
        idle();
        Intent choose = shadowOf(main).getNextStartedActivityForResult().intent;
        ChooseFolderActivity chooser = Robolectric.buildActivity(ChooseFolderActivity.class, choose).setup().get();
        String sentLabel = ((MailAccount) account).getFolderDisplayName(app, account.getSentFolderName());
        int target = -1;
        long end = System.currentTimeMillis() + 10000;
        // The chooser's items are polled for up to 10 s for the Sent folder's display name; if
        // several match, the last index is kept.
        while (target < 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
            ListAdapter names = chooser.getListView().getAdapter();
            for (int i = 0; i < names.getCount(); i++) {
                if (sentLabel.equals(names.getItem(i))) {
                    target = i;
                }
            }
        }
        assertTrue(target >= 0);
        // Picking the item must finish the chooser; its result code and intent are then handed to
        // the main screen with the original request intent.
        shadowOf(chooser.getListView()).performItemClick(target);
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        // The moved mail leaves the inbox map; the Sent folder must then hold just that mail,
        // unflagged.
        flagged.remove(moved);
        waitForServer("INBOX", Flags.Flag.FLAGGED, flagged);
        waitForServer("Sent", Flags.Flag.FLAGGED, java.util.Collections.singletonMap(moved, false));
        waitForRows(list, SUBJECTS.length - 1);
        assertFalse(shownSubjects(list).contains(moved));
    }

    /** The subject the reader's header shows, once it is the expected one (40 s at most). */
    private static void waitForHeader(MessageView reader, String subject) throws InterruptedException {
        // The subject is taken as the text of the header container's first child.
        MessageHeader header = (MessageHeader) reader.findViewById(IdRes.header_container);
        long end = System.currentTimeMillis() + 40000;
        while (!subject.equals(((TextView) header.getChildAt(0)).getText().toString()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(subject, ((TextView) header.getChildAt(0)).getText().toString());
    }

    @Test
    public void aConversationRowListsItsMailsAndAReadMailLeadsToTheNext() throws Exception {
        // A reply in the "Team lunch" conversation, the newest mail.
        deliver(EMAIL, "Team lunch", 5, System.currentTimeMillis());
        // The reply from Friend 5 shares its subject with Friend 1's mail (SUBJECTS index 1), yet
        // the list keeps four rows, so the two mails share one row.
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = mailList(main);
        waitForRows(list, SUBJECTS.length);
        int first = list.getHeaderViewsCount();
        // Being newest, the reply puts the conversation's row first.
        assertEquals("Team lunch", subjectAt(list, first));

        // The conversation's row opens the grouped view of its two mails.
        tap(list, first);
        // Tapping that row must start the grouped view rather than the reader; its intent is built
        // into that activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagePolymerizationActivity.class.getName(), open.getComponent().getClassName());
        MessagePolymerizationActivity conversation = Robolectric.buildActivity(MessagePolymerizationActivity.class, open).setup().get();
        ExpandableListView mails = (ExpandableListView) conversation.findViewById(IdRes.message_list);
        long end = System.currentTimeMillis() + 40000;
        while (mails.getExpandableListAdapter().getGroupCount() < 2 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        ExpandableListAdapter groups = mails.getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        // Senders are compared as a set, so the order of the groups is not checked.
        Set<String> senders = new HashSet<String>();
        for (int g = 0; g < 2; g++) {
            senders.add(((TextView) groups.getGroupView(g, false, null, mails).findViewById(IdRes.item_sender)).getText().toString());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Friend 1", "Friend 5")), senders);

        // A single mail opens the reader; its next arrow shows the mail below it in the list.
        Thread.sleep(1100);
        // Rows 1 and 2 are captured before the tap; the next arrow must move the reader from the
        // first to the second.
        String opened = subjectAt(list, first + 1);
        String after = subjectAt(list, first + 2);
        tap(list, first + 1);
        open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageView.class.getName(), open.getComponent().getClassName());
        MessageView reader = Robolectric.buildActivity(MessageView.class, open).setup().get();
        waitForHeader(reader, opened);
        ((NavigationActionBar) reader.findViewById(IdRes.navigation_action_bar)).getItemView(1).findViewById(IdRes.item_button).performClick();
        waitForHeader(reader, after);
    }

    @Test
    public void anotherFoldersMailsSyncAndItsFooterLoadsTheNextPage() throws Exception {
        // Five mails in the server's Archive, a page of three.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        Folder archive = store.getFolder("Archive");
        archive.create(Folder.HOLDS_MESSAGES);
        for (int i = 0; i < 5; i++) {
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
            mail.setFrom(new InternetAddress("friend@mail.example"));
            mail.setSubject("Archived " + i);
            mail.setText("Kept");
            // Each mail lies (10 - i) minutes back: Archived 0 at 10 minutes, Archived 4 at 6, so
            // Archived 4 is the newest.
            mail.setSentDate(new java.util.Date(System.currentTimeMillis() - (10 - i) * 60000L));
            archive.appendMessages(new Message[] {mail});
        }
        store.close();
        // A display count of 3 pages the lists by three, so the inbox shows 3 of its 4 mails and
        // Archive 3 of its 5.
        account.setDisplayCount(3);
        // Saved through the preferences so the screens opened below read the new count.
        account.save(com.fsck.k9.Preferences.getPreferences(app));
        // The account setup lists the server's folders, as it does when the setup screens finish.
        com.fsck.k9.controller.MessagingController.getInstance(app).listFolders(account, true, null);
        // Blocks until the local store knows the Archive folder; a store error counts as not yet.
        TestSupport.waitFor("the folders are listed", () -> {
            try {
                return account.getLocalStore().getFolder("Archive").exists();
            } catch (com.fsck.k9.mail.MessagingException e) {
                return false;
            }
        });

        MainFunctionActivity main = openMainScreen();
        waitForRows(mailList(main), 3);
        tapFolder(main, account, "Archive");
        PullToRefreshListView list = mailList(main);
        waitForRows(list, 3);
        // Archived 4 being first shows that the first page holds the newest three.
        assertEquals("Archived 4", subjectAt(list, list.getHeaderViewsCount()));
        // The footer offers more, and its tap brings the older two.
        int position = list.getAdapter().getCount() - list.getFooterViewsCount();
        View footer = list.getAdapter().getView(position, null, list);
        TextView footerText = (TextView) footer.findViewById(IdRes.footer_text);
        // The footer's text must equal the string StringRes.l6 before it is tapped.
        TestSupport.waitFor("the footer offers more", () -> app.getString(StringRes.l6).equals(footerText.getText().toString()));
        list.performItemClick(footer, position, list.getAdapter().getItemId(position));
        // Tapping the footer must bring the list to all five.
        waitForRows(list, 5);
    }

    @Test
    public void aMailDeletedInTheReaderLeavesTheListAndTheServer() throws Exception {
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = mailList(main);
        waitForRows(list, SUBJECTS.length);
        int first = list.getHeaderViewsCount();
        // The second row is opened; its subject is kept to check it leaves both the list and the
        // server.
        String deleted = subjectAt(list, first + 1);
        tap(list, first + 1);
        // The tap must start the reader for a result, so its intent comes from
        // getNextStartedActivityForResult.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        MessageView reader = Robolectric.buildActivity(MessageView.class, open).setup().get();
        waitForHeader(reader, deleted);
        // After its btn_delete view is clicked the reader must finish at once; its result is
        // passed back to the main screen.
        reader.findViewById(IdRes.btn_delete).performClick();
        assertTrue(reader.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        // The list applies the reader's delete once its item animation has run.
        TestSupport.waitFor("the mail leaves the list", () -> {
            // idleFor moves the main looper's clock on by 100 ms per poll, so posts delayed into
            // the future run, which plain idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return !shownSubjects(list).contains(deleted);
        });
        // Expected inbox: the other three, all still unseen.
        java.util.Map<String, Boolean> expected = new java.util.HashMap<String, Boolean>();
        for (String subject : SUBJECTS) {
            expected.put(subject, false);
        }
        expected.remove(deleted);
        waitForServer(expected);
    }

    @Test
    public void aMailStarredWhileTheInboxSyncsStaysStarred() throws Exception {
        // The four mails are stored; the server then gets many more, so the next sync takes a while.
        com.fsck.k9.controller.MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
        // The twenty newsletters are dated two hours back, older than all four, so they sort after
        // them and the first row stays one of the stored four.
        for (int i = 0; i < 20; i++) {
            deliver(EMAIL, "Newsletter " + i, 9, System.currentTimeMillis() - 7200 * 1000L);
        }
        // The local inbox, read below to see that the screen's sync has begun storing the
        // newsletters.
        com.fsck.k9.mail.store.LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = mailList(main);
        // The stored mails are listed (the new ones, older, may already follow them on a fast sync).
        TestSupport.waitFor("the stored mails are listed", () -> rowCount(list) >= SUBJECTS.length);
        // The first row is starred; as the newest stored mail it stays first while older
        // newsletters arrive below it.
        String starred = subjectAt(list, list.getHeaderViewsCount());
        // The opening sync is under way once it stores the first new mail; the star is set then.
        TestSupport.waitFor("the sync stores new mail", () -> {
            try {
                return inbox.getMessageCount() > SUBJECTS.length;
            } catch (com.fsck.k9.mail.MessagingException e) {
                return false;
            }
        });
        // The star is set while the sync runs, or just after on a fast one; the server must keep
        // it once all 24 mails are listed.
        longPress(list, list.getHeaderViewsCount());
        main.findViewById(IdRes.Ud).performClick();
        idle();
        java.util.Map<String, Boolean> flagged = new java.util.HashMap<String, Boolean>();
        for (String subject : SUBJECTS) {
            flagged.put(subject, subject.equals(starred));
        }
        for (int i = 0; i < 20; i++) {
            flagged.put("Newsletter " + i, false);
        }
        waitForServer("INBOX", Flags.Flag.FLAGGED, flagged);
        waitForRows(list, SUBJECTS.length + 20);

        // The starred filter lists it.
        Intent stars = MainFunctionActivity.folderIntent(app, account.getUuid(), account.getInboxFolderName()).putExtra("extra_open_folder", "allFlagged");
        // The intent from folderIntent with extra_open_folder set to allFlagged must give a list
        // of exactly one row, the starred mail.
        MainFunctionActivity starredList = Robolectric.buildActivity(MainFunctionActivity.class, stars).setup().get();
        waitForRows(mailList(starredList), 1);
        assertEquals(starred, subjectAt(mailList(starredList), mailList(starredList).getHeaderViewsCount()));
    }
}
