package com.cyrovio.mailapp;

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
import android.widget.TextView;

import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageSignatureSetupActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The compose screen sends through the mail engine to a GreenMail server started here (SMTP and
 * POP3 on free ports of 127.0.0.1): a new mail with To, Cc, subject, body and signature arrives; a
 * file shared from another app (ACTION_SEND) arrives attached; an invalid recipient is refused
 * with the app's own message and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeSendTest {
    private static final String SENDER = "sender@example.test";
    private static final String PASSWORD = "secret";

    private GreenMail greenMail;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        int smtpPort = freePort();
        int pop3Port = freePort();
        while (pop3Port == smtpPort) {
            pop3Port = freePort();
        }
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        greenMail.start();
        greenMail.setUser(SENDER, SENDER, PASSWORD);

        // The account as the setup screens make it: engine preferences, store and transport URIs.
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        account = prefs.newAccount();
        account.setName("Sender");
        account.i(SENDER);
        account.setDescription(SENDER);
        account.setSignature("Regards from the compose test");
        account.w("pop3://" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + pop3Port);
        account.z("smtp://" + Uri.encode(SENDER) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + smtpPort);
        account.save(prefs);
        prefs.setDefaultAccount(account);
        // Settings: each account's own signature is used.
        MessageSignatureSetupActivity.saveIsAccountsSignature(true);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void newMailArrivesWithToCcSubjectBodyAndSignature() throws Exception {
        MessageCompose compose = openCompose();
        type(compose, IdRes.cc_bcc, "receiver@example.test,");
        // Cc starts folded behind the sender label; tapping it opens the Cc field.
        compose.findViewById(IdRes.signature_btn).performClick();
        type(compose, IdRes.signature, "copy@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Quarterly figures");
        typeBody(compose, "<p>Hello from the compose screen</p>");

        pressSend(compose);

        assertTrue("mail arrives for To and Cc", received(2, 20000));
        MimeMessage sent = greenMail.getReceivedMessages()[0];
        assertEquals("Quarterly figures", sent.getSubject());
        assertEquals(SENDER, ((javax.mail.internet.InternetAddress) sent.getFrom()[0]).getAddress());
        assertEquals("receiver@example.test", ((javax.mail.internet.InternetAddress) sent.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("copy@example.test", ((javax.mail.internet.InternetAddress) sent.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        String text = allText(sent);
        assertTrue(text, text.contains("Hello from the compose screen"));
        assertTrue(text, text.contains("Regards from the compose test"));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void fileSharedFromAnotherAppArrivesAttached() throws Exception {
        File file = new File(app.getFilesDir(), "minutes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        }
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .putExtra(Intent.EXTRA_SUBJECT, "Shared minutes");
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, share).setup().get();
        assertFalse(compose.isFinishing());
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
        type(compose, IdRes.cc_bcc, "not-an-address,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Never sent");
        typeBody(compose, "<p>nothing</p>");

        pressSend(compose);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the app shows why", dialog);
        assertTrue(dialog.isShowing());
        String expected = app.getString(StringRes.address_list_message, "\"not-an-address\"");
        assertTrue("dialog says " + expected, containsText(dialog.getWindow().getDecorView(), expected));
        assertFalse(compose.isFinishing());
        assertFalse(received(1, 3000));
    }

    /** Opens the compose screen the way the app does, from one of its screens. */
    private MessageCompose openCompose() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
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
        bubbles.getInputField().setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body editor is a web page; what is typed there reaches the app through its callback URL. */
    private static void typeBody(Activity activity, String html) {
        WebView body = (WebView) activity.findViewById(IdRes.toolbarview);
        body.getWebViewClient().shouldOverrideUrlLoading(body, "we-callback://" + Uri.encode(html));
    }

    private static void pressSend(Activity activity) {
        NavigationActionBar bar = (NavigationActionBar) activity.findViewById(IdRes.actionBar);
        bar.getActionButton().performClick();
        // Send runs 50 ms after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Whether GreenMail holds at least count messages within the time (they may come before the wait starts). */
    private boolean received(int count, long millis) throws InterruptedException {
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
            try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                if (s.getLocalPort() >= 3000) {
                    return s.getLocalPort();
                }
            }
        }
    }

    private static String allText(Part part) throws Exception {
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
