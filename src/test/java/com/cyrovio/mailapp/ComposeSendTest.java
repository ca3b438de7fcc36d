/*
 * Robolectric tests that run the app's compose, reading, drafts and picture album screens in the
 * JVM. Mail goes through the app's engine to a GreenMail server on loopback. setUp starts SMTP,
 * POP3 and IMAP on three distinct free ports and saves one POP3/SMTP account as the default and
 * active one. Each test drives the screens through the helpers below: type, typeBody, pressSend,
 * keepOnLeaving, openDraft and answer. It then polls GreenMail with received or arrived, or polls
 * the server's Drafts folder through subjects, because sending runs off the test thread. The
 * helpers read the greenMail and account fields, so setUp must run first; tearDown stops the
 * server, so each test starts with an empty mail store.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.LocalImageFolderActivity;
import com.cyrovio.mailapp.activity.LocalImageListActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.MessageSignatureSetupActivity;
import com.cyrovio.mailapp.activity.ShareDialog2;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.store.LocalStore;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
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

import standin.StandInServer;

/**
 * The compose screen sends through the mail engine to a GreenMail server started here (SMTP and
 * POP3 on free ports of 127.0.0.1): a new mail with To, Cc, subject, body and signature arrives; a
 * file shared from another app (ACTION_SEND) arrives attached; an invalid recipient is refused
 * with the app's own message and nothing is sent; a reply and a forward of a received mail arrive
 * with its quoted text; a saved draft opens again from the drafts folder; a draft saved from an
 * IMAP account leaves the server's Drafts when it is replaced or sent; images picked in the
 * picture album's folder screens arrive attached; the send sheet of a 189 account, written from
 * the main screen, reports a successful send.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeSendTest {
    /**
     * The GreenMail login and the account's address are the same value, so the From of every mail
     * the app sends can be checked against it.
     */
    private static final String SENDER = "sender@example.test";
    private static final String PASSWORD = "secret";

    /**
     * All four fields are set again by setUp before each test.
     */
    private GreenMail greenMail;
    private Application app;
    private Account account;
    /**
     * Only the IMAP port is kept in a field: the IMAP tests switch the account's store URI to it
     * later. The SMTP and POP3 ports can be read back through greenMail.getSmtp() and getPop3().
     */
    private int imapPort;

    @Before
    public void setUp() throws Exception {
        // freePort closes its socket before it returns, so two calls can give the same port. The
        // loops draw again until all three ports differ. For example, if SMTP gets 40001 and POP3
        // first also gets 40001, POP3 draws again.
        int smtpPort = freePort();
        int pop3Port = freePort();
        while (pop3Port == smtpPort) {
            pop3Port = freePort();
        }
        imapPort = freePort();
        while (imapPort == smtpPort || imapPort == pop3Port) {
            imapPort = freePort();
        }
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        // This creates the mailbox, with the address as the login. The account URIs use the same
        // login and PASSWORD.
        greenMail.setUser(SENDER, SENDER, PASSWORD);

        // The account as the setup screens make it: engine preferences, store and transport URIs.
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        account = prefs.newAccount();
        account.setName("Sender");
        account.setEmail(SENDER);
        account.setDescription(SENDER);
        account.setSignature("Regards from the compose test");
        // Uri.encode turns the '@' of the address into %40, so the user part of the URI ends at
        // the '@' that comes before the host.
        account.setStoreUri("pop3://" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + pop3Port);
        // The transport URI carries PLAIN as a third field of its user part, after the password.
        account.setTransportUri("smtp://" + Uri.encode(SENDER) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + smtpPort);
        account.save(prefs);
        // The account is made default and active so that screens opened without a named account
        // use it.
        prefs.setDefaultAccount(account);
        ((Mail189App) app).setActiveAccount(account.getUuid());
        // Settings: each account's own signature is used.
        MessageSignatureSetupActivity.saveIsAccountsSignature(true);
    }

    @After
    public void tearDown() {
        // Stopping frees the ports and drops every stored mail before the next test.
        greenMail.stop();
    }

    @Test
    public void newMailArrivesWithToCcSubjectBodyAndSignature() throws Exception {
        MessageCompose compose = openCompose();
        // A trailing comma turns the text into a bubble. The assertions below show that the field
        // with id cc_bcc fills the To header.
        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        // Cc starts folded behind the sender label; tapping it opens the Cc field.
        compose.findViewById(IdRes.signature_btn).performClick();
        // After the tap, the field with id signature receives the address that arrives as Cc.
        type(compose, IdRes.signature, "copy@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Quarterly figures");
        typeBody(compose, "<p>Hello from the compose screen</p>");

        pressSend(compose);

        // Two messages are expected because GreenMail stores one copy for each recipient. Either
        // copy carries the same headers, so reading index 0 is enough.
        assertTrue("mail arrives for To and Cc", received(2, 20000));
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Quarterly figures", sent.getSubject());
        assertEquals(SENDER, ((javax.mail.internet.InternetAddress) sent.getFrom()[0]).getAddress());
        assertEquals("receiver@example.test", ((javax.mail.internet.InternetAddress) sent.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("copy@example.test", ((javax.mail.internet.InternetAddress) sent.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        String text = allText(sent);
        assertTrue(text, text.contains("Hello from the compose screen"));
        assertTrue(text, text.contains("Regards from the compose test"));
        // The compose screen finishes only after the send was accepted.
        assertTrue(compose.isFinishing());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void sendSheetOfA189AccountReportsTheSuccessfulSend() throws Exception {
        // A 189 account on this test's mail server, opened by the app's start; the service turns
        // the send sheet on (switch ky).
        String email = "13300000008@189.cn";
        // A second mailbox on the same GreenMail server; the account below reuses its ports.
        greenMail.setUser(email, email, PASSWORD);
        Preferences prefs = Preferences.getPreferences(app);
        Account mine = prefs.newAccount();
        mine.setEmail(email);
        mine.setStoreUri("pop3://" + Uri.encode(email) + ":" + PASSWORD + "@127.0.0.1:" + greenMail.getPop3().getPort());
        mine.setTransportUri("smtp://" + Uri.encode(email) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        mine.save(prefs);
        // The new account replaces the default one, so the main screen opens with it.
        prefs.setDefaultAccount(mine);
        StandInServer server = new StandInServer();
        server.start();
        try {
            // Gson's JsonParser.parse reads leniently, so the unquoted key ky is accepted. The
            // server answers the "switches" request with this object.
            server.mailApi.put(null, "switches", new JsonParser().parse("{ky: '1'}"));
            passStartPrompts(app);
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("the ky switch is fetched", () -> Mail189App.kyEnabled);
            waitFor("the splash opens the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
            // The splash screen started the main screen through the application, so its intent is
            // taken from the application's shadow queue.
            MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

            // The write button's menu: its first entry writes a mail.
            ((NavigationActionBar) main.findViewById(IdRes.navigation_action_bar)).getItemView(0).findViewById(IdRes.item_button).performClick();
            // The write button opens a popup window; its top item opens the compose screen.
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(IdRes.popup_top_item).performClick();
            MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(main).getNextStartedActivity()).setup().get();
            type(compose, IdRes.cc_bcc, "receiver@example.test,");
            ((TextView) compose.findViewById(IdRes.subject)).setText("Sheet news");
            pressSend(compose);

            // A 189 account first asks for its secret level; then the send sheet shows.
            Dialog[] sheet = new Dialog[1];
            waitFor("the send sheet shows", () -> {
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    sheet[0] = shown instanceof ShareDialog2 ? shown : sheet[0];
                }
                return sheet[0] != null;
            });
            TextView status = (TextView) sheet[0].findViewById(IdRes.sendStatusText);
            // arrived idles the main looper between polls, which lets the UI work posted after the
            // send run. It also fails the test if the mail never reaches the server.
            arrived("Sheet news");
            waitFor("the sheet reports the send", () -> status.getText().length() > 0);
            // The status must equal the success string exactly, not just contain it.
            assertEquals(app.getString(StringRes.sendSuccess), status.getText().toString());
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void fileSharedFromAnotherAppArrivesAttached() throws Exception {
        // The file lives in the app's own files dir, so the compose screen can read it through a
        // file URI.
        File file = new File(app.getFilesDir(), "minutes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        }
        // The intent looks like a share from another app: EXTRA_STREAM names the file and
        // EXTRA_SUBJECT fills the subject.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .putExtra(Intent.EXTRA_SUBJECT, "Shared minutes");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, share).setup().get();
        assertFalse(compose.isFinishing());
        // The attachment is taken from the intent while the screen starts, before anything is
        // typed.
        assertEquals(1, compose.attachmentAdapter.attachments.size());

        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        typeBody(compose, "<p>See the attachment</p>");
        pressSend(compose);

        assertTrue("mail arrives", received(1, 20000));
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Shared minutes", sent.getSubject());
        Part attachment = findAttachment(sent);
        assertNotNull("attachment part", attachment);
        assertEquals("minutes.txt", attachment.getFileName());
        assertEquals("minutes of the meeting", IOUtils.toString(attachment.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void invalidRecipientIsRefused() throws Exception {
        MessageCompose compose = openCompose();
        // The comma turns the text into a bubble even though the text is not an address.
        type(compose, IdRes.cc_bcc, "not-an-address,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Never sent");
        typeBody(compose, "<p>nothing</p>");

        pressSend(compose);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the app shows why", dialog);
        assertTrue(dialog.isShowing());
        // The expected message wraps the bad text in double quotes. containsText matches a
        // substring, so other text in the dialog does not matter.
        String expected = app.getString(StringRes.address_list_message, "\"not-an-address\"");
        assertTrue("dialog says " + expected, containsText(dialog.getWindow().getDecorView(), expected));
        assertFalse(compose.isFinishing());
        // A short 3 s wait is enough here: any mail stored in that time fails the test.
        assertFalse(received(1, 3000));
    }

    @Test
    public void replyAndForwardOfAReceivedMailArriveWithTheQuote() throws Exception {
        // The mail is built with JavaMail and delivered straight into the sender's mailbox,
        // without going through SMTP.
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("friend@example.test", "Friend"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(SENDER));
        mail.setSubject("Site visit");
        mail.setText("The site visit is on Friday morning.", "utf-8");
        greenMail.getManagers().getUserManager().getUser(SENDER).deliver(mail);
        // The synchronous sync downloads the inbox over POP3 into the local store; only then can a
        // local message give a reference. The null argument passes no listener.
        MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
        inbox.open(com.fsck.k9.mail.Folder.OpenMode.READ_WRITE);
        // Index 0 is the only message in the synced inbox.
        MessageReference reference = inbox.getMessages().get(0).makeMessageReference();

        // Reply goes back to the sender with the subject and the quoted text of the mail.
        MessageCompose reply = answer(reference, StringRes.menu_reply);
        typeBody(reply, "<p>Friday suits me</p>");
        pressSend(reply);
        // Mails are looked up by subject. The app adds the "Re: " prefix, and the reply goes to
        // the original sender.
        MimeMessage replied = arrived("Re: Site visit");
        assertEquals("friend@example.test", ((InternetAddress) replied.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        String text = allText(replied);
        assertTrue(text, text.contains("Friday suits me"));
        assertTrue(text, text.contains("The site visit is on Friday morning."));

        // Forward goes to the address typed, with the mail's text quoted.
        MessageCompose forward = answer(reference, StringRes.menu_forward);
        type(forward, IdRes.cc_bcc, "colleague@example.test,");
        pressSend(forward);
        // The forward subject carries the app's "Fw: " prefix; the only recipient is the one
        // typed.
        MimeMessage forwarded = arrived("Fw: Site visit");
        assertEquals("colleague@example.test", ((InternetAddress) forwarded.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        text = allText(forwarded);
        assertTrue(text, text.contains("The site visit is on Friday morning."));
    }

    @Test
    public void savedDraftOpensAgainFromTheDraftsFolder() throws Exception {
        MessageCompose compose = openCompose();
        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Unfinished plan");
        typeBody(compose, "<p>First half of the plan</p>");
        // Leaving the screen asks whether to keep the mail; keeping it saves the draft.
        keepOnLeaving(compose);
        assertTrue(compose.isFinishing());

        // The drafts folder on the main screen lists it; tapping it opens it in the compose screen.
        MessageCompose again = openDraft("Unfinished plan");
        // containsText searches the bubbles' child views, so a bubble showing the address is
        // enough.
        Text2BubblesViewGroup to = (Text2BubblesViewGroup) again.findViewById(IdRes.cc_bcc);
        assertTrue(containsText(to, "receiver@example.test"));
    }

    @Test
    public void anEditedDraftSentFromAnImapAccountLeavesTheServersDrafts() throws Exception {
        // The draft is in the server's Drafts folder of an IMAP account.
        javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, SENDER, PASSWORD);
        javax.mail.Folder drafts = store.getFolder("Drafts");
        drafts.create(javax.mail.Folder.HOLDS_MESSAGES);
        MimeMessage draft = new MimeMessage(Session.getInstance(new Properties()));
        draft.setFrom(new InternetAddress(SENDER));
        draft.setRecipient(Message.RecipientType.TO, new InternetAddress("receiver@example.test"));
        draft.setSubject("Trip plan");
        draft.setText("First half of the trip", "utf-8");
        // The DRAFT flag marks the appended message as a draft on the server.
        draft.setFlag(javax.mail.Flags.Flag.DRAFT, true);
        drafts.appendMessages(new Message[] {draft});
        // The store switches to IMAP only after the draft exists. In this URI the auth type PLAIN
        // comes before the user.
        account.setStoreUri("imap://PLAIN:" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
        account.save(Preferences.getPreferences(app));

        // The drafts folder on the main screen lists it; tapping it opens it for editing; it is sent.
        Intent folder = MainFunctionActivity.folderIntent(app, account.getUuid(), account.getDraftsFolderName());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, folder).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        // A finger pulls the list down: the folder syncs.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1200; y += 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1300, android.view.MotionEvent.ACTION_UP, 100, 1210, 0));
        // The count without header and footer rows must be exactly 1, which means one mail row.
        waitFor("the draft is listed", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        // The first mail row sits right after the header rows.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        MessageCompose edit = Robolectric.buildActivity(MessageCompose.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The compose screen loads the draft after it starts, so the test waits for its subject.
        waitFor("the draft is loaded", () -> "Trip plan".equals(((TextView) edit.findViewById(IdRes.subject)).getText().toString()));
        ((TextView) edit.findViewById(IdRes.subject)).setText("Trip plan, final");
        pressSend(edit);
        assertEquals("receiver@example.test", ((InternetAddress) arrived("Trip plan, final").getRecipients(Message.RecipientType.TO)[0]).getAddress());

        // The server's Drafts no longer holds it.
        waitFor("the server's draft is gone", () -> {
            try {
                return drafts.getMessageCount() == 0;
            } catch (javax.mail.MessagingException e) {
                return false;
            }
        });
        // The store is closed only when every step above passed.
        store.close();
    }

    @Test
    public void aDraftSavedFromAnImapAccountLeavesTheServersDraftsWhenReplacedOrSent() throws Exception {
        // The store switches to IMAP before composing, so the kept draft is saved through IMAP.
        account.setStoreUri("imap://PLAIN:" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
        account.save(Preferences.getPreferences(app));
        javax.mail.Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", imapPort, SENDER, PASSWORD);
        // The folder is not created here. subjects returns "[]" while it does not exist yet.
        javax.mail.Folder drafts = store.getFolder("Drafts");

        // Written and kept: the server's Drafts holds it.
        MessageCompose compose = openCompose();
        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Party list");
        typeBody(compose, "<p>Cake and candles</p>");
        keepOnLeaving(compose);
        // subjects gives List.toString, so the exact match requires a single draft. Two drafts
        // would read "[Party list, Party list, final]" and keep the wait going.
        waitFor("the server holds the draft", () -> "[Party list]".equals(subjects(drafts)));

        // Opened from the drafts folder, changed and kept again: the server holds only the new one.
        MessageCompose edit = openDraft("Party list");
        ((TextView) edit.findViewById(IdRes.subject)).setText("Party list, final");
        keepOnLeaving(edit);
        waitFor("the server holds only the new draft", () -> "[Party list, final]".equals(subjects(drafts)));

        // Opened again and sent: it arrives and the server's Drafts is empty.
        pressSend(openDraft("Party list, final"));
        assertTrue(allText(arrived("Party list, final")).contains("Cake and candles"));
        // After the send, the Drafts folder must be empty or gone.
        waitFor("the server's draft is gone", () -> "[]".equals(subjects(drafts)));
        store.close();
    }

    @Test
    public void imagesPickedFromTheLocalImageFoldersArriveAttached() throws Exception {
        // The folder name matches the one that MediaImages lists.
        File dir = new File(app.getFilesDir(), "Holiday");
        dir.mkdirs();
        // The same bytes go into both files, and each received attachment is later compared with
        // them byte for byte.
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        for (String name : new String[] {"beach.png", "hill.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(png);
            }
        }
        // "media" is the MediaStore authority, so the album's media queries reach MediaImages.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessageCompose compose = openCompose();
        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Holiday pictures");

        // The attach button offers the picture album; its folder screen lists the image folders.
        // The first time, the app explains why it needs the pictures and asks to go on.
        compose.findViewById(IdRes.tips_titup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm button of the first-time explanation dialog is found by its text.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(StringRes.permission_dialog_confirm)).performClick();
        // The 100 ms idle lets delayed main-thread work run, so the next dialog is shown before
        // the next line reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The button with id imageActionMarkRead in the newest dialog starts the album screen for
        // a result.
        ShadowDialog.getLatestDialog().findViewById(IdRes.imageActionMarkRead).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The album was started for a result, so its result is handed back with receiveResult
        // further down.
        ShadowActivity.IntentForResult albumStart = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(LocalImageFolderActivity.class.getName(), albumStart.intent.getComponent().getClassName());
        LocalImageFolderActivity album = Robolectric.buildActivity(LocalImageFolderActivity.class, albumStart.intent).setup().get();
        ListView folders = (ListView) album.findViewById(IdRes.folder_list);
        // The album finds exactly one folder, the one holding the two images.
        waitFor("the folder is listed", () -> folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gridStart = shadowOf(album).getNextStartedActivityForResult();
        LocalImageListActivity grid = Robolectric.buildActivity(LocalImageListActivity.class, gridStart.intent).setup().get();
        GridView images = (GridView) grid.findViewById(IdRes.image_grid);
        // The child views are needed too, because performItemClick is passed each child view.
        waitFor("the images are shown", () -> images.getAdapter().getCount() == 2 && images.getChildCount() == 2);
        images.performItemClick(images.getChildAt(0), 0, 0);
        images.performItemClick(images.getChildAt(1), 1, 0);
        grid.findViewById(IdRes.list_done_button).performClick();
        // The grid's result goes to the album by hand. The album then finishes, and its own result
        // goes to the compose screen.
        shadowOf(album).receiveResult(gridStart.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        assertTrue(album.isFinishing());
        shadowOf(compose).receiveResult(albumStart.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Both picked images are now attachments of the mail being written.
        assertEquals(2, compose.attachmentAdapter.attachments.size());

        pressSend(compose);
        MimeMessage sent = arrived("Holiday pictures");
        java.util.Set<String> names = new java.util.HashSet<String>();
        // Only the top-level parts are read. Parts with a file name count as attachments, and the
        // body part has none.
        Multipart parts = (Multipart) sent.getContent();
        for (int i = 0; i < parts.getCount(); i++) {
            if (parts.getBodyPart(i).getFileName() != null) {
                names.add(parts.getBodyPart(i).getFileName());
                assertTrue(java.util.Arrays.equals(png, IOUtils.toByteArray(parts.getBodyPart(i).getInputStream())));
            }
        }
        // Comparing sets ignores the order of the parts. A repeated name would shrink the set and
        // fail the check.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("beach.png", "hill.png")), names);
    }

    /** The device's media library as the picture album reads it: the image files of the app's folder. */
    public static class MediaImages extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each file becomes one row. Ids count from 1, _data is its absolute path, and
            // date_added is lastModified in seconds, so 5500 ms gives 5.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_id", "_data", "date_added"});
            // The selection, arguments and order are ignored: every query lists every file of the
            // folder.
            File[] files = new File(getContext().getFilesDir(), "Holiday").listFiles();
            for (int i = 0; i < files.length; i++) {
                cursor.addRow(new Object[] {i + 1, files[i].getAbsolutePath(), files[i].lastModified() / 1000});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the received mail in the reading screen and picks the answer from its reply menu. */
    private MessageCompose answer(MessageReference reference, int menuItem) throws Exception {
        // A bare Activity acts as the caller, so the intent that MessageView.start sends can be
        // read from its shadow.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<MessageReference> references = new ArrayList<MessageReference>();
        references.add(reference);
        MessageView.start(list, reference, references, null);
        MessageView reader = Robolectric.buildActivity(MessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        SingleMessageView view = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // The mail counts as shown once its web view has received HTML through
        // loadDataWithBaseURL.
        waitFor("the mail is shown", () -> shadowOf(view.webView).getLastLoadDataWithBaseURL() != null);
        reader.findViewById(IdRes.btn_reply).performClick();
        // The reply button opens a dialog list. The entry whose text equals the wanted menu string
        // is clicked. If no entry matches, no activity is started and the next line fails.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(IdRes.dialogList);
        String wanted = app.getString(menuItem);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (wanted.equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, 0);
            }
        }
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(MessageCompose.class.getName(), intent.getComponent().getClassName());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        // Idling lets the compose screen fill in the recipients and the quote before the caller
        // types.
        shadowOf(Looper.getMainLooper()).idle();
        return compose;
    }

    /** The mail with the subject that GreenMail received (20 s at most). */
    private MimeMessage arrived(String subject) throws Exception {
        // The deadline is 20000 ms, checked every 50 ms. Idling the main looper each round lets
        // posted UI work run while the send goes on. When time runs out, AssertionError fails the
        // test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (MimeMessage m : greenMail.getReceivedMessages()) {
                if (subject.equals(m.getSubject())) {
                    return m;
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no mail arrived with subject " + subject);
    }

    private static TextView findText(View view, String text) {
        // Checks this view before its children, so the first view in depth-first order whose whole
        // text equals the text wins. The result is null when there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Leaves the compose screen and keeps the mail when asked: the draft is saved. */
    private void keepOnLeaving(MessageCompose compose) {
        // The back press opens the dialog that asks whether to keep the mail. Its keep button is
        // found by the compose_save text.
        compose.onBackPressed();
        TextView keep = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(StringRes.compose_save));
        assertNotNull(keep);
        keep.performClick();
        // Idling runs the save that the click posted, before the caller checks the server or the
        // folder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the only draft of the drafts folder from the main screen in the compose screen. */
    private MessageCompose openDraft(String subject) throws Exception {
        // The subject parameter is only used to wait until the draft has loaded. The folder must
        // list exactly one mail row.
        Intent folder = MainFunctionActivity.folderIntent(app, account.getUuid(), account.getDraftsFolderName());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, folder).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) main.findViewById(IdRes.mail_list);
        waitFor("the draft is listed", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MessageCompose.class.getName(), next.getComponent().getClassName());
        MessageCompose edit = Robolectric.buildActivity(MessageCompose.class, next).setup().get();
        waitFor("the draft is loaded", () -> subject.equals(((TextView) edit.findViewById(IdRes.subject)).getText().toString()));
        return edit;
    }

    /** The subjects of the messages in a server folder. */
    private static String subjects(javax.mail.Folder folder) {
        // The folder is opened read-only on each call and closed without expunging, so every poll
        // sees the server's current state.
        ArrayList<String> out = new ArrayList<String>();
        try {
            if (folder.exists()) {
                folder.open(javax.mail.Folder.READ_ONLY);
                try {
                    for (Message m : folder.getMessages()) {
                        out.add(m.getSubject());
                    }
                } finally {
                    folder.close(false);
                }
            }
        } catch (javax.mail.MessagingException e) {
            // An error comes back as text. It never equals a subject list, so a waitFor on the
            // result keeps polling.
            return e.toString();
        }
        return out.toString();
    }

    /** Opens the compose screen the way the app does, from one of its screens. */
    private MessageCompose openCompose() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // actionCompose starts the compose screen with the account, as the app's own screens do.
        MessageCompose.actionCompose(from, account);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MessageCompose.class.getName(), intent.getComponent().getClassName());
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        assertFalse(compose.isFinishing());
        return compose;
    }

    /** Types into a recipient field; the separator turns the text into a bubble. */
    private static void type(Activity activity, int bubblesId, String text) {
        Text2BubblesViewGroup bubbles = (Text2BubblesViewGroup) activity.findViewById(bubblesId);
        // Setting the text runs the field's listeners, and idling lets a comma-made bubble appear.
        bubbles.getInputField().setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body editor is a web page; what is typed there reaches the app through its callback URL. */
    private static void typeBody(Activity activity, String html) {
        WebView body = (WebView) activity.findViewById(IdRes.toolbarview);
        // No page runs in the JVM. The test calls the web view client directly with the
        // we-callback URL carrying the encoded HTML, as the editor page would.
        body.getWebViewClient().shouldOverrideUrlLoading(body, "we-callback://" + Uri.encode(html));
    }

    private static void pressSend(Activity activity) {
        // The action button of the screen's action bar is the send button.
        NavigationActionBar bar = (NavigationActionBar) activity.findViewById(IdRes.actionBar);
        bar.getActionButton().performClick();
        // Send runs 50 ms after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Whether GreenMail holds at least count messages within the time (they may come before the wait starts). */
    private boolean received(int count, long millis) throws InterruptedException {
        // Unlike arrived, this does not idle the main looper, and it returns as soon as the count
        // is reached. For example, received(2, 20000) returns true once both copies of a
        // two-recipient mail are stored.
        long end = System.currentTimeMillis() + millis;
        while (greenMail.getReceivedMessages().length < count) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** A free port of 127.0.0.1, at least 3000. */
    private static int freePort() throws Exception {
        while (true) {
            // Port 0 asks the system for a free port with a backlog of 1. Ports below 3000 are
            // drawn again. The socket closes at the end of the try, so the port is free but not
            // held.
            try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                if (s.getLocalPort() >= 3000) {
                    return s.getLocalPort();
                }
            }
        }
    }

    private static String allText(Part part) throws Exception {
        // Collects the text of every part, depth first and in order. Content that is not a String,
        // such as a stream, adds nothing.
        Object content = part.getContent();
        if (content instanceof Multipart) {
            StringBuilder sb = new StringBuilder();
            Multipart mp = (Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                sb.append(allText(mp.getBodyPart(i)));
            }
            return sb.toString();
        }
        return content instanceof String ? (String) content : "";
    }

    private static Part findAttachment(Part part) throws Exception {
        // Returns the first part, depth first, whose disposition is attachment in any letter case.
        // A null disposition does not match.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return part;
        }
        Object content = part.getContent();
        if (content instanceof Multipart) {
            Multipart mp = (Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                Part found = findAttachment(mp.getBodyPart(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        // Returns true as soon as any TextView's text in the view tree contains the text as a
        // substring.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
