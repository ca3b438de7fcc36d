/*
 * Drives the app from its splash screen and account setup against a local GreenMail server, and
 * checks two background paths. In the first, report records are queued in the app's SQLite report
 * database and later sent to StandInServer. In the second, per-account traffic totals are stored
 * in shared preferences when the traffic service's alarm fires. ReportManager's private timeoutMs
 * is shortened through reflection and put back after each test, because the manager is one shared
 * instance. waitFor moves Robolectric's main looper clock in step with real time, so timed work in
 * the app and the background network threads both progress while a condition is polled.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.report.ReportManager;
import com.cyrovio.mailapp.service.TrafficStatsAddtoDbService;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.service.BootReceiver;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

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
 * Reports: the start report (from the splash) and the login report (from account setup against
 * GreenMail) are queued in the report DB; while the report stand-in is down they stay there after
 * a failed try, and once it is up the queue sends them. Traffic: the bytes of an account's mail sync
 * are stored for that account when the traffic service's alarm goes off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReportsTest {
    /**
     * Used as the GreenMail login and address, the alias expected in the login report, and the key
     * under which traffic is stored.
     */
    private static final String EMAIL = "report.user@greenmail.test";
    private GreenMail greenMail;
    private StandInServer server;
    private Application app;
    /**
     * Reflective handle on ReportManager's private timeoutMs; appIdle keeps the value found before
     * any test changed it.
     */
    private Field idle;
    private int appIdle;

    @Before
    public void setUp() throws Exception {
        // Read before a test overwrites it, so tearDown can put the app's own value back on the
        // singleton for later tests.
        idle = ReportManager.class.getDeclaredField("timeoutMs");
        idle.setAccessible(true);
        appIdle = idle.getInt(ReportManager.getInstance());
        // These ports must match the ones typed into the manual server fields in startAndLogIn:
        // 3143 for IMAP and 3025 for SMTP.
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, "secret");
        // Constructed but not started, so report uploads fail until a test calls server.start();
        // tearDown stops it either way.
        server = new StandInServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even after a failed test, so the shortened wait never carries over on
        // the singleton.
        idle.setInt(ReportManager.getInstance(), appIdle);
        greenMail.stop();
        server.stop();
    }

    @Test
    public void startAndLoginReportsWaitInTheDbWhileTheServerIsDownThenAreSent() throws Exception {
        // The queue retries failed records after it has been idle (3 minutes in the app); shortened here.
        idle.setInt(ReportManager.getInstance(), 4000);

        // The splash screen queues the start record and the finished login queues the login
        // record.
        startAndLogIn();

        // Both records wait in the DB after a failed try.
        waitFor("start and login records tried", () -> {
            // Keys are record types (100 for the start record, 101 for the login record, as the
            // wait's message pairs them). A retry count above zero shows that a send was tried and
            // failed while the server was down.
            Map<Integer, Integer> q = queued();
            return q.getOrDefault(100, 0) > 0 && q.getOrDefault(101, 0) > 0;
        });
        // Nothing can have arrived yet, because the server has not been started.
        assertTrue(server.report.received.isEmpty());

        // Once the server listens, the queue's next retry after its 4000 ms idle wait sends both
        // records.
        server.start();
        waitFor("reports sent", () -> !server.report.received("clientStartStat").isEmpty()
                && !server.report.received("addUserStat").isEmpty());
        // The first login report's text must carry the account address as aliasName and the app's
        // version name.
        String login = server.report.received("addUserStat").get(0);
        assertTrue(login, login.contains("aliasName=" + EMAIL));
        assertTrue(login, login.contains("version=" + CommonUtils.getVersionName(app)));
        // Sent records leave the table, so both types must disappear from queued().
        waitFor("queue emptied", () -> !queued().containsKey(100) && !queued().containsKey(101));
        // Exactly one start report shows that the record was not sent again by a later retry once
        // it had gone through.
        assertEquals(1, server.report.received("clientStartStat").size());
    }

    @Test
    public void trafficOfAnAccountsSyncIsStoredForTheAccount() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each appended line is 47 characters with its CRLF, so 639 lines give 30033 characters,
        // the first length not below 30000; the final check compares the stored bytes with this
        // length.
        while (text.length() < 30000) {
            text.append("A line of the long mail that the sync brings.\r\n");
        }
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("friend@mail.example"));
        mail.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject("Long mail");
        mail.setText(text.toString(), "us-ascii");
        // Delivered straight into the GreenMail mailbox without SMTP, so the mail is already in
        // the inbox when the account is set up.
        greenMail.getUserManager().getUserByEmail(EMAIL).deliver(mail);
        startAndLogIn();

        // The main screen the setup opens syncs the inbox and turns the traffic services on.
        Intent main = shadowOf(app).getNextStartedActivity();
        // Screens started earlier by the splash and setup are skipped until the main screen's
        // intent is reached.
        while (!MainFunctionActivity.class.getName().equals(main.getComponent().getClassName())) {
            main = shadowOf(app).getNextStartedActivity();
        }
        Robolectric.buildActivity(MainFunctionActivity.class, main).setup();
        Account account = Preferences.getPreferences(app).getAccounts()[0];
        waitFor("inbox synced", () -> {
            try {
                // Opening the local store or folder may throw while the sync is still setting up;
                // that counts as not synced yet, and the wait polls again.
                return account.getLocalStore().getFolder(account.getInboxFolderName()).getMessageCount() == 1;
            } catch (Exception e) {
                return false;
            }
        });

        // The traffic service's 10-minute alarm goes off: the traffic so far is stored for the active account.
        runTrafficService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PendingIntent[] alarm = new PendingIntent[1];
        waitFor("traffic alarm set", () -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                // Each scheduled PendingIntent wraps an intent whose real target rides under
                // BootReceiver.ALARMED_INTENT; alarms without that extra, or aimed at other
                // components, are passed over.
                Intent fired = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
                Intent alarmed = fired == null ? null : fired.getParcelableExtra(BootReceiver.ALARMED_INTENT);
                if (alarmed != null && TrafficStatsAddtoDbService.class.getName().equals(alarmed.getComponent().getClassName())) {
                    // If several alarms match, the last one listed is kept.
                    alarm[0] = a.operation;
                }
            }
            return alarm[0] != null;
        });
        // Fires the alarm by hand. Idling the looper delivers it, and the second runTrafficService
        // runs the service start it asked for, which stores the traffic.
        alarm[0].send();
        shadowOf(Looper.getMainLooper()).idle();
        runTrafficService();
        // Two comma-separated byte counts are kept under the address; the default "0,0" makes a
        // missing entry fail the size check instead of throwing.
        String[] stored = app.getSharedPreferences("flow_stats", Context.MODE_PRIVATE).getString(EMAIL, "0,0").split(",");
        long bytes = Long.parseLong(stored[0]) + Long.parseLong(stored[1]);
        // The sum must exceed the body's 30033 characters, which shows the synced mail's bytes
        // were counted.
        assertTrue("stored " + bytes, bytes > text.length());
    }

    /** From the app's start, logs in as the account setup screen does (address, password, manual IMAP server). */
    private void startAndLogIn() throws Exception {
        // Passes the start prompts through the shared helper, then builds the splash screen, which
        // queues the start report.
        passStartPrompts(app);
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent start = new Intent(app, MailSetCustomActivity.class).putExtra("mailbox_id", 7);
        MailSetCustomActivity setup = Robolectric.buildActivity(MailSetCustomActivity.class, start).setup().get();
        ((EditText) setup.findViewById(IdRes.mailset_input_email_account)).setText(EMAIL);
        ((EditText) setup.findViewById(IdRes.mailset_input_email_password)).setText("secret");
        // Clicked before the host and port fields are filled, so the values land on the manual
        // server form.
        setup.findViewById(IdRes.server_setup_manual_link).performClick();
        ((EditText) setup.findViewById(IdRes.server_incoming_host)).setText("127.0.0.1");
        ((EditText) setup.findViewById(IdRes.server_incoming_port)).setText("3143");
        ((EditText) setup.findViewById(IdRes.server_outgoing_host)).setText("127.0.0.1");
        ((EditText) setup.findViewById(IdRes.server_outgoing_port)).setText("3025");
        ((NavigationActionBar) setup.findViewById(IdRes.mailset_custom_nab)).getRightButton().performClick();
        // A finishing setup screen marks the end of the login; otherwise waitFor fails after 30 s.
        waitFor("login", setup::isFinishing);
    }

    /** Runs the traffic service for the starts the app asked for. */
    private void runTrafficService() {
        // Drains every started service from the shadow application and drops starts for other
        // services. Each traffic service start gets a new service instance, created and run with
        // start id 1.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (TrafficStatsAddtoDbService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(TrafficStatsAddtoDbService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** Type -> retry count of the queued report records. */
    private Map<Integer, Integer> queued() {
        // A type listed twice would overwrite its earlier count, so the map holds one count per
        // type.
        Map<Integer, Integer> map = new HashMap<>();
        // Opened read-only on each call; try-with-resources closes both the database and the
        // cursor.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ReportMessageDB").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("select type, retryTimes from ReportMessage_Table", null)) {
            while (c.moveToNext()) {
                map.put(c.getInt(0), c.getInt(1));
            }
        } catch (RuntimeException e) {
            // not created yet
        }
        // An empty map means the database or table does not exist yet, which the callers treat as
        // nothing queued.
        return map;
    }

    /** Waits with the looper's clock (which the queue's idle wait reads) kept in step with real time. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 30 s limit is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        // Runs work that is already due on the main looper before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The timeout message includes the current queue map, to show which records were
                // left.
                fail("timed out: " + what + " " + queued());
            }
            // Each round sleeps 50 ms of real time and then moves the looper clock 50 ms. Delays
            // the app schedules, such as the queue's 4000 ms idle wait, then expire at about real
            // pace while background threads keep running.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
