/*
 * Drives a full read-and-reply flow through real activities under Robolectric against a GreenMail
 * server that is rebuilt for each test. The setup screen is filled in with the server's fixed IMAP
 * and SMTP ports, and the main screen then syncs and lists the mail. The test taps the list row,
 * builds the reading screen from the intent that tap records, and checks the header, web view and
 * attachment list. Finally it picks reply in the reply dialog and checks that the compose intent's
 * message reference resolves to the stored message in the account's local store.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.enterServers;
import static com.cyrovio.mailapp.TestSupport.layOut;
import static com.cyrovio.mailapp.TestSupport.startedMainScreen;
import static com.cyrovio.mailapp.TestSupport.tap;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.view.MessageHeader;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reading a mail: the first account, added by hand on the setup screen, is an IMAP account on a
 * GreenMail server that holds a mail with an attachment; the main screen lists it, a tap on its row
 * opens the reading screen, which shows subject, body and attachment, and its reply hands the
 * message over to the compose screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMessageTest {
    /**
     * Login and recipient of the one delivered mail; the same value is entered as the address on
     * the setup screen.
     */
    private static final String EMAIL = "reader@mail.example";
    private static final String SUBJECT = "Quarterly figures";
    private static final String BODY = "The figures of the quarter are attached.";
    /**
     * Name given to the attachment part; the reading screen's attachment adapter and row must both
     * show it.
     */
    private static final String FILE = "figures.txt";

    /**
     * A new server for each test, started before the test and stopped after it.
     */
    private GreenMail greenMail;

    /**
     * Uses fixed ports 3143 for IMAP and 3025 for SMTP, the same numbers the test passes to
     * enterServers.
     */
    @Before
    public void startMailServer() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("sender@mail.example", "Sender"));
        mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject(SUBJECT);
        MimeBodyPart text = new MimeBodyPart();
        text.setText(BODY, "utf-8");
        // The second part is marked as an attachment with a file name. That makes the mail a
        // two-part multipart where only this part should appear in the reader's attachment list.
        MimeBodyPart file = new MimeBodyPart();
        file.setText("north 12\nsouth 30\n", "utf-8");
        file.setFileName(FILE);
        file.setDisposition(MimeBodyPart.ATTACHMENT);
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(text);
        multipart.addBodyPart(file);
        mail.setContent(multipart);
        // saveChanges updates the MIME headers, including the multipart boundary, before the mail
        // is delivered.
        mail.saveChanges();
        // The password "secret" matches the one the test enters on the setup screen.
        greenMail.setUser(EMAIL, EMAIL, "secret").deliver(mail);
    }

    /**
     * Stops the server after each test, so the next test can bind the same fixed ports again.
     */
    @After
    public void stopMailServer() {
        greenMail.stop();
    }

    /**
     * Each screen is built from the intent the previous one recorded, because Robolectric records
     * started activities instead of launching them.
     */
    @Test
    public void showsTheMailAndRepliesToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first account, added by hand on the setup screen; the setup opens the main screen.
        MailSetCustomActivity setup = enterServers(app, EMAIL, "secret", false, 3143, 3025);
        // The setup screen finishing is taken as the sign that its server check passed.
        waitFor("the server check passes", setup::isFinishing);
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, startedMainScreen(app)).setup().get();
        ListView list = (ListView) main.findViewById(IdRes.mail_list);
        // A count above headers plus footers means at least one mail row is present.
        waitFor("the list shows the mail", () -> list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Lays out the view tree so that the list has child views that getChildAt can return.
        layOut(main.getWindow().getDecorView());
        // The first mail sits at adapter position headerCount, and its child index is that
        // position minus the first visible position: one header and first visible 0 give child 1.
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals(SUBJECT, ((TextView) row.findViewById(IdRes.Ml)).getText().toString());

        // A tap on the mail's row opens the reading screen, which shows the mail.
        tap(row);
        // Reads the recorded start that the tap produced and builds the reading screen from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageView.class.getName(), open.getComponent().getClassName());
        MessageView reader = Robolectric.buildActivity(MessageView.class, open).setup().get();
        assertFalse(reader.isFinishing());
        final SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        final ShadowWebView web = shadowOf(messageView.webView);
        // Waits for both the attachment adapter and the web view's loaded body, which fill in
        // independently.
        waitFor("the reader shows the mail", () -> messageView.adapter.getCount() > 0 && web.getLastLoadDataWithBaseURL() != null);

        MessageHeader header = (MessageHeader) reader.findViewById(IdRes.header_container);
        assertEquals(SUBJECT, ((TextView) header.getChildAt(0)).getText().toString());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains(BODY));
        // Only the attachment part is counted; the text part does not appear in the attachment
        // adapter.
        assertEquals(1, messageView.adapter.getCount());
        assertEquals(FILE, ((SingleMessageView.AttachmentInfo) messageView.adapter.getItem(0)).name);
        TextView attachmentName = (TextView) messageView.attachmentList.findViewById(IdRes.attachment_name);
        assertEquals(FILE, attachmentName.getText().toString());

        // Reply: the bottom bar's reply button offers reply (first) and forward.
        reader.findViewById(IdRes.btn_reply).performClick();
        // The reply button opens a dialog whose list holds the choices; item 0 is expected to be
        // reply.
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = (ListView) menu.findViewById(IdRes.dialogList);
        assertEquals(app.getString(StringRes.menu_reply), items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        Intent compose = shadowOf(reader).getNextStartedActivity();
        assertNotNull(compose);
        assertEquals(MessageCompose.class.getName(), compose.getComponent().getClassName());
        // The compose intent carries the reply action as a string extra.
        assertEquals("com.cyrovio.mailapp.intent.action.REPLY", compose.getStringExtra("action_extra_str"));
        // The compose screen quotes the message this reference names.
        MessageReference quoted = (MessageReference) compose.getParcelableExtra("message_reference");
        // Resolves the reference's account, folder and uid in the local store. The folder must be
        // opened before getMessage, and the message's text must contain the body that was sent.
        Account account = Preferences.getPreferences(app).getAccount(quoted.accountUuid);
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(quoted.folderName);
        inbox.open(Folder.OpenMode.READ_WRITE);
        assertTrue(inbox.getMessage(quoted.uid).getTextForDisplay().contains(BODY));
    }
}
