/*
 * Runs two Robolectric tests of new-mail notifications against real local servers. A mosquitto
 * broker process on a free port and a StandInServer are started once for the whole class, and the
 * broker's port and the server's push address are published as system properties before any
 * activity is built. The first test follows a push from device binding through the MQTT connection
 * to a tapped notification. It then kills the broker and starts it again on the same port to check
 * that the client reconnects. The second test delivers a mail to a GreenMail POP3 server and waits
 * for the notification that the main screen's sync posts.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;

import com.cn21.push.mqtt.MqttAsyncClientManager;
import com.cn21.push.service.NewPushMsgService;
import com.cn21.push.util.PushConstants;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.fsck.k9.Account;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.fsck.k9.Preferences;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * New-mail push: with an account, the splash page registers the device at the stand-in push
 * server (HTTP, in this JVM) and binds the account; the push service connects to a mosquitto
 * broker started here; a new-mail message published to the device's topic shows a notification,
 * and tapping it opens the account's inbox; when the broker restarts, the connection is made again
 * and pushes come through. Mail found by a sync of the main screen (GreenMail IMAP) is announced by
 * the new-mail notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Address of the account the first test adds; the bind request and both pushes must name this
     * same address for the notification to reach it.
     */
    private static final String EMAIL = "13300000000@189.cn";
    /**
     * The running broker process; startBroker replaces it when the first test restarts the broker,
     * and stopServers destroys whichever one is current.
     */
    private static Process broker;
    /**
     * Chosen once for the class, so the restarted broker listens on the same port the push client
     * was already using.
     */
    private static int mqttPort;
    private static StandInServer server;

    @BeforeClass
    public static void startServers() throws Exception {
        mqttPort = freePort();
        startBroker();
        System.setProperty("standin.mqtt.port", String.valueOf(mqttPort));
        server = new StandInServer(0, -1);
        server.start();
        System.setProperty("push.endpoint", "http://127.0.0.1:" + server.httpPort() + "/push/api/");
    }

    private static void startBroker() throws Exception {
        // Uses the absolute path when that file exists and otherwise leaves the lookup of the bare
        // name to the system PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Stderr is merged into stdout and all of it is discarded, so the broker can never block
        // on a full output pipe that nobody reads.
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(mqttPort)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls at most 100 times, 50 ms apart, which is about 5 seconds. If the port never
        // accepts, the method returns anyway and the later waits in the test are what fail.
        for (int i = 0; i < 100 && !accepts(mqttPort); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Runs once after all tests: closes the server's push side, stops the server, then kills the
     * broker.
     */
    @AfterClass
    public static void stopServers() throws Exception {
        server.push.close();
        server.stop();
        broker.destroy();
    }

    /**
     * Each step waits on an observable effect of the previous one (a bind record, a started
     * service, a subscription) before it goes on, because registration, connection and delivery
     * run on other threads.
     */
    @Test
    public void newMailPushShowsANotificationThatOpensTheInbox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = addAccount(app, EMAIL, null);
        prefs.setDefaultAccount(account);
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The splash page registers for push; the answer binds the account and starts the push service.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the server has recorded a request that starts with "bind " and contains the
        // account's address.
        waitFor("the account is bound", () -> server.push.received.stream().anyMatch(r -> r.startsWith("bind ") && r.contains(EMAIL)));
        // Robolectric only records the services the app starts. The loop drains that record until
        // it finds the one for NewPushMsgService, and the other intents it reads are dropped.
        Intent start = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null && start == null; i = shadowOf(app).getNextStartedService()) {
            start = NewPushMsgService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        }
        assertNotNull("the push service is started", start);
        // Builds the push service by hand from the captured intent and delivers one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(NewPushMsgService.class, start).create().startCommand(0, 1);
        // The test treats pubId being the same value as appId as the sign that the push connection
        // has subscribed.
        waitFor("the push connection subscribes", () -> PushConstants.pubId == PushConstants.appId);

        // Publishes one new-mail push (sender "Ann", subject "Lunch on Friday") and expects the
        // server to report 1.
        assertEquals(1, server.push.pushNewMail(EMAIL, "Ann", "Lunch on Friday", null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification shows", () -> newMail(nm) != null);
        Notification n = newMail(nm);
        assertEquals("Ann", shadowOf(n).getContentTitle().toString());
        assertEquals("Lunch on Friday", shadowOf(n).getContentText().toString());

        // Empties the record of started activities, so that the next read after the tap returns
        // only what the notification opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the splash page's own starts
        }
        // Sends the notification's pending intent, and idling the main looper then lets the
        // resulting activity start be recorded.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("tapping opens a screen", opened);
        assertEquals(MainFunctionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(account.getUuid(), opened.getStringExtra("account"));
        assertEquals(account.getInboxFolderName(), opened.getStringExtra("folder"));

        // A lost connection reconnects: the broker restarts, and the next push comes through again.
        MqttAsyncClient lost = MqttAsyncClientManager.getInstance().getClient();
        // The client held just before the kill is kept in lost, so the wait below can require a
        // different, connected client instance. waitFor lets the old process exit before the new
        // one binds the same port.
        broker.destroy();
        broker.waitFor();
        startBroker();
        waitFor("the push connection is made again", () -> {
            MqttAsyncClient c = MqttAsyncClientManager.getInstance().getClient();
            return c != null && c != lost && c.isConnected();
        });
        // Clears the first notification, so newMail can only find the one posted after the
        // reconnect.
        nm.cancelAll();
        assertEquals(1, server.push.pushNewMail(EMAIL, "Bob", "Minutes of Monday", null));
        waitFor("the notification shows after the reconnect", () -> newMail(nm) != null);
        assertEquals("Minutes of Monday", shadowOf(newMail(nm)).getContentText().toString());
    }

    @Test
    public void newMailFoundBySyncShowsTheNewMailNotification() throws Exception {
        // A POP3 account: an IMAP one's new mail is announced by the push of the mailbox reminder (isMailBoxEnabled).
        int pop3Port = freePort();
        GreenMail greenMail = new GreenMail(new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        greenMail.start();
        try {
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
            mail.setFrom(new InternetAddress("ann@mail.example", "Ann"));
            mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress("syncer@mail.example"));
            mail.setSubject("Agenda");
            mail.setText("see you", "utf-8");
            // Creates the mailbox user with the address as login and "secret" as password, then
            // puts the mail into it; the store URI carries the same credentials.
            greenMail.setUser("syncer@mail.example", "syncer@mail.example", "secret").deliver(mail);
            Application app = RuntimeEnvironment.getApplication();
            Account account = account(app, "syncer@mail.example", "pop3://" + Uri.encode("syncer@mail.example") + ":secret@127.0.0.1:" + pop3Port);

            // The main screen syncs the inbox; the new mail found there is announced.
            Intent intent = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
            Robolectric.buildActivity(MainFunctionActivity.class, intent).setup();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The new-mail notification is looked up by the account's number, which serves as its
            // notification id.
            waitFor("the new-mail notification shows", () -> shadowOf(nm).getNotification(account.getAccountNumber()) != null);
            Notification n = shadowOf(nm).getNotification(account.getAccountNumber());
            // The expected title is built from the same string resource with a count of 1 and the
            // account's address.
            assertEquals(app.getString(StringRes.notification_new_mail_title, 1, account.getEmail()), shadowOf(n).getContentTitle().toString());
            // On failure, the actual notification text is shown as the assertion message.
            assertTrue(shadowOf(n).getContentText().toString(), shadowOf(n).getContentText().toString().contains("Ann: Agenda"));
        } finally {
            // Runs even when an assertion fails, so the POP3 port is released.
            greenMail.stop();
        }
    }

    /**
     * Creates, names and saves an account with the given store URI and makes it the default one.
     */
    private static Account account(Application app, String email, String storeUri) {
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.setName("Tester");
        account.setEmail(email);
        account.setDescription(email);
        account.setStoreUri(storeUri);
        account.save(prefs);
        prefs.setDefaultAccount(account);
        return account;
    }

    /** The posted notification with a title (the push service's own foreground one has none), or null. */
    private static Notification newMail(NotificationManager nm) {
        // Returns the first titled notification in the order the shadow lists them.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (shadowOf(n).getContentTitle() != null) {
                return n;
            }
        }
        return null;
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed on leaving the try block, so
     * the returned port can be bound by the caller.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A successful connect means something listens on the port; the socket is closed at once, and
     * any exception counts as not listening.
     */
    private static boolean accepts(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
