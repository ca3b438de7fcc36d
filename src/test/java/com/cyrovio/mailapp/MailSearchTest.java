/*
 * Robolectric tests of mail search, attachment search and a contact's conversation on an IMAP/SMTP
 * account. The account is backed by a GreenMail server on free ports, and a StandInServer answers
 * the service's other calls. setUp puts three inbox mails and one Sent-folder mail on the server
 * before the account exists, so the first sync sees exactly those. The tests open the main screen,
 * wait for the list, tap the search entry in its first row, and read results back from the
 * adapters rather than from drawn views. search() types a query on the combined page, waits for
 * its local hits and opens the "more" page, where mails delivered after the sync show up from the
 * server. The local waitFor idles the main looper until a value matches, then asserts.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.calendar.CalendarManager;

import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageConversation;
import com.cyrovio.mailapp.activity.MessageSearchListActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.PolymerizationSearchListActivity;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactDetailActivity;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * Finding mail on a 189 account whose mail is on a GreenMail server started here (the service's
 * calls go to the stand-in server). The list's search entry opens the combined search page, which
 * finds the stored mails by subject or by sender; its "more" page continues on the server, where
 * mails not fetched yet are found too. A contact's conversation lists the mails of that contact.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailSearchTest {
    /**
     * Both the IMAP and SMTP login; the part before '@' is also the accountName of the contact
     * seeded in the conversation test.
     */
    private static final String EMAIL = "13300000007@189.cn";
    /**
     * GreenMail checks this password, as authentication is left on in this file.
     */
    private static final String PASSWORD = "secret";

    private GreenMail greenMail;
    private StandInServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        // Two free ports are found one after the other by binding port 0 and closing the socket so
        // GreenMail can bind it.
        ServerSocket socket = new ServerSocket(0);
        int imapPort = socket.getLocalPort();
        socket.close();
        socket = new ServerSocket(0);
        int smtpPort = socket.getLocalPort();
        socket.close();
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        // The three subjects and senders set up the searches: "Budget" matches only the draft, bo@
        // sent only Team lunch, and ann@ sent the two mails the conversation test expects.
        deliver("Budget draft", "ann@mail.example");
        deliver("Team lunch", "bo@mail.example");
        deliver("Server report", "ann@mail.example");
        // A mail the account sent to the contact, kept in the server's Sent folder.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, EMAIL, PASSWORD);
        Folder sent = store.getFolder("Sent");
        sent.create(Folder.HOLDS_MESSAGES);
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress(EMAIL));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@mail.example"));
        mail.setSubject("Quarter plan");
        mail.setText("Text of Quarter plan", "utf-8");
        sent.appendMessages(new Message[] {mail});
        store.close();

        app = RuntimeEnvironment.getApplication();
        // The address is URI-encoded because its '@' would end the user part; the IMAP URI names
        // the auth type before the user.
        account = addAccount(app, EMAIL, "imap://PLAIN:" + Uri.encode(EMAIL) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
        // The SMTP URI puts the auth type after the password; this transport is what the
        // conversation test's reply is sent through.
        account.setTransportUri("smtp://" + Uri.encode(EMAIL) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + smtpPort);
        // Saving stores the transport URI that was set after addAccount had already saved the
        // account.
        account.save(Preferences.getPreferences(app));
    }

    @After
    public void tearDown() {
        greenMail.stop();
        server.stop();
    }

    private void deliver(String subject, String from) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress(from));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject(subject);
        mail.setText("Text of " + subject, "utf-8");
        // saveChanges fills in headers such as Message-ID before GreenMail stores the mail.
        mail.saveChanges();
        // Each call sets the same user and password again before delivering to that user's inbox.
        greenMail.setUser(EMAIL, EMAIL, PASSWORD).deliver(mail);
    }

    /** The main screen once the list shows the inbox's three mails. */
    private MainFunctionActivity openMainScreen() throws Exception {
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class,
                new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid())).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        // Counts mail rows only by subtracting header and footer rows, with 0 while no adapter is
        // set; 3 is the inbox mails, since the Sent mail is in another folder.
        waitFor(3, () -> list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        return main;
    }

    /** Taps the drawer's entry of this account's folder whose label starts with label; false while none is shown. */
    private boolean tapDrawerEntry(ExpandableListView drawer, String label) {
        ExpandableListAdapter folders = drawer.getExpandableListAdapter();
        // Group views from index 1 on are compared with EMAIL; a null adapter or no matching child
        // gives false, which keeps the caller's wait polling until the drawer is filled.
        for (int g = 1; folders != null && g < folders.getGroupCount(); g++) {
            if (!EMAIL.equals(((TextView) folders.getGroupView(g, true, null, drawer)).getText().toString())) {
                continue;
            }
            for (int c = 0; c < folders.getChildrenCount(g); c++) {
                TextView child = (TextView) folders.getChildView(g, c, false, null, drawer);
                if (child.getText().toString().startsWith(label)) {
                    // The click needs the flat list position, which is derived from the packed
                    // group and child position; it returns whether a handler ran.
                    return drawer.performItemClick(child, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
            }
        }
        return false;
    }

    /** The list position of the contact named name (-1 when not listed). */
    private static int contactPosition(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not contact items, such as section rows, are skipped.
            if (item instanceof AbsMailContactActivity.ContactItem
                    && name.equals(((AbsMailContactActivity.ContactItem) item).getSummary().getLinkManName())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper's clock on until the value is as expected (20 s at most). */
    private static <T> void waitFor(T expected, Callable<T> actual) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each round advances Robolectric's main-looper clock by 100 ms so due tasks run, then
        // sleeps 50 ms of real time for background threads; after 20 s the final assertEquals
        // reports expected against actual.
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(expected, actual.call());
    }

    private static List<String> sorted(List<String> subjects) {
        // Sorts in place and returns the same list, so results are compared regardless of the
        // order the screen shows them in.
        Collections.sort(subjects);
        return subjects;
    }

    /** Subjects of the combined search page's mail group (its last row is the group's footer). */
    private static List<String> combinedResults(PolymerizationSearchListActivity page) {
        ExpandableListView list = (ExpandableListView) page.findViewById(IdRes.zi);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        List<String> subjects = new ArrayList<String>();
        // Child 0..count-2 of group 0; with 2 children only row 0 is read, since the last child is
        // the group's footer.
        for (int i = 0; i < groups.getChildrenCount(0) - 1; i++) {
            View row = groups.getChildView(0, i, false, null, list);
            subjects.add(((TextView) row.findViewById(IdRes.Ml)).getText().toString());
        }
        return sorted(subjects);
    }

    private static List<String> moreResults(MessageSearchListActivity page) {
        ListView list = (ListView) page.findViewById(IdRes.search_result_list);
        ListAdapter adapter = list.getAdapter();
        List<String> subjects = new ArrayList<String>();
        // Reads only the rows between the header and footer views, building each row with getView
        // rather than from the screen.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            subjects.add(((TextView) row.findViewById(IdRes.item_subject)).getText().toString());
        }
        return sorted(subjects);
    }

    /**
     * Types the query on the combined page, checks its local hits, then opens "more", which
     * pauses the page as the new screen covers it.
     */
    private ActivityController<MessageSearchListActivity> search(ActivityController<PolymerizationSearchListActivity> page,
            String query, List<String> local) throws Exception {
        // A final local so the lambdas below can read it.
        final PolymerizationSearchListActivity shown = page.get();
        ((EditText) shown.findViewById(IdRes.ch)).setText(query);
        waitFor(local, () -> combinedResults(shown));
        ExpandableListView list = (ExpandableListView) shown.findViewById(IdRes.zi);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The footer is the last child of the mail group; its Xj view is the "more" entry.
        View footer = groups.getChildView(0, groups.getChildrenCount(0) - 1, true, null, list);
        footer.findViewById(IdRes.Xj).performClick();
        Intent more = shadowOf(shown).getNextStartedActivity();
        assertEquals(MessageSearchListActivity.class.getName(), more.getComponent().getClassName());
        // Pausing stands for the new screen covering the page, so the test can later resume it as
        // going back would.
        page.pause();
        // The controller is returned so the caller can pause, stop and destroy the more page.
        return Robolectric.buildActivity(MessageSearchListActivity.class, more).setup();
    }

    @Test
    public void searchBySubjectAndBySenderFindsStoredMailsThenTheServers() throws Exception {
        MainFunctionActivity main = openMainScreen();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        // Mails that reach the server after the list's sync are only found there.
        deliver("Budget final", "cai@mail.example");
        deliver("Picnic photos", "bo@mail.example");

        // The search entry at the top of the list opens the combined search page.
        list.getAdapter().getView(0, null, list).findViewById(IdRes.footer_view).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PolymerizationSearchListActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PolymerizationSearchListActivity> page = Robolectric.buildActivity(PolymerizationSearchListActivity.class, open).setup();

        // By subject: the stored mail first, then the server's as well.
        ActivityController<MessageSearchListActivity> more = search(page, "Budget", Arrays.asList("Budget draft"));
        final MessageSearchListActivity bySubject = more.get();
        waitFor(Arrays.asList("Budget draft", "Budget final"), () -> moreResults(bySubject));
        // The server search's footer sums up the hits it shows.
        final TextView footer = (TextView) bySubject.findViewById(IdRes.footer_text);
        // The footer's no-more-results text marks the end of the server search, so the repeated
        // check below cannot miss a late hit.
        waitFor(app.getString(StringRes.search_no_more_result), () -> footer.getText().toString());
        assertEquals(Arrays.asList("Budget draft", "Budget final"), moreResults(bySubject));

        // Back on the combined page, by sender: the same, and the subject tab finds no subject with the address.
        more.pause().stop().destroy();
        page.resume();
        // Locally bo@ sent only Team lunch, because Picnic photos arrived after the sync.
        final MessageSearchListActivity bySender = search(page, "bo@mail.example", Arrays.asList("Team lunch")).get();
        waitFor(Arrays.asList("Picnic photos", "Team lunch"), () -> moreResults(bySender));
        // The sender tab gives the same two mails; the subject tab then gives none, as no subject
        // contains the address.
        bySender.findViewById(IdRes.search_tab_sender).performClick();
        waitFor(Arrays.asList("Picnic photos", "Team lunch"), () -> moreResults(bySender));
        bySender.findViewById(IdRes.search_tab_subject).performClick();
        waitFor(Collections.<String>emptyList(), () -> moreResults(bySender));
    }

    @Test
    public void anInboxMailFoundOnTheMorePageOpensInTheViewer() throws Exception {
        MainFunctionActivity main = openMainScreen();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        list.getAdapter().getView(0, null, list).findViewById(IdRes.footer_view).performClick();
        ActivityController<PolymerizationSearchListActivity> page = Robolectric.buildActivity(PolymerizationSearchListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Only "Team lunch" matches, locally and on the server.
        final MessageSearchListActivity more = search(page, "Team", Arrays.asList("Team lunch")).get();
        waitFor(Arrays.asList("Team lunch"), () -> moreResults(more));
        ListView results = (ListView) more.findViewById(IdRes.search_result_list);
        // Clicks result position 0 with a freshly built view of that row.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(MessageView.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAttachmentFoundByItsNameShowsItsSize() throws Exception {
        // The mail's only part is a 2840-byte attachment named minutes.bin, with no text body.
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("ann@mail.example"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject("Minutes");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(new byte[2840], "application/octet-stream")));
        file.setFileName("minutes.bin");
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        mail.setContent(new MimeMultipart(file));
        mail.saveChanges();
        greenMail.setUser(EMAIL, EMAIL, PASSWORD).deliver(mail);
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class,
                new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid())).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        // Four mails now: setUp's three and the one with the attachment.
        waitFor(4, () -> list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        list.getAdapter().getView(0, null, list).findViewById(IdRes.footer_view).performClick();
        PolymerizationSearchListActivity page = Robolectric.buildActivity(PolymerizationSearchListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) page.findViewById(IdRes.ch)).setText("minutes.bin");
        ExpandableListView results = (ExpandableListView) page.findViewById(IdRes.zi);
        // Group 1 of the combined page holds attachment hits; polled until its first child exists.
        waitFor(true, () -> results.getExpandableListAdapter().getChild(1, 0) != null);
        View row = results.getExpandableListAdapter().getChildView(1, 0, false, null, results);
        assertEquals("minutes.bin", ((TextView) row.findViewById(IdRes.J1)).getText().toString());
        // The expected size comes from the app's own formatSize for 2840, so the check follows the
        // app's formatting rather than a fixed text.
        assertEquals(com.fsck.k9.helper.TimeFormatter.formatSize(app, 2840), ((TextView) row.findViewById(IdRes.M1)).getText().toString());
    }

    @Test
    public void aContactsConversationListsTheMailsWithThatContactAndSendsToIt() throws Exception {
        // The contact is seeded by calling the contacts handler with a built request, not over the
        // network; accountName is EMAIL before '@', here 13300000007.
        StandInServer.Request seed = new StandInServer.Request();
        seed.path = "/mailApi/api/addContact.do";
        seed.headers.put("AccessToken", "seed");
        seed.params.put("accountName", EMAIL.substring(0, EMAIL.indexOf('@')));
        seed.params.put("linkMan", "{\"linkManName\":\"Ann Lee\",\"mailAddresses\":{\"mailCommon\":[\"ann@mail.example\"]}}");
        // Status 200 shows the contact was stored before the app lists contacts.
        assertEquals(200, server.contacts.handle(seed).status);
        // The account as login leaves it: the default one, with its calendar account active.
        Preferences.getPreferences(app).setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
        MainFunctionActivity main = openMainScreen();
        // The drawer's entry labelled Sent opens the Sent folder: it syncs the server's sent mail,
        // which the conversation lists too.
        final ExpandableListView drawer = (ExpandableListView) ((ViewGroup) main.findViewById(IdRes.left_drawer)).getChildAt(0);
        // Taken from the app's resources so it matches the drawer's label in any locale.
        final String sentLabel = app.getString(R.string.special_mailbox_name_sent);
        // Retried until the drawer shows the account's Sent entry and the tap is handled.
        waitFor(true, () -> tapDrawerEntry(drawer, sentLabel));
        // One row: the mail appended to Sent in setUp, now synced.
        waitFor(1, () -> {
            PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
            return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        });

        // Contacts tab, the contact's detail, then its conversation.
        ((CN21TabBar) main.findViewById(IdRes.main_tab_bar)).selectTab(2);
        // Runs the work the tab switch posted before the contact list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView contacts = (ListView) main.findViewById(IdRes.g8);
        // Waits for the seeded contact to be listed, then clicks its position.
        waitFor(true, () -> contactPosition(contacts, "Ann Lee") >= 0);
        contacts.performItemClick(null, contactPosition(contacts, "Ann Lee"), 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        MailContactDetailActivity card = Robolectric.buildActivity(MailContactDetailActivity.class, detail).setup().get();
        final TextView address = (TextView) card.findViewById(IdRes.contact_email);
        // The detail screen's address shows once the contact's data is loaded.
        waitFor("ann@mail.example", () -> address.getText().toString());
        card.findViewById(IdRes.message_button).performClick();
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals(MessageConversation.class.getName(), open.getComponent().getClassName());
        MessageConversation conversation = Robolectric.buildActivity(MessageConversation.class, open).setup().get();
        final ListView mails = (ListView) conversation.findViewById(IdRes.conversation_list);
        // Three mails with ann: two she sent to the inbox and the Quarter plan from Sent, compared
        // in sorted order.
        waitFor(Arrays.asList("Budget draft", "Quarter plan", "Server report"), () -> {
            List<String> subjects = new ArrayList<String>();
            ListAdapter adapter = mails.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                subjects.add(((TextView) adapter.getView(i, null, mails).findViewById(IdRes.item_subject)).getText().toString());
            }
            return sorted(subjects);
        });

        // A line typed in the conversation goes out as a mail to the contact.
        ((EditText) conversation.findViewById(IdRes.conversation_input)).setText("See you at noon");
        // The send goes out over the account's SMTP URI to GreenMail, where sentTo looks for it.
        conversation.findViewById(IdRes.conversation_send).performClick();
        waitFor(true, () -> sentTo("ann@mail.example", "See you at noon"));
    }

    private boolean sentTo(String address, String text) throws Exception {
        // Only each mail's first recipient is compared with the address.
        for (MimeMessage mail : greenMail.getReceivedMessages()) {
            if (address.equals(((InternetAddress) mail.getAllRecipients()[0]).getAddress())
                    && text(mail).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens a part to text: non-multipart content goes through String.valueOf, and a multipart
     * joins its parts' text recursively, so a multipart holding "See you at noon" returns that
     * line.
     */
    private static String text(javax.mail.Part part) throws Exception {
        Object content = part.getContent();
        if (!(content instanceof javax.mail.Multipart)) {
            return String.valueOf(content);
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((javax.mail.Multipart) content).getCount(); i++) {
            all.append(text(((javax.mail.Multipart) content).getBodyPart(i)));
        }
        return all.toString();
    }
}
