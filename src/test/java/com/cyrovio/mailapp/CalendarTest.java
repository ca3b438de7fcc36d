/*
 * Drives the app's calendar screens under Robolectric against a real CalDAV server and an IMAP
 * server, and checks the results both in the views and in the iCalendar text the server stores.
 * startServers brings up radicale and a StandInServer JVM once for the class, and stopServers ends
 * them, from @AfterClass or from a shutdown hook. setUp gives each test a fresh GreenMail server
 * holding one delivered mail, plus a saved IMAP account that is made active. The tests build each
 * started activity by hand from its intent and hand its result back with receiveResult; helpers
 * such as choose, pick, pickHour and next wrap those steps. Because the awaited work happens
 * partly off the main looper, waitFor alternates real sleeps with advancing that looper, while
 * putOnServer and serverCalendar talk HTTP straight to radicale.
 */
package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.calendar.CalendarManager;
import com.cn21.calendar.service.NotifityService;
import com.cn21.calendar.sync.CalendarAlarmReceiver;
import com.cn21.calendar.ui.activity.CalendarAccountActivity;
import com.cn21.calendar.ui.activity.CalendarRemindTypeChooseActivity;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cn21.calendar.ui.activity.EventViewActivity;
import com.cn21.calendar.ui.view.LunarView;
import com.cn21.calendar.ui.view.MonthPagerAdapter;
import com.cyrovio.mailapp.activity.Accounts;
import com.cn21.calendar.ui.activity.RemindOrRepeatChoiceListActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.NoCalendarAccountActivity;
import com.cyrovio.mailapp.activity.setup.CalendarReminderSetting;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The calendar against radicale (stubs/radicale/start.sh, started here on a free port), reached
 * the way the app reaches it: CALDAV_URL https://calendar.example/caldav/... resolves to this
 * machine through the run's hosts file, and the stand-in server, started here as its own process
 * on the HTTPS port of the run's settings (HTTPS servers fail inside the Robolectric JVM), passes
 * /caldav/ on to radicale. An event made in the edit screen with time, repeat and reminder is
 * saved and arrives on the server; the calendar tab shows the month with today marked and its
 * lunar dates, and, after its sync, an event made on the server, whose edit and deletion in the
 * app reach the server; when the automatic sync's alarm goes off, the schedule reminder names
 * today's event; the reminder time and sync range chosen in the calendar settings are kept; an
 * end before the start is refused; a chosen repeat stays when the editor is recreated; with no
 * calendar account, adding a mail's date to the calendar shows the no-account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Serves as the GreenMail login, the GreenMail mailbox and the account's address, so setUp has
     * to URL-encode it inside the IMAP store URI.
     */
    private static final String EMAIL = "planner@189.cn";
    private static final String PASSWORD = "secret";
    /**
     * Collection path on radicale, with a trailing slash so that putOnServer can append uid +
     * ".ics"; for example, uid server-1 becomes /caldav/principals/0_col_default/server-1.ics.
     * serverCalendar GETs the collection itself.
     */
    private static final String COLLECTION = "/caldav/principals/0_col_default/";

    private static File radicaleDir;
    /**
     * Port radicale listens on. The tests reach it directly over plain HTTP for seeding and
     * inspecting events.
     */
    private static int radicalePort;
    /**
     * Handle of the separate StandInServer JVM, so stopServers can destroy it. It stays null if
     * startServers failed before launching it.
     */
    private static Process standIn;

    /**
     * A new GreenMail per test, on a fresh port, so mail state never carries over between tests.
     */
    private GreenMail greenMail;
    private Application app;
    private Account account;
    /**
     * Last texts read from the reminder notification. JUnit makes a new instance per test, so the
     * map starts empty in each test.
     */
    private final Map<Integer, String> reminder = new HashMap<Integer, String>();

    @BeforeClass
    public static void startServers() throws Exception {
        // A temporary directory holds radicale's data, its pid file and standin.log, so repeated
        // runs don't share stored events.
        radicaleDir = Files.createTempDirectory("radicale").toFile();
        radicalePort = freePort();
        // The script receives the data directory and the port and must exit with 0. Exiting does
        // not mean radicale is listening yet, which is why waitForPort runs below.
        assertEquals(0, new ProcessBuilder("bash", "stubs/radicale/start.sh", radicaleDir.getPath(), "" + radicalePort)
                .inheritIO().start().waitFor());
        // Integer.getInteger falls back to 443 when the property is unset or not a number.
        int httpsPort = Integer.getInteger("standin.https.port", 443);
        // Launches a second JVM with this JVM's java binary and classpath, so StandInServer is
        // found without a separate build. The property points its /caldav/ forwarding at
        // radicale's plain-HTTP port. Its output, errors included, goes to standin.log, which the
        // loop below polls.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstandin.http.port=-1", "-Dstandin.https.port=" + httpsPort,
                "-Dstandin.caldav.url=http://127.0.0.1:" + radicalePort, "standin.StandInServer")
                .redirectErrorStream(true).redirectOutput(new File(radicaleDir, "standin.log")).start();
        // Also when the test JVM is ended early: the servers don't outlive it.
        Runtime.getRuntime().addShutdownHook(new Thread(CalendarTest::stopServers));
        // Only radicale is checked by port; the StandInServer process is judged by its log line
        // instead.
        waitForPort(radicalePort);
        // The StandInServer has started once its log contains the marker text. Each pass re-reads
        // the whole file.
        File log = new File(radicaleDir, "standin.log");
        // Polls every 100 ms for up to 30 s. The loop ends as soon as the marker appears.
        for (long end = System.currentTimeMillis() + 30000; !new String(Files.readAllBytes(log.toPath())).contains("stand-in server:"); Thread.sleep(100)) {
            // Fails at once if the process has died, and fails after 30 s otherwise. The message
            // includes the log so the cause shows in the test report.
            assertTrue("the stand-in server did not start: " + new String(Files.readAllBytes(log.toPath())),
                    standIn.isAlive() && System.currentTimeMillis() < end);
        }
    }

    /**
     * Also registered as a shutdown hook, so it can run twice; the second destroy and waitFor meet
     * an ended process and return.
     */
    @AfterClass
    public static void stopServers() {
        // Null when startServers failed before creating the process.
        if (standIn != null) {
            standIn.destroy();
            try {
                // Waits for the process to end, so the port is free before the JVM exits.
                standIn.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, and continues on to stop
                // radicale.
                Thread.currentThread().interrupt();
            }
        }
        // Any failure here, such as a missing pid file or an already-killed process on the second
        // run, is ignored.
        try {
            // The pid file is written by start.sh in radicale's data directory. It is trimmed
            // because it ends with a newline or spaces.
            String pid = new String(Files.readAllBytes(new File(radicaleDir, "pid").toPath())).trim();
            new ProcessBuilder("kill", pid).start().waitFor();
        } catch (Exception e) {
            // radicale did not start
        }
    }

    @Before
    public void setUp() throws Exception {
        // The device's clock (android.text.format.Time, SystemClock) shows today, as the servers' does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // IMAP port is picked per test, so a server from an earlier test cannot answer.
        int imapPort = freePort();
        greenMail = new GreenMail(new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        // A plain session with no properties is enough, since the message is delivered in memory
        // and not sent.
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("organizer@mail.example"));
        mail.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(EMAIL));
        mail.setSubject("Workshop");
        // The date and time in this text are what withNoCalendarAccountTheNoAccountScreenShows
        // passes to onScheduleClick.
        mail.setText("The workshop is on 2030-05-06 at 14:00.", "utf-8");
        // setUser creates the mailbox with login EMAIL and PASSWORD; deliver puts the message in
        // its inbox.
        greenMail.setUser(EMAIL, EMAIL, PASSWORD).deliver(mail);

        // The Robolectric application instance. It is cast to the app's own class further down.
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        // newAccount creates the account in Preferences; save makes it persistent so app code that
        // reloads accounts can find it.
        account = prefs.newAccount();
        account.setName("Planner");
        account.setEmail(EMAIL);
        // Uri.encode turns the '@' in the address into %40, so the only '@' left in the URI
        // separates the credentials from the host.
        account.setStoreUri("imap://PLAIN:" + Uri.encode(EMAIL) + ":" + PASSWORD + "@127.0.0.1:" + imapPort);
        // Must be saved before the UUID is handed to the application and to the activities below.
        account.save(prefs);
        ((Mail189App) app).setActiveAccount(account.getUuid());
    }

    /**
     * The account is detached from the calendar manager before its mail server goes away.
     */
    @After
    public void tearDown() {
        // The mail account goes away: its calendar stops syncing.
        CalendarManager.getInstance().switchAccount(account, new Account[0]);
        // The IMAP port becomes free again; the next test picks a new one with freePort.
        greenMail.stop();
    }

    /**
     * Full path from the editor to the server: title, description, start hour, repeat and reminder
     * must all show up in the stored VEVENT.
     */
    @Test
    public void anEventWithTimeRepeatAndReminderIsSavedAndSynced() throws Exception {
        // Creates the calendar account first; without it the editor has no calendar to save into
        // (compare withNoCalendarAccountTheNoAccountScreenShows).
        CalendarManager.getInstance().ensureAccount(account);
        // Opens the editor for a new event on tomorrow's date.
        EventEditActivity edit = openEditor().get();
        ((TextView) edit.findViewById(IdRes.V4)).setText("Project review");
        ((TextView) edit.findViewById(IdRes.k5)).setText("bring the figures");
        // Moving the start by +2 hours turns 08:00 into 10:00, and the end keeps its one-hour gap,
        // which DURATION:PT1H below confirms.
        pickHour(edit, IdRes.D4, 2); // start 08:00 -> 10:00, end follows to 11:00
        choose(edit, IdRes.r5, 1); // repeat: every day
        choose(edit, IdRes.o5, 5); // reminder: 1 hour before
        ((NavigationActionBar) edit.findViewById(IdRes.Q4)).getActionButton().performClick();
        // Saving finishes the editor after its work is done, so the test waits for isFinishing
        // rather than checking right after the click.
        waitFor("the event is saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The default -1 means the extra is missing, so this check requires a real event id.
        assertTrue(shadowOf(edit).getResultIntent().getLongExtra("event_id", -1) >= 0);

        // Waits for the sync to push the event, polling the server at most 30 s.
        waitFor("the event reaches the server", () -> serverCalendar().contains("SUMMARY:Project review"));
        // Stays null only if no VEVENT matches, which the wait above has ruled out.
        String ics = null;
        // iCalendar folds long lines as CRLF followed by a space; removing that sequence unfolds
        // them, so a long DESCRIPTION still matches as one string. Splitting on BEGIN:VEVENT
        // yields one chunk per event.
        for (String event : serverCalendar().replace("\r\n ", "").split("BEGIN:VEVENT")) {
            // Keeps the last chunk that contains the title.
            ics = event.contains("SUMMARY:Project review") ? event : ics;
        }
        // Expects a local time with no Z: tomorrow's date as YYYYMMDD followed by T100000, i.e.
        // the 10:00 set by pickHour.
        assertTrue(ics, ics.contains("DTSTART:" + tomorrow().format("%Y%m%d") + "T100000"));
        // One hour, the gap between start and end kept by the editor.
        assertTrue(ics, ics.contains("DURATION:PT1H"));
        // Entry 1 of the repeat list, which is daily.
        assertTrue(ics, ics.contains("RRULE:FREQ=DAILY"));
        // The alarm trigger one hour before the start, from reminder entry 5.
        assertTrue(ics, ics.contains("TRIGGER:-PT1H"));
        // The description reaches the server as well as the title.
        assertTrue(ics, ics.contains("DESCRIPTION:bring the figures"));
    }

    /**
     * Order matters: the reminder is turned off first and the start is moved afterwards, so the
     * test shows that a time change does not bring back a reminder.
     */
    @Test
    public void aReminderTurnedOffStaysOffWhenTheTimeIsChanged() throws Exception {
        // Same account setup as the first test, so the editor can save.
        CalendarManager.getInstance().ensureAccount(account);
        // Opens the editor for a new event on tomorrow's date.
        EventEditActivity edit = openEditor().get();
        ((TextView) edit.findViewById(IdRes.V4)).setText("Quiet hour");
        // Entry 0 of the reminder list switches the reminder off.
        choose(edit, IdRes.o5, 0); // reminder: none
        // The start change that must not bring the reminder back.
        pickHour(edit, IdRes.D4, 2); // start 08:00 -> 10:00
        ((NavigationActionBar) edit.findViewById(IdRes.Q4)).getActionButton().performClick();
        // The event must still arrive, or the absence of TRIGGER below would prove nothing.
        waitFor("the event reaches the server", () -> serverCalendar().contains("SUMMARY:Quiet hour"));
        // Unfolds and splits the server text into one chunk per VEVENT, as in the first test.
        for (String event : serverCalendar().replace("\r\n ", "").split("BEGIN:VEVENT")) {
            // Each VEVENT chunk is checked; only the one with this title may not contain TRIGGER.
            assertFalse(event, event.contains("SUMMARY:Quiet hour") && event.contains("TRIGGER"));
        }
    }

    /**
     * One scenario from the server to the app and back: sync a server event into the month, then
     * edit it and delete it from its detail screen.
     */
    @Test
    public void theCalendarTabShowsTheServersEventOfTodayAndItsEditAndDeleteReachTheServer() throws Exception {
        // Today at 12 o'clock, with the current minutes, so the event falls on today's date.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // putOnServer makes it a one-hour event.
        putOnServer("server-1", "Budget call", noon);

        // The main screen opens on the mail list; a tap on the calendar tab shows the month and
        // syncs it. The mail list's loading balls animate endlessly, so frames run only as the
        // test advances the clock.
        CalendarManager.getInstance().ensureAccount(account);
        // With frames paused, the endlessly animating mail list can't keep the looper busy, and
        // idling during waitFor can still finish.
        ShadowChoreographer.setPaused(true);
        // The main screen is opened for the test account through the "account" extra.
        Intent open = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
        // setup runs create, start, resume and the first layout.
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, open).setup().get();
        // Index 1 of the tab bar is the calendar tab; tapTab sends real touch events instead of
        // calling a setter.
        tapTab((CN21TabBar) main.findViewById(IdRes.main_tab_bar), 1);
        // Confirms the touch switched tabs before waiting for the sync.
        assertEquals(1, main.getCurrentTab());
        // texts also renders adapter rows, so an event listed in the month's list counts even if
        // its row is not attached.
        waitFor("the server's event is shown", () -> texts(main.findViewById(IdRes.main_content)).contains("Budget call"));
        // The first visit explains the calendar access; its confirm asks for it.
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog message and button must match the app's resource strings.
        assertEquals(app.getString(StringRes.calendar_permission_message), ((TextView) ask.findViewById(IdRes.dialogMessage)).getText().toString());
        assertEquals(app.getString(StringRes.dialog_confirm), ((TextView) ask.findViewById(IdRes.positiveButton)).getText().toString());
        // Confirming makes the activity request the two calendar permissions, in the order checked
        // next.
        ask.findViewById(IdRes.positiveButton).performClick();
        // Robolectric records the most recent requestPermissions call, so this checks both the
        // permissions and their order.
        assertEquals(Arrays.asList("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // The month: as the window lays it out, it shows; today is marked and every day carries its lunar date.
        waitFor("the month shows", () -> main.findViewById(IdRes.lunar_view).getHeight() > 0);
        // Lays the window out at 720 x 1280 on purpose, so the month page has a real size and its
        // draw does not come out empty.
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // layout must follow measure, or the views keep size zero.
        decor.layout(0, 0, 720, 1280);
        // The month pager's adapter knows which page is showing; getCurrentView returns that page.
        LunarView lunar = (LunarView) main.findViewById(IdRes.lunar_view);
        View month = ((MonthPagerAdapter) lunar.getAdapter()).getCurrentView();
        // A height of zero here would mean the layout above did not reach the page.
        assertTrue(month.getHeight() > 0);
        // Collects every string the month draws, in order.
        final List<String> drawn = new ArrayList<String>();
        // The Canvas subclass only records drawText calls; the bitmap is just a surface to draw
        // into and is never checked.
        month.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The drawn glyph for today, as the month marks it.
        assertTrue(drawn.toString(), drawn.contains("今"));
        // Counts drawn labels that fit the lunar day and month pattern.
        int lunarDays = 0;
        for (String text : drawn) {
            // Each drawn string counts at most once.
            lunarDays += text.matches("(初|十|廿|二十|三十|正月|.月).?") ? 1 : 0;
        }
        // The shortest month has 28 days, so fewer matches would mean a day of the month drew no
        // lunar label.
        assertTrue(drawn.toString(), lunarDays >= 28);

        // Edited from its detail screen: the server gets the new title.
        Intent showing = shadowOf(clickText(main, "Budget call")).getNextStartedActivityForResult().intent;
        // The detail screen reads the event from the intent.
        EventViewActivity view = Robolectric.buildActivity(EventViewActivity.class, showing).setup().get();
        ((NavigationActionBar) view.findViewById(IdRes.mail_navigation_view)).getActionButton().performClick();
        // The action button starts the editor for a result, with the event's data in the intent.
        Intent editing = shadowOf(view).getNextStartedActivityForResult().intent;
        // The editor opens on the existing event rather than a new one.
        EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class, editing).setup().get();
        ((TextView) edit.findViewById(IdRes.V4)).setText("Budget review");
        ((NavigationActionBar) edit.findViewById(IdRes.Q4)).getActionButton().performClick();
        // Waits for the editor to finish, since saving completes after the click.
        waitFor("the edit is saved", edit::isFinishing);
        // Results are handed back in reverse order: first editor to detail screen, then detail
        // screen to the main screen.
        shadowOf(view).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // On the editor's result the detail screen closes itself, which the main screen's refresh
        // relies on.
        assertTrue(view.isFinishing());
        // Delivering the result to the main screen lets it reload its list with the new title.
        shadowOf(main).receiveResult(showing, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        // Waits for the sync to push the edited title to the server.
        waitFor("the edit reaches the server", () -> serverCalendar().contains("SUMMARY:Budget review"));
        // The old title is gone, so the server event was updated in place and not duplicated.
        assertFalse(serverCalendar().contains("Budget call"));

        // Deleted from its detail screen: the server drops it.
        waitFor("the edited event is shown", () -> texts(main.findViewById(IdRes.main_content)).contains("Budget review"));
        // The detail screen is opened again from the refreshed row. The old view instance has
        // already finished.
        view = Robolectric.buildActivity(EventViewActivity.class,
                shadowOf(clickText(main, "Budget review")).getNextStartedActivityForResult().intent).setup().get();
        // Delete asks for confirmation in a dialog.
        view.findViewById(IdRes.tv_delete).performClick();
        // Confirming in the latest dialog performs the deletion.
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        // Passes only once no stored event has the title any more.
        waitFor("the deletion reaches the server", () -> !serverCalendar().contains("Budget review"));
    }

    /**
     * An event stored with DURATION and no DTEND: the app must work out the end time itself.
     */
    @Test
    public void aServerEventGivenByItsDurationShowsItsEndTime() throws Exception {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Minutes are zeroed so the start is exactly 12:00. Then 12:00 plus PT1H30M gives 13:30,
        // the end checked below.
        noon.set(Calendar.MINUTE, 0);
        // The end line replaces the DTEND that the shorter putOnServer would write.
        putOnServer("server-3", "Lunch talk", noon, "DURATION:PT1H30M");

        // Same tab and sync path as the test above.
        CalendarManager.getInstance().ensureAccount(account);
        // Frames are paused as in the test above, so idling can finish.
        ShadowChoreographer.setPaused(true);
        Intent open = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, open).setup().get();
        tapTab((CN21TabBar) main.findViewById(IdRes.main_tab_bar), 1);
        // Waits until the synced event appears in the calendar tab.
        waitFor("the server's event is shown", () -> texts(main.findViewById(IdRes.main_content)).contains("Lunch talk"));
        // The detail screen, opened from the event's row in the list.
        EventViewActivity view = Robolectric.buildActivity(EventViewActivity.class,
                shadowOf(clickText(main, "Lunch talk")).getNextStartedActivityForResult().intent).setup().get();
        // Only the end-time view is checked, as text in HH:mm form.
        assertEquals("13:30", ((TextView) view.findViewById(IdRes.tv_time_end)).getText().toString());
    }

    /**
     * The reminder first shows its empty state; then a server event, the periodic sync alarm and
     * the receiver bring that event into it.
     */
    @Test
    public void theSyncAlarmBringsTodaysEventIntoTheScheduleReminder() throws Exception {
        // Sync alarms are scheduled only for an account that has a calendar account.
        CalendarManager.getInstance().ensureAccount(account);
        // The schedule reminder is switched on in the app's settings: it shows at once, with nothing planned.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Accounts.start starts the settings screen, which next() then builds.
        Accounts.start(from, account.getUuid());
        Accounts settings = next(from, Accounts.class);
        // The calendar reminder row leads to CalendarReminderSetting.
        settings.findViewById(IdRes.calendar_reminder).performClick();
        CalendarReminderSetting calendarSettings = next(settings, CalendarReminderSetting.class);
        // Checking this box makes the app start the reminder service, which reminderShown picks
        // up.
        calendarSettings.findViewById(IdRes.scheduleNotifyCheckBox).performClick();
        // The reminder shows its text for a day with nothing planned. reminderShown starts the
        // queued service and reads the notification's views.
        waitFor("the reminder shows", () -> "今天没有日程安排".equals(reminderShown().get(IdRes.today_title)));

        // An event for today is made on the server; the next automatic sync is due after the
        // sync interval, and when its alarm goes off the reminder names the event and its time.
        Calendar at = Calendar.getInstance();
        // 12:30 today; the time appears in the reminder text checked below.
        at.set(Calendar.HOUR_OF_DAY, 12);
        at.set(Calendar.MINUTE, 30);
        // The event exists only on the server, so only a sync can bring it into the reminder.
        putOnServer("server-2", "Dentist", at);
        // The shadow exposes every alarm scheduled so far, with its PendingIntent.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Keeps the last scheduled alarm whose intent names CalendarAlarmReceiver. Alarms for
        // other receivers or without an operation are skipped.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            // getSavedIntent returns the intent the PendingIntent was built from.
            Intent fires = scheduled.operation == null ? null : shadowOf(scheduled.operation).getSavedIntent();
            alarm = fires != null && fires.getComponent() != null && CalendarAlarmReceiver.class.getName().equals(fires.getComponent().getClassName()) ? scheduled : alarm;
        }
        assertNotNull("no sync alarm", alarm);
        // Time left until the alarm fires, counted from now.
        long due = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Must match the manager's sync frequency within two minutes (120000 ms), which allows for
        // time passed since scheduling.
        assertTrue("due in " + due, Math.abs(due - CalendarManager.getInstance().getSyncFrequency()) < 120000);
        // The alarm goes off: the system hands its intent to the receiver it names.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Calls the receiver directly with that intent, as the system would when the alarm fires.
        new CalendarAlarmReceiver().onReceive(app, fired);
        // The receiver's sync must fetch the event and restart the reminder service before the
        // title changes.
        waitFor("the reminder names the event", () -> "Dentist".equals(reminderShown().get(IdRes.today_title)));
        // The time line combines a fixed prefix with the event's start as HH:mm.
        assertEquals("您最近的安排12:30", reminderShown().get(IdRes.today_time));
    }

    /**
     * Both settings are checked in the UI and as raw values in the app's SharedPreferences.
     */
    @Test
    public void calendarSettingsForReminderTimeAndSyncRangeAreSaved() throws Exception {
        // The calendar settings are opened through the same Accounts path as in the test above.
        CalendarManager.getInstance().ensureAccount(account);
        // A plain activity only serves to start the settings.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the settings screen for the test account.
        Accounts.start(from, account.getUuid());
        // next() builds the started Accounts screen.
        Accounts settings = next(from, Accounts.class);
        // This row starts CalendarReminderSetting.
        settings.findViewById(IdRes.calendar_reminder).performClick();
        // Built with a controller instead of next(), so the test can pause and resume it around
        // the sync-range pick.
        ActivityController<CalendarReminderSetting> calendarSettings = Robolectric.buildActivity(CalendarReminderSetting.class,
                shadowOf(settings).getNextStartedActivity()).setup();

        // Reminder time: the reminder screen's time row, then "1 hour before" (row 5).
        calendarSettings.get().findViewById(IdRes.calendarRemindTimeLayout).performClick();
        // The time row opens the remind-type screen.
        CalendarRemindTypeChooseActivity remind = next(calendarSettings.get(), CalendarRemindTypeChooseActivity.class);
        // R.id (not IdRes) is used for this screen's views; pick returns the label of row 5 and
        // hands the result back.
        String hourBefore = pick(remind, remind.findViewById(R.id.remindTimeLayout), 5);
        // The screen shows the label that was chosen.
        assertEquals(hourBefore, ((TextView) remind.findViewById(R.id.remindTimeText)).getText().toString());

        // Sync range: "1 year" (row 2); the settings screen shows it when it is back.
        calendarSettings.pause();
        // Row 2 of the sync-range options.
        String year = pick(calendarSettings.get(), calendarSettings.get().findViewById(IdRes.calendarSyncTimeLayout), 2);
        // Resuming is when the screen rereads the chosen range into its text.
        calendarSettings.resume();
        // Compares with the label that pick read from the option row.
        assertEquals(year, ((TextView) calendarSettings.get().findViewById(IdRes.calendarSyncTimeText)).getText().toString());

        // Both are kept in the app's preferences.
        android.content.SharedPreferences prefs = Preferences.getPreferences(app).getSharedPreferences();
        // Minus 3600000 ms is one hour before the start: 60 × 60 × 1000.
        assertEquals(-3600000L, prefs.getLong("calendar.reminder", 0));
        // 31536000000 ms is 365 days × 86400000 ms per day, the "1 year" row.
        assertEquals(31536000000L, prefs.getLong("calendar.timeRange", 0));
    }

    /**
     * An end earlier than the start must be refused with a toast, and neither time may change.
     */
    @Test
    public void anEndBeforeTheStartIsRefused() throws Exception {
        // Without a calendar account the editor would not be usable.
        CalendarManager.getInstance().ensureAccount(account);
        // The controller is kept so the test can call saveInstanceState directly.
        ActivityController<EventEditActivity> controller = openEditor();
        // The editor instance whose end time the test changes.
        EventEditActivity edit = controller.get();
        // A snapshot of the editor's start and end times before the change.
        Bundle before = new Bundle();
        // Saving state writes event_begintime and event_endtime into the bundle, so the two
        // snapshots can be compared.
        controller.saveInstanceState(before);
        // A negative hours value drags the wheel down.
        pickHour(edit, IdRes.S4, -2); // end 09:00 -> 07:00, before the start at 08:00
        // The refusal is shown as a toast with the text of StringRes.i1.
        assertEquals(app.getString(StringRes.i1), ShadowToast.getTextOfLatestToast());
        // A second snapshot, taken after the refused change.
        Bundle after = new Bundle();
        // Taken the same way as the first snapshot.
        controller.saveInstanceState(after);
        // Equal snapshots mean the refused end did not replace the stored one.
        assertEquals(before.getLong("event_endtime"), after.getLong("event_endtime"));
        // The start stays as it was too.
        assertEquals(before.getLong("event_begintime"), after.getLong("event_begintime"));
    }

    /**
     * The repeat choice must survive an activity recreation, which state saving has to handle.
     */
    @Test
    public void aChosenRepeatIsKeptWhenTheEditorIsRecreated() throws Exception {
        // The editor needs a calendar account.
        CalendarManager.getInstance().ensureAccount(account);
        // The controller is kept because recreate below needs it.
        ActivityController<EventEditActivity> controller = openEditor();
        // Entry 1 of the repeat list.
        choose(controller.get(), IdRes.r5, 1); // repeat: every day
        // The row text after the choice, read before recreation.
        String daily = ((TextView) controller.get().findViewById(IdRes.q5)).getText().toString();
        // The choice list's entry 1 maps to the string StringRes.p1.
        assertEquals(app.getString(StringRes.p1), daily);
        // recreate destroys the activity and builds a new one from the saved state; get() returns
        // the new instance afterwards.
        controller.recreate(); // e.g. the device is turned
        // Runs the work the new instance queued while restoring, before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated editor shows the same text as before.
        assertEquals(daily, ((TextView) controller.get().findViewById(IdRes.q5)).getText().toString());
    }

    /**
     * ensureAccount is never called here, so the account has no calendar account and a date tap
     * must lead to the tip screen.
     */
    @Test
    public void withNoCalendarAccountTheNoAccountScreenShows() throws Exception {
        // A synchronous sync pulls the mail delivered in setUp from GreenMail into the local
        // store.
        MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);
        // The inbox name comes from the account, so the local folder matches what was synced.
        LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
        // The folder is opened read-write before its messages are read.
        inbox.open(Folder.OpenMode.READ_WRITE);
        // Index 0 is the only message delivered in setUp.
        MessageReference reference = inbox.getMessages().get(0).makeMessageReference();
        // MessageView takes the list of references it can page through; here it holds only this
        // one.
        ArrayList<MessageReference> references = new ArrayList<MessageReference>();
        references.add(reference);
        // A plain activity stands for the message list that starts the reader.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is null.
        MessageView.start(list, reference, references, null);
        // Builds the reader from the intent that MessageView.start recorded.
        MessageView reader = Robolectric.buildActivity(MessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The reader's single message view holds the WebView the mail is shown in.
        SingleMessageView messageView = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // The mail is on screen once the WebView has received HTML.
        waitFor("the mail is shown", () -> shadowOf(messageView.webView).getLastLoadDataWithBaseURL() != null);

        // The page's script reports a tap on the date in the mail.
        Object page = shadowOf(messageView.webView).getJavascriptInterface("mailClient");
        // Looked up by reflection because the interface's class is not known to the test at
        // compile time.
        java.lang.reflect.Method tap = page.getClass().getMethod("onScheduleClick", String.class, String.class);
        // Lets the call go through even when the interface class is not public.
        tap.setAccessible(true);
        // The date and time match the mail text, as the page would report them.
        tap.invoke(page, "2030-05-06", "14:00:00");
        // Lets the call's posted work start the next screen.
        shadowOf(Looper.getMainLooper()).idle();

        // The reader records the activity it started.
        Intent started = shadowOf(reader).getNextStartedActivity();
        // A tap without a calendar account must start some screen.
        assertNotNull(started);
        // That screen must be NoCalendarAccountActivity.
        assertEquals(NoCalendarAccountActivity.class.getName(), started.getComponent().getClassName());
        // The tip screen built from that intent must stay open.
        NoCalendarAccountActivity tip = Robolectric.buildActivity(NoCalendarAccountActivity.class, started).setup().get();
        // The tip screen must not close itself as soon as it opens.
        assertFalse(tip.isFinishing());
        // The view the test taps next is shown.
        assertEquals(View.VISIBLE, tip.findViewById(IdRes.mailcalendar_contact_edit_back).getVisibility());
        // Its button opens the account setup.
        tip.findViewById(IdRes.mailcalendar_contact_edit_back).performClick();
        // The tap starts MailSetCustomActivity.
        assertEquals(MailSetCustomActivity.class.getName(), shadowOf(tip).getNextStartedActivity().getComponent().getClassName());
    }

    /** The editor as the calendar tab's add button opens it, for a new event tomorrow. */
    private ActivityController<EventEditActivity> openEditor() {
        // A plain host activity stands for the calendar tab that launches the editor.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes tomorrow at midnight in local time as milliseconds; toMillis(false) lets Time
        // take the DST state into account.
        EventEditActivity.launch(host, 1, tomorrow().toMillis(false), false, "", false);
        // The editor is built from the intent that launch recorded on the host.
        ActivityController<EventEditActivity> controller =
                Robolectric.buildActivity(EventEditActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Runs the work the editor posted during setup, so its rows are filled in before the test
        // touches them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Tomorrow at 00:00:00 in local time, from the device clock set in setUp.
     */
    private static Time tomorrow() {
        Time day = new Time();
        day.setToNow();
        // Adding one day may overflow the month; for example, day 31 becomes 32, and normalize
        // then rolls it over to the 1st of the next month (and year, if needed).
        day.monthDay++;
        // Midnight, so the editor's default times depend only on the date.
        day.hour = day.minute = day.second = 0;
        // normalize must run after the fields are edited, or toMillis and format would read an
        // out-of-range day.
        day.normalize(false);
        return day;
    }

    /** Opens the picker from the start or end row, drags the hour wheel of its time tab by some hours, confirms. */
    private static void pickHour(Activity activity, int row, int hours) {
        // The row opens the date and time picker.
        activity.findViewById(row).performClick();
        // A short idle lets the picker appear before its tab is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Switches the picker to its time tab, where the hour wheel is.
        activity.findViewById(IdRes.time_tab).performClick();
        // The wheel gets a size only after layout; without it, touch coordinates would hit a view
        // of size zero.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // layout must follow measure, or the wheel keeps size zero.
        decor.layout(0, 0, 720, 1280);
        // The hour wheel is the view the drag events go to.
        View wheel = activity.findViewById(IdRes.hour_pv);
        // Distance per hour row, taken as 2.8 times the smallest text size of the picker.
        float pitch = activity.getResources().getDimension(DimenRes.pickerMinTextSize) * 2.8f;
        // The drag starts 100 px into the wheel.
        float y = 100;
        // The press that starts the drag.
        touch(wheel, MotionEvent.ACTION_DOWN, y);
        // Dragging up brings later hours to the middle; a few pixels more leave it off centre, so it settles.
        for (int i = 0; i < Math.abs(hours); i++) {
            // For hours = 2 the finger moves up by two pitches; for -2 it moves down. For 0 signum
            // is 0 and nothing moves.
            y -= Math.signum(hours) * pitch;
            // One move event per hour row.
            touch(wheel, MotionEvent.ACTION_MOVE, y);
        }
        // The extra 3 px in the same direction leave the wheel slightly off centre, so it settles
        // on the nearer hour instead of resting exactly at the edge.
        y -= Math.signum(hours) * 3;
        // The off-centre move, sent before the release.
        touch(wheel, MotionEvent.ACTION_MOVE, y);
        // Lifting the finger at the last position ends the drag.
        touch(wheel, MotionEvent.ACTION_UP, y);
        // One second of looper time lets the settle animation finish before confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Confirming writes the picked time back to the form.
        activity.findViewById(IdRes.confirm_button).performClick();
        // Runs the form update the confirm posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single-pointer event at x = 1 with no meta state.
     */
    private static void touch(View view, int action, float y) {
        // Uses the uptime clock that Robolectric controls, so the events fit its timing.
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same, which is enough for these move and up events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
    }

    /** Taps a row of the form, picks an entry of the choice list it opens, and hands the answer back. */
    private static void choose(Activity activity, int row, int entry) {
        // The row starts the choice list for a result.
        activity.findViewById(row).performClick();
        // The recorded intent carries the list's current choice and its request code.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The choice screen built from that intent.
        RemindOrRepeatChoiceListActivity choice = Robolectric.buildActivity(RemindOrRepeatChoiceListActivity.class, pick).setup().get();
        // The list whose row is tapped.
        ListView list = (ListView) choice.findViewById(IdRes.choiceList);
        // Tapping a row finishes the choice screen with the result; the item id 0 is not looked at
        // here.
        list.performItemClick(null, entry, 0);
        // A row that doesn't finish the screen would leave no result to hand back.
        assertTrue(choice.isFinishing());
        // Hands the result to the form under the original request, as the system would.
        shadowOf(activity).receiveResult(pick, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        // Runs the form update the result triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view tree shows, rows of adapter views included. */
    private static List<String> texts(View view) {
        // Texts are collected depth first, in view order.
        List<String> texts = new ArrayList<String>();
        // Checked first, so the text of a TextView that is also a ViewGroup is not missed.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Rows of an adapter view are rendered straight from the adapter, with no convertView, so
        // every row counts, including those not on screen.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // The adapter view whose rows are rendered.
            AdapterView<?> list = (AdapterView<?>) view;
            // Every position of the adapter, shown or not.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The adapter view is passed as parent, so row layouts inflate with its layout
                // params.
                texts.addAll(texts(list.getAdapter().getView(i, null, (ViewGroup) view)));
            }
        } else if (view instanceof ViewGroup) {
            // An adapter view without an adapter falls through to here and is walked like any
            // other group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child is walked the same way.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        // Empty when the tree shows no text.
        return texts;
    }

    /** Puts a one-hour event on the CalDAV server, starting at the given local time. */
    private static void putOnServer(String uid, String title, Calendar start) throws Exception {
        // Cloned, so the caller's Calendar stays unchanged.
        Calendar end = (Calendar) start.clone();
        // A one-hour event; for example, a start at 12:30 gives the end line DTEND:…T133000.
        end.add(Calendar.HOUR_OF_DAY, 1);
        // Uses the same local-time format as DTSTART, so both read as floating times.
        putOnServer(uid, title, start, "DTEND:" + new SimpleDateFormat("yyyyMMdd'T'HHmm'00'").format(end.getTime()));
    }

    /** Puts an event on the CalDAV server, starting at the given local time, its end given by the line. */
    private static void putOnServer(String uid, String title, Calendar start, String endLine) throws Exception {
        // No Z and no TZID, with seconds forced to 00, so the time is read as local time; 12:30
        // becomes …T123000.
        SimpleDateFormat ical = new SimpleDateFormat("yyyyMMdd'T'HHmm'00'");
        // CRLF line ends and the required VCALENDAR and VEVENT lines keep radicale's parser
        // satisfied.
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\n"
                + "DTSTAMP:20240101T000000Z\r\nDTSTART:" + ical.format(start.getTime()) + "\r\n" + endLine
                + "\r\nSUMMARY:" + title + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // The PUT goes straight to radicale's HTTP port, not through StandInServer.
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + radicalePort + COLLECTION + uid + ".ics"))
                .header("Content-Type", "text/calendar").PUT(HttpRequest.BodyPublishers.ofString(ics)).build(),
                HttpResponse.BodyHandlers.ofString());
        // 201 means a new resource was created. That is why each test uses its own uid (server-1,
        // -2, -3) on the shared server.
        assertEquals(201, put.statusCode());
    }

    /** The texts the schedule reminder shows: those of the reminder service last started. */
    private Map<Integer, String> reminderShown() {
        // Each call drains the queue of started services; the last NotifityService start wins.
        Intent started;
        Intent last = null;
        // getNextStartedService removes the intents it returns, so later calls only see newer
        // starts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Remembers the newest start of NotifityService and ignores other services.
            last = NotifityService.class.getName().equals(started.getComponent().getClassName()) ? started : last;
        }
        // With no new start, the texts from the previous call are returned unchanged, which lets
        // waitFor keep polling.
        if (last != null) {
            // Runs the service as the system would: create, then startCommand with flags 0 and
            // start id 1.
            Robolectric.buildService(NotifityService.class, last).create().startCommand(0, 1);
            // The notification with id -5201311 is read from the notification manager's shadow.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(-5201311);
            // Applying the RemoteViews inflates real views, so the texts can be read back.
            View content = notification.contentView.apply(app, null);
            // Only the title and time views are read into the map.
            for (int id : new int[] {IdRes.today_title, IdRes.today_time}) {
                // Each text is stored under its view id.
                reminder.put(id, ((TextView) content.findViewById(id)).getText().toString());
            }
        }
        // The same map instance on every call.
        return reminder;
    }

    /** Taps the row of a shown list (or any view) with the given text; returns the activity. */
    private static Activity clickText(Activity activity, String text) {
        // Searches the main content, including rows of adapter views.
        View row = find(activity.findViewById(IdRes.main_content), text);
        // The text must be on screen before its row can be tapped.
        assertNotNull(text, row);
        // Walks up from the text to the nearest view with a click listener, since the listener
        // usually sits on the row, not on the TextView.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        // Clicks the row rather than the text itself.
        row.performClick();
        // Runs what the click posted, so the started activity is recorded before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so the caller can read the started activity from this activity's shadow.
        return activity;
    }

    /**
     * Same walk as texts(), but it returns the first TextView whose whole text equals the given
     * one, or null.
     */
    private static View find(View view, String text) {
        // Only an exact match of the whole text counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // An adapter view's rows are searched from fresh getView results.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // The adapter view whose rows are searched.
            AdapterView<?> list = (AdapterView<?>) view;
            // Every position, in adapter order.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The adapter view is passed as parent for the row layout.
                View found = find(list.getAdapter().getView(i, null, (ViewGroup) view), text);
                // The first match in a row ends the search.
                if (found != null) {
                    // Found in this row.
                    return found;
                }
            }
        } else if (view instanceof ViewGroup) {
            // An adapter view without an adapter is searched as a plain group.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child is searched in order.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in a child ends the search.
                if (found != null) {
                    // Found in this child.
                    return found;
                }
            }
        }
        // Nothing in this subtree matched.
        return null;
    }

    /** The screen an activity started (for a result or not), set up. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity also returns activities started for a result; it consumes the
        // recorded intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if nothing was started.
        assertNotNull("no screen started", intent);
        // Catches a tap that opened a different screen before that screen gets built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the full start-up of the screen.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the screen queued at start-up.
        shadowOf(Looper.getMainLooper()).idle();
        // The built screen, ready for the caller.
        return screen;
    }

    /** Taps a settings row, picks a row of the option list it opens, hands the result back; returns the row's label. */
    private static String pick(Activity activity, View row, int position) {
        // The row starts the option list for a result.
        row.performClick();
        // The recorded intent carries the request the result must come back under.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The option list is a CalendarAccountActivity built from that intent.
        CalendarAccountActivity options = Robolectric.buildActivity(CalendarAccountActivity.class, intent).setup().get();
        // The list whose rows carry the option labels.
        ListView list = (ListView) options.findViewById(IdRes.calendarAccountList);
        // The label is read from a freshly made row before the tap, so the caller can compare it
        // with what its own screen shows afterwards.
        String label = ((TextView) list.getAdapter().getView(position, null, list).findViewById(IdRes.optionItemLabel)).getText().toString();
        // Position and id are both the row index.
        list.performItemClick(null, position, position);
        // Choosing a row must finish the option list.
        assertTrue(options.isFinishing());
        // Hands the result back to the caller screen under the original request.
        shadowOf(activity).receiveResult(intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        // Runs the caller's update.
        shadowOf(Looper.getMainLooper()).idle();
        // The label of the chosen row.
        return label;
    }

    /** A finger's tap on a tab of the tab bar. */
    private static void tapTab(CN21TabBar bar, int index) {
        // Tab items are the bar's direct children, in order.
        View item = bar.getChildAt(index);
        // Uptime timestamps keep the down and up events in Robolectric's clock.
        long t = SystemClock.uptimeMillis();
        // Touches at (5, 5) inside the item.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The up event comes 80 ms after the down, a short tap, so the item treats it as a click.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs the tab switch the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * GET on the collection. The tests read the response body as iCalendar text holding every
     * stored event.
     */
    private static String serverCalendar() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + radicalePort + COLLECTION)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Checks the condition, and while it is false sleeps 100 ms of real time and advances the main
     * looper by 100 ms; it fails after 30 s with the given description.
     */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The 30 s limit counts real time.
        long end = System.currentTimeMillis() + 30000;
        // The looper is advanced once before the first check, so posted work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each check runs on the test thread.
        while (!condition.call()) {
            // The limit is checked only after a failed check, so a condition that becomes true at
            // the last moment still passes.
            if (System.currentTimeMillis() > end) {
                // Names what was awaited in the failure message.
                fail("timed out: " + what);
            }
            // Real sleep gives other threads and the server processes time to work; advancing the
            // looper alone would not.
            Thread.sleep(100);
            // Runs what those threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Tries to connect every 100 ms for up to 30 s, and returns at the first connection that
     * succeeds.
     */
    private static void waitForPort(int port) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // A refused connection throws and the loop tries again.
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A successful connection means the port is listening.
                return;
            } catch (java.io.IOException e) {
                // not listening yet
            }
        }
        // Reached only once the 30 s have passed without a connection.
        fail("nothing listens on port " + port);
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed again before the
     * port is used.
     */
    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port number stays valid after the socket closes.
            return socket.getLocalPort();
        }
    }
}
