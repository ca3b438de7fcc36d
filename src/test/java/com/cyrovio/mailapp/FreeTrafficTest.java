/*
 * Robolectric tests that drive the app's free-traffic and QoS features against a local GreenMail
 * IMAP server and a StandInServer that also runs a flow proxy. setUp starts both servers and
 * registers the phone number's order in the server's MailAPI data and in its proxy. It also adds a
 * default IMAP account whose number the app can read from shared preferences. The first test fires
 * a connectivity broadcast so the app keeps the order, toggles the settings checkbox, and reads
 * the proxy's relayed list to see which hosts went through it. The second turns the QoS switch on,
 * walks the splash into the main screen and fires the speed-up alarm on LTE. tearDown stops the
 * servers in the reverse of their start order.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.cn21.android.utils.task.DirectionalFlowTask;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.qos.QosSpeedupAlarmReceiver;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import app.calendar.CalendarManager;
import app.flowcontrol.ProxyFlowControl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandInServer;

/**
 * Free traffic: on a mobile network the app finds the 189 number's order (VIP check, access token,
 * order server of the stand-in); switched on in settings, mail (IMAP of a GreenMail server) and MailAPI
 * calls go through the order's proxy (the stand-in's local SOCKS5 / HTTP proxy); switched off, they don't.
 * QoS: with the service's switch on, a 189 user moving onto LTE gets the speed-up requested.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FreeTrafficTest {
    /**
     * PHONE is both the key of the flowOrders map and the local part of EMAIL, so the order the
     * app looks up and the account refer to one number.
     */
    private static final String PHONE = "13300000007";
    private static final String EMAIL = PHONE + "@189.cn";

    private GreenMail greenMail;
    /**
     * Found free in setUp; the account's store URI and the proxy's expected relayed entry
     * "localhost:<port>" both use it.
     */
    private int imapPort;
    private StandInServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed at once so GreenMail
        // can bind that port itself.
        ServerSocket free = new ServerSocket(0);
        imapPort = free.getLocalPort();
        free.close();
        greenMail = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        // A mail in the inbox before the app starts gives the main screen's sync something to
        // fetch over IMAP, which is the traffic the proxy is later checked for.
        deliver("Route check");
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        // The proxy gets the same order id that the flowOrders map below gives PHONE, together
        // with the app's package name.
        server.flowProxy.setOrder("order-7", "key-7", app.getPackageName());
        server.flowProxy.start();
        server.start();
        JsonObject orders = new JsonObject();
        orders.addProperty(PHONE, "order-7");
        // Stored with a null user, unlike the per-address puts in the QoS test; inside, the map is
        // keyed by phone number.
        server.mailApi.put(null, "flowOrders", orders);

        Preferences prefs = Preferences.getPreferences(app);
        // The address is URI-encoded because its '@' would otherwise end the user part of the
        // store URI.
        account = addAccount(app, EMAIL, "imap://PLAIN:" + Uri.encode(EMAIL) + ":secret@127.0.0.1:" + imapPort);
        prefs.setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
        // The 189 account's number, as its login leaves it.
        app.getSharedPreferences("REPORT_INFO", 0).edit().putString("Main" + EMAIL, PHONE).commit();
    }

    @After
    public void tearDown() throws Exception {
        // The servers are stopped in the reverse of the order setUp started them.
        server.stop();
        server.flowProxy.stop();
        greenMail.stop();
    }

    private void deliver(String subject) throws Exception {
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("friend@mail.example"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject(subject);
        mail.setText("Text of " + subject, "utf-8");
        // setUp and each later call run setUp with the same login and the password "secret" that
        // the account's store URI carries, then put the mail in that user's inbox.
        greenMail.setUser(EMAIL, EMAIL, "secret").deliver(mail);
    }

    @Test
    public void freeTrafficSwitchRoutesMailAndApiThroughTheProxy() throws Exception {
        // The network turns mobile: the app asks whether the number has an order and keeps it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls the static order check until the broadcast's work has stored an order.
        waitFor("the order is kept", DirectionalFlowTask::hasEffectiveOrder);

        // A plain activity only serves as the caller of Accounts.start, so the intent it started
        // can be read back from its shadow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts settings = Robolectric.buildActivity(Accounts.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Free traffic is on by default, so the kept order opened the proxy; switched off and on again in settings.
        CheckBox freeTraffic = (CheckBox) settings.findViewById(IdRes.free_flow_check);
        assertTrue(freeTraffic.isChecked());
        freeTraffic.performClick();
        // Clicking off must drop both the proxy state and the app-wide flag, and clicking again
        // must restore both, so the switch is checked in both directions rather than only at its
        // default.
        assertFalse(ProxyFlowControl.isProxyOpened2());
        assertFalse(Mail189App.openFreeFlow);
        freeTraffic.performClick();
        assertTrue(ProxyFlowControl.isProxyOpened2());
        assertTrue(Mail189App.openFreeFlow);

        // Mail (IMAP), MailAPI (the gateway) and web requests (the activity page check) of the main screen.
        Intent main = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
        Robolectric.buildActivity(MainFunctionActivity.class, main).setup();
        // Relayed entries are host:port strings; the IMAP connection shows up as localhost with
        // the port chosen in setUp.
        waitFor("mail goes through the proxy", () -> server.flowProxy.relayed.contains("localhost:" + imapPort));
        waitFor("API calls go through the proxy", () -> server.flowProxy.relayed.contains("api.gateway-host.example:443"));
        waitFor("web requests go through the proxy", () -> server.flowProxy.relayed.contains("activity.example:443"));

        // Switched off for the second half: the same main screen must now send nothing through the
        // proxy.
        freeTraffic.performClick();
        assertFalse(ProxyFlowControl.isProxyOpened2());
        assertFalse(Mail189App.openFreeFlow);
        // Clearing the list before the second main screen means any entry seen afterwards comes
        // from traffic made with the switch off.
        server.flowProxy.relayed.clear();
        Robolectric.buildActivity(MainFunctionActivity.class, main).setup();
        // With nothing to wait for, the test lets about three seconds pass (30 × 100 ms) and idles
        // the main looper each time so the screen's posted work runs.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Comparing as lists makes a failure print the hosts that were relayed anyway.
        assertEquals(new ArrayList<String>(), new ArrayList<String>(server.flowProxy.relayed));
    }

    @Test
    public void qosSpeedUpIsRequestedForA189UserOnLte() throws Exception {
        // Gson's parser is lenient here, so unquoted keys and single-quoted values are accepted;
        // "switches" is stored for no particular user, while "qos" is stored under EMAIL.
        server.mailApi.put(null, "switches", new JsonParser().parse("{qos: '1'}"));
        server.mailApi.put(EMAIL, "qos", new JsonParser().parse("{visible: 1, turnOn: 1}"));
        // From the app's start: the splash fetches the service's switches, then opens the main screen.
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app-wide flag becomes true once the splash has fetched the switches.
        waitFor("the QoS switch is fetched", () -> Mail189App.qosSpeedup);
        // peek leaves the started intent queued, so the following getNextStartedActivity still
        // returns it.
        waitFor("the splash opens the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainFunctionActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // On LTE, the account's speed-up alarm goes off: the speed-up is asked with the device's address.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A one-element array, because the lambda below can only capture effectively final locals
        // and still needs to hand back the found PendingIntent.
        PendingIntent[] speedUp = new PendingIntent[1];
        waitFor("the speed-up alarm is set", () -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                // An alarm may carry no PendingIntent, so a null operation is skipped; the
                // shadow's saved intent is what sending the operation would deliver.
                Intent fires = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
                if (fires != null && fires.getComponent() != null
                        && QosSpeedupAlarmReceiver.class.getName().equals(fires.getComponent().getClassName())) {
                    // If several alarms target the receiver, the last one in the scheduled list is
                    // kept.
                    speedUp[0] = a.operation;
                }
            }
            return speedUp[0] != null;
        });
        // Sending the PendingIntent runs the receiver just as the alarm going off would.
        speedUp[0].send();
        // The MailAPI side records speedUpIp under EMAIL when the speed-up request reaches it.
        waitFor("the speed-up is requested", () -> server.mailApi.get(EMAIL, "speedUpIp") != null);
        waitFor("the speed-up is on", QosSpeedupManager::isSpeedupEnabled);
    }
}
