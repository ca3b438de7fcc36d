/*
 * Sends mail from the compose screen to a GreenMail SMTP server on a free local port and checks
 * the notifications posted along the way. A custom NotificationManager shadow records each post
 * with a copy of its content view, so the progress shown at each moment can be inflated and read
 * later, after the app has changed or cancelled the notification. setUp saves a default account
 * whose transport points at that server. send drives the compose screen, result polls the record
 * for the send-result notification, and progressText reads one recorded sending notification.
 */
package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A mail sent from the compose screen to a GreenMail SMTP server started here shows the sending
 * notification with its progress and then the result: sent, or, with the server gone, failed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendNotificationTest.RecordingNotificationManager.class)
public class SendNotificationTest {
    private static final String SENDER = "sender@example.test";
    private static final String PASSWORD = "secret";

    /**
     * Every notification the app posts, in order, as it was when posted (a sent result is cancelled
     * right after posting, and the sending notification's views are one shared instance).
     */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Each entry is {Integer id, Notification, copied RemoteViews or null}, and result and
         * progressText read these positions by index. The list is static, so setUp and the test
         * clear it before each send.
         */
        static final List<Object[]> POSTED = new ArrayList<Object[]>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // The add here and the scan in result both lock the list, so a scan never runs in the
            // middle of an add.
            synchronized (POSTED) {
                POSTED.add(new Object[] {id, notification, notification.contentView == null ? null : notification.contentView.clone()});
            }
            // The call is still passed on, so the shadow's active notifications follow posts and
            // cancels for the getAllNotifications and getNotification checks.
            super.notify(tag, id, notification);
        }
    }

    private GreenMail greenMail;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        RecordingNotificationManager.POSTED.clear();
        int smtpPort = freePort();
        greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        greenMail.setUser(SENDER, SENDER, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        account = prefs.newAccount();
        account.setName("Sender");
        account.setEmail(SENDER);
        account.setDescription(SENDER);
        // The store URI names another free port on which nothing is started here; the sends below
        // use the transport URI.
        account.setStoreUri("pop3://" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + freePort());
        // Uri.encode escapes the @ in the address, so it stays in the user part of the URI and is
        // not read as the host separator.
        account.setTransportUri("smtp://" + Uri.encode(SENDER) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + smtpPort);
        account.save(prefs);
        prefs.setDefaultAccount(account);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void sendingShowsProgressThenSentOrFailed() throws Exception {
        send("Progress report");
        // result waits up to 20 s for the post with id -3000.
        Notification sent = result();
        assertEquals(app.getString(StringRes.send_mail_succeeded), sent.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Exactly one message reached GreenMail.
        assertEquals(1, greenMail.getReceivedMessages().length);
        // The progress notification went from 0% to 100% and is gone once the result is posted.
        assertEquals("0% 0", progressText(0));
        assertEquals("100% 100", progressText(RecordingNotificationManager.POSTED.size() - 2));
        // Neither the progress notification nor the sent result is still active.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // With the server stopped, the second send cannot connect and must end in the failed
        // result.
        greenMail.stop();
        // Cleared so that result finds this send's -3000 post and not the first send's.
        RecordingNotificationManager.POSTED.clear();
        send("Never arrives");
        Notification failed = result();
        assertEquals(app.getString(StringRes.send_mail_failed), failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A failure stays in the shade and opens the account's folder.
        assertEquals(failed, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-3000));
        assertTrue(failed.contentIntent != null);
    }

    /** Composes and sends a mail the way the app opens its compose screen. */
    private void send(String subject) {
        // A blank Activity acts as the caller; its shadow then gives up the compose intent it
        // started.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(from, account);
        Intent intent = shadowOf(from).getNextStartedActivity();
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        ((Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc)).getInputField().setText("receiver@example.test,");
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) compose.findViewById(IdRes.subject)).setText(subject);
        WebView body = (WebView) compose.findViewById(IdRes.toolbarview);
        // The HTML body goes in through the WebView client's URL callback, encoded into a
        // we-callback URL.
        body.getWebViewClient().shouldOverrideUrlLoading(body, "we-callback://" + Uri.encode("<p>text</p>"));
        ((NavigationActionBar) compose.findViewById(IdRes.actionBar)).getActionButton().performClick();
        // 200 ms of looper time lets the send begin; result waits for its outcome separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The send-result notification (id -3000), 20 s at most. */
    private Notification result() throws InterruptedException {
        // The deadline is in wall-clock time; each round sleeps 50 ms and then idles the main
        // looper, so posts queued on it run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (RecordingNotificationManager.POSTED) {
                for (Object[] posted : RecordingNotificationManager.POSTED) {
                    // The first recorded post with id -3000 is returned.
                    if ((Integer) posted[0] == -3000) {
                        return (Notification) posted[1];
                    }
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message gives the number of recorded posts, which tells "nothing posted" apart from
        // "only other ids posted".
        throw new AssertionError("no send result notification; posted " + RecordingNotificationManager.POSTED.size());
    }

    /** The progress text and bar of the index-th posted notification, which must be the sending one (-9000). */
    private String progressText(int index) {
        Object[] posted = RecordingNotificationManager.POSTED.get(index);
        assertEquals(-9000, posted[0]);
        // Inflates the recorded copy into a throwaway parent, so the views show the state at
        // posting time. The final update reads "100% 100": the progress text, a space, then the
        // bar's value.
        View shown = ((android.widget.RemoteViews) posted[2]).apply(app, new FrameLayout(app));
        assertTrue(((TextView) shown.findViewById(IdRes.sending_title)).getText().toString().startsWith(app.getString(StringRes.sending_mail)));
        return ((TextView) shown.findViewById(IdRes.sending_progress_text)).getText() + " "
                + ((ProgressBar) shown.findViewById(IdRes.sending_progress_bar)).getProgress();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port and the backlog is 1; the socket closes on return,
        // leaving the port for the caller to bind.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
