/*
 * Exercises the app's settings screens under Robolectric against StandInServer, which serves the
 * mail API and records what each screen saved; GreenMail is added where a POP login is needed.
 * Each test starts from one IMAP account that setUp makes default and active. Screens are built
 * through next from the intents the previous screen started, then driven with clicks, touch events
 * and the main looper. Most tests read the saved state back from the server's stored values, from
 * the app's Preferences, or from a second instance of the same screen. Every activity created is
 * recorded and finished in tearDown.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.layOut;
import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.tap;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cn21.android.sharabletask.EcloudUserInfoTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.IndividuationActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MailSetAgencyActivity;
import com.cyrovio.mailapp.activity.MailSetAgencyManagmentActivity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MailSetCustomerAvatarChooseActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MainFunctionPromptActivity;
import com.cyrovio.mailapp.activity.MenuMoreActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageHistoryActivity;
import com.cyrovio.mailapp.activity.MessageSignatureSetupActivity;
import com.cyrovio.mailapp.activity.PersonalInfoActivity;
import com.cyrovio.mailapp.activity.ReceivingconfSettingActivity;
import com.cyrovio.mailapp.activity.SMSRemindSettingActivity;
import com.cyrovio.mailapp.activity.SenderNameActivity;
import com.cyrovio.mailapp.activity.SettingSinglechoiceListActivity;
import com.cyrovio.mailapp.activity.UserGradePromptActivity;
import com.cyrovio.mailapp.activity.setup.MailCheckAndFetchSetting;
import com.cyrovio.mailapp.activity.setup.NewMailNotifySetting;
import com.cyrovio.mailapp.activity.setup.UserGestureLockSettingActivity;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.gesturelock.LockPatternView;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.lifecycle.LifecycleCallbacks;
import com.cyrovio.mailapp.mailapi.data.EcloudUserInfo;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import app.calendar.CalendarManager;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/**
 * Settings screens against the stand-in (MailAPI over the gateway's HTTPS with the JDK's TLS): the
 * gesture lock (a short pattern refused; asked for after the screen went off; wrong and right
 * patterns; turned off), the sender name, the personal tab (name, grade level and badge after the
 * app's start), the avatar and personal info, the receiving and SMS-notify settings (a server error
 * shown as the app's message, an expired token refreshed once), the fetch and notification
 * settings, the per-account signature in compose, switching, logging out and removing accounts, a
 * POP mailbox (a GreenMail box the stand-in logs in to) refused with a wrong password, added to and
 * deleted from the collection list, and a skin chosen from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {
    private static final String EMAIL = "13300000006@189.cn";
    private static final String OTHER = "lin.mei@mail.example";
    /**
     * The HTTP port comes from the system property standin.http.port and falls back to 80.
     */
    private static final int HTTP_PORT = Integer.getInteger("standin.http.port", 80);
    private static final String API = "http://api.example" + (HTTP_PORT == 80 ? "" : ":" + HTTP_PORT);
    /**
     * Patterns are lists of cell indices on the 3×3 pad, where index = row × 3 + column. SHORT is
     * the three cells of the top row, which the setter refuses.
     */
    private static final int[] SHORT = {0, 1, 2};
    /**
     * RIGHT runs down column 0 and ends at row 2, column 1: the same cells as the stored pattern
     * text in forgottenPatternLeadsToSigningInAgain.
     */
    private static final int[] RIGHT = {0, 3, 6, 7};
    /**
     * WRONG runs down column 2 and ends on the same last cell as RIGHT.
     */
    private static final int[] WRONG = {2, 5, 8, 7};

    private StandInServer server;
    private Application app;
    private Account account;
    /**
     * The lifecycle callback registered in setUp fills this with every activity created during the
     * test, including those built through Robolectric.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before any screen is built, so the first API calls find it listening.
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        // The shared helper adds an IMAP account; Uri.encode keeps the address's @ out of the
        // URI's host part.
        account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993");
        prefs.setDefaultAccount(account);
        ((Mail189App) app).setActiveAccount(account.getUuid());
        CalendarManager.getInstance().ensureAccount(account);
        // Registered on the application, so every activity created after this point lands in
        // opened.
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                opened.add(activity);
            }
        });
    }

    @After
    public void tearDown() {
        // Screens left open would stay in the app's singletons (the grade prompt's) into the next test.
        opened.forEach(Activity::finish);
        server.stop();
    }

    @Test
    public void gesturePasswordLocksAResumedScreen() throws Exception {
        Intent open = new Intent(app, UserGestureLockSettingActivity.class).putExtra("account", account.getUuid());
        ActivityController<UserGestureLockSettingActivity> settings = Robolectric.buildActivity(UserGestureLockSettingActivity.class, open).setup();
        // Turning the switch on does not set a pattern by itself; it starts the pattern setter,
        // whose intent is checked and then built.
        settings.get().findViewById(R.id.checkbox_gesture_switch).performClick();
        Intent set = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SetGesturePasswordActivity.class.getName(), set.getComponent().getClassName());
        // Paused and stopped as it would be under the setter, so the later restart and resume run
        // its lock check.
        settings.pause().stop();

        SetGesturePasswordActivity setter = Robolectric.buildActivity(SetGesturePasswordActivity.class, set).setup().get();
        LockPatternView pad = (LockPatternView) setter.findViewById(IdRes.gesture_lock_view);
        // Three cells are refused with the hint toast, and the setter stays open.
        draw(pad, SHORT);
        assertEquals(app.getString(StringRes.need_2_grids_hint), ShadowToast.getTextOfLatestToast());
        // The first RIGHT is the new pattern and the second confirms it; only after both is the
        // pattern stored and the setter finished.
        draw(pad, RIGHT);
        draw(pad, RIGHT);
        assertEquals(app.getString(StringRes.set_gesture_password_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(setter.isFinishing());
        assertFalse(GesturePasswordStore.loadPassword(app).isEmpty());

        // Back on the settings screen nothing is asked; after the screen went off, resuming asks.
        settings.restart().resume();
        // Coming back from the setter without the screen going off asks for nothing.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        settings.pause().stop();
        // The screen-off broadcast is what arms the lock; idling delivers it before the screen
        // comes back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        settings.restart().resume();
        // With a pattern stored and the screen gone off, resuming starts the setter as a lock.
        Intent ask = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SetGesturePasswordActivity.class.getName(), ask.getComponent().getClassName());

        SetGesturePasswordActivity lock = Robolectric.buildActivity(SetGesturePasswordActivity.class, ask).setup().get();
        pad = (LockPatternView) lock.findViewById(IdRes.gesture_lock_view);
        draw(pad, WRONG);
        // A wrong pattern leaves the lock open and gestureLocked set.
        assertEquals(app.getString(StringRes.password_error_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertTrue(Mail189App.gestureLocked);
        draw(pad, RIGHT);
        // The right pattern finishes the lock and clears the flag.
        assertTrue(lock.isFinishing());
        assertFalse(Mail189App.gestureLocked);

        // Turned off with the current pattern, the lock asks no more.
        CheckBox lockSwitch = (CheckBox) settings.get().findViewById(R.id.checkbox_gesture_switch);
        assertTrue(lockSwitch.isChecked());
        // Clicking the checked switch starts the setter again, so the current pattern must be
        // drawn before the lock is turned off.
        lockSwitch.performClick();
        Intent close = shadowOf(settings.get()).getNextStartedActivity();
        SetGesturePasswordActivity closer = Robolectric.buildActivity(SetGesturePasswordActivity.class, close).setup().get();
        draw((LockPatternView) closer.findViewById(IdRes.gesture_lock_view), RIGHT);
        assertTrue(closer.isFinishing());
        // Drawing RIGHT on that screen cleared the stored pattern.
        assertTrue(GesturePasswordStore.loadPassword(app).isEmpty());
        settings.pause().stop();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        settings.restart().resume();
        // With no pattern stored, screen-off followed by resume asks nothing, and the switch reads
        // off.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        assertFalse(lockSwitch.isChecked());
    }

    @Test
    public void forgottenPatternLeadsToSigningInAgain() throws Exception {
        // The account also gets an SMTP transport, saved before the lock opens.
        account.setTransportUri("smtp+ssl+://" + Uri.encode(EMAIL) + ":secret:PLAIN@smtp.189.cn:465");
        account.save(Preferences.getPreferences(app));
        // The text form of RIGHT's four cells, stored as if it had been set earlier.
        GesturePasswordStore.savePassword(app, "[(row=0,clmn=0), (row=1,clmn=0), (row=2,clmn=0), (row=2,clmn=1)]");
        // The lock as the app's start shows it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SetGesturePasswordActivity.start(from, false, false, true, false, false);
        // The lock is started from a blank caller and built from the intent that caller started.
        SetGesturePasswordActivity lock = Robolectric.buildActivity(SetGesturePasswordActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // The forgotten-pattern link starts the sign-in screen for a result.
        lock.findViewById(IdRes.gesture_switch_text).performClick();
        ShadowActivity.IntentForResult relogin = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(MailSetCustomActivity.class.getName(), relogin.intent.getComponent().getClassName());
        MailSetCustomActivity signIn = Robolectric.buildActivity(MailSetCustomActivity.class, relogin.intent).setup().get();
        // Opened from the lock, the sign-in screen shows its gesture-lock section.
        assertEquals(View.VISIBLE, signIn.findViewById(IdRes.gesture_lock_layout).getVisibility());

        // Signed in again, the forgotten pattern is dropped.
        shadowOf(lock).receiveResult(relogin.intent, Activity.RESULT_OK, new Intent());
        // Handing RESULT_OK back to the lock drops the stored pattern and closes the lock.
        assertTrue(GesturePasswordStore.loadPassword(app).isEmpty());
        assertTrue(lock.isFinishing());
    }

    @Test
    public void senderNameSavesAndReadsBack() throws Exception {
        Intent open = new Intent(app, SenderNameActivity.class).putExtra("account", account.getUuid());
        SenderNameActivity screen = Robolectric.buildActivity(SenderNameActivity.class, open).setup().get();
        EditText name = (EditText) screen.findViewById(IdRes.sender_name_input);
        // A name with angle brackets is refused with the invalid-characters toast, and the screen
        // stays open.
        name.setText("Lin <Mei>");
        View save = ((NavigationActionBar) screen.findViewById(IdRes.sender_name_action_bar)).getActionButton();
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(StringRes.sender_name_invalid_chars), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        name.setText("Lin Mei");
        save.performClick();
        // waitFor comes from the shared helper; a finishing screen marks the end of the save round
        // trip.
        waitFor("the name is saved", screen::isFinishing);
        // The name is saved both as the server's nickname value and as the local account name.
        assertEquals("Lin Mei", server.mailApi.get(EMAIL, "nickname").getAsString());
        assertEquals("Lin Mei", Preferences.getPreferences(app).getAccount(account.getUuid()).getName());

        // A new screen built from the same intent reads the saved name back.
        SenderNameActivity again = Robolectric.buildActivity(SenderNameActivity.class, open).setup().get();
        assertEquals("Lin Mei", ((EditText) again.findViewById(IdRes.sender_name_input)).getText().toString());
    }

    @Test
    public void personalTabShowsTheAccountsNameLevelAndBadge() throws Exception {
        // Server data: grade level 3 for the account, the badge switch on stored under no account,
        // and a star badge whose picture URL is on the API base.
        server.mailApi.put(EMAIL, "grade", json("{level: 3}"));
        server.mailApi.put(null, "switches", json("{badge: '1'}"));
        server.mailApi.put(null, "badges", json("{'" + EMAIL + "': {badge: 'star', url: '" + API + "/mailApi/avatar/preset_2.png'}}"));
        // From the app's start: the splash fetches the service's switches, then opens the main screen.
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // badgeEnabled is set once the splash has fetched the switches.
        waitFor("the badge switch is fetched", () -> Mail189App.badgeEnabled);
        // peek leaves the intent in place, so getNextStartedActivity can still take it.
        waitFor("the splash opens the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mainIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFunctionActivity.class.getName(), mainIntent.getComponent().getClassName());
        ActivityController<MainFunctionActivity> main = Robolectric.buildActivity(MainFunctionActivity.class, mainIntent).setup();
        // A stored grade of 3 shows that the main screen has fetched the grade.
        waitFor("the grade is fetched", () -> Preferences.getPreferences(app).getAccount(account.getUuid()).getGradeLevel() == 3);
        MainFunctionActivity screen = showPersonalTab(main);

        // The name shows the address as normalizeAddress(EMAIL, false) formats it.
        assertEquals(CommonUtils.normalizeAddress(EMAIL, false), ((TextView) screen.findViewById(IdRes.account_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(IdRes.account_level).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(IdRes.account_head)).getDrawable());
        ImageView badge = (ImageView) screen.findViewById(IdRes.account_avatar);
        // The badge picture loads from its URL in the background, so its visibility is awaited.
        waitFor("the badge shows", () -> badge.getVisibility() == View.VISIBLE);
        assertNotNull(badge.getDrawable());
    }

    @Test
    public void changedCloudSpaceIsFlaggedUntilTheCloudDiskIsOpenedFromThePersonalTab() throws Exception {
        // An earlier check stored the stand-in's default space (2 GiB, all free); the disk has grown since.
        EcloudUserInfo before = new EcloudUserInfo();
        // 2L << 30 is 2147483648 bytes (2 GiB), stored as both capacity and available space.
        before.capacity = before.available = 2L << 30;
        ((MailAccount) account).saveEcloudUserInfo(Preferences.getPreferences(app), before);
        // The server's capacity becomes 3L << 30 = 3221225472 bytes (3 GiB), which differs from
        // the stored 2 GiB.
        server.mailApi.put(EMAIL, "ecloudCapacity", new JsonPrimitive(3L << 30));
        ActivityController<MainFunctionActivity> main = openMainScreen();
        // A last query time above zero shows that the main screen's check has run.
        waitFor("the cloud space is checked", () -> EcloudUserInfoTask.getLastQueryTime(account.getUuid()) > 0);
        assertTrue(EcloudUserInfoTask.getChangeFlag(account.getUuid()));
        MainFunctionActivity screen = showPersonalTab(main);
        // Showing the personal tab while a change is pending sets reservedFlagF.
        assertTrue(Mail189App.reservedFlagF);

        // The personal tab's cloud item opens the cloud disk; back on the main screen the refresh shows no guide.
        ((GridView) screen.findViewById(IdRes.account_function)).performItemClick(null, 2, 2);
        assertEquals(EcloudManageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Stopping and restarting the main screen runs its refresh, which clears both flags once
        // the disk has been opened.
        main.pause().stop();
        main.restart().resume();
        assertFalse(Mail189App.reservedFlagF);
        assertFalse(EcloudUserInfoTask.getChangeFlag(account.getUuid()));
    }

    @Test
    public void cloudSpaceChangedWhileThePersonalTabIsUpShowsOnTheCloudItemUntilTheDiskIsOpened() throws Exception {
        // The stored space is the stand-in's default (2 GiB, all free): the start's check finds no change.
        EcloudUserInfo before = new EcloudUserInfo();
        before.capacity = before.available = 2L << 30;
        ((MailAccount) account).saveEcloudUserInfo(Preferences.getPreferences(app), before);
        ActivityController<MainFunctionActivity> main = openMainScreen();
        waitFor("the cloud space is checked", () -> EcloudUserInfoTask.getLastQueryTime(account.getUuid()) > 0);
        MainFunctionActivity screen = showPersonalTab(main);
        GridView items = (GridView) screen.findViewById(IdRes.account_function);
        // With nothing changed, the cloud item's hint stays hidden.
        assertEquals(View.GONE, items.getChildAt(2).findViewById(IdRes.ll_hint).getVisibility());

        // The disk grows; five minutes on, the tab is shown again and its check finds the change.
        server.mailApi.put(EMAIL, "ecloudCapacity", new JsonPrimitive(3L << 30));
        // The last query is back-dated by 5 × 60 × 1000 = 300000 ms, so the stored time is five
        // minutes old when the tab is shown again.
        EcloudUserInfoTask.saveLastQueryTime(System.currentTimeMillis() - 5 * 60 * 1000, account.getUuid());
        ((CN21TabBar) screen.findViewById(IdRes.main_tab_bar)).selectTab(0);
        showPersonalTab(main);
        waitFor("the cloud item shows the space", () -> items.getChildAt(2).findViewById(IdRes.ll_hint).getVisibility() == View.VISIBLE);
        // The hint shows the new capacity exactly as formatFileSize formats 3 GiB.
        assertEquals(CommonUtils.formatFileSize(3L << 30), ((TextView) items.getChildAt(2).findViewById(IdRes.tv_hint)).getText().toString());

        // Opening the cloud disk from the item clears it.
        items.performItemClick(null, 2, 2);
        assertEquals(EcloudManageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop();
        main.restart().resume();
        // Once the disk has been opened, the refresh on resume hides the hint.
        waitFor("the hint goes", () -> items.getChildAt(2).findViewById(IdRes.ll_hint).getVisibility() == View.GONE);
    }

    @Test
    public void smsNotifyTipShowsInAppSettingsAndATapClosesIt() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        // Accounts.start is called from a blank caller; the app settings screen built here then
        // starts the prompt screen itself.
        Accounts appSettings = next(from, Accounts.class).get();
        MainFunctionPromptActivity tip = next(appSettings, MainFunctionPromptActivity.class).get();
        View sms = tip.findViewById(IdRes.sms_prompt_layout);
        // 500 ms of looper time lets the prompt's delayed work run before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, sms.getVisibility());
        // reservedFlagD is set while the tip shows.
        assertTrue(Mail189App.reservedFlagD);

        sms.performClick();
        assertTrue(tip.isFinishing());
        // A tap stores sms_notification_used_prompt, finishes the tip and clears the flag.
        assertTrue(CommonUtils.getPrefBoolean(app, "sms_notification_used_prompt"));
        assertFalse(Mail189App.reservedFlagD);
    }

    @Test
    public void gradePromptShowsAfterTheGradeRises() throws Exception {
        // The stored level 2 is below the server's 3, so the grade fetch after the start finds a
        // rise.
        account.setGradeLevel(2);
        account.save(Preferences.getPreferences(app));
        server.mailApi.put(EMAIL, "grade", json("{level: 3}"));
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the splash opens the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainFunctionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent[] prompt = new Intent[1];
        waitFor("the grade prompt shows", () -> {
            // Drains started intents until a grade prompt turns up. Intents for other screens are
            // taken and dropped, and an empty queue leaves prompt[0] null until the next poll.
            for (Intent i; prompt[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                prompt[0] = UserGradePromptActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return prompt[0] != null;
        });
        // The prompt receives the new level 3 as its "grade" extra, and the account stores it.
        assertEquals(3, prompt[0].getIntExtra("grade", 0));
        assertEquals(3, Preferences.getPreferences(app).getAccount(account.getUuid()).getGradeLevel());
    }

    /**
     * Native graphics give the bitmaps real pixels, which assertSameColor compares.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarAndPersonalInfoChangeAndReadBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainFunctionActivity> main = openMainScreen();
        MainFunctionActivity tab = showPersonalTab(main);
        // The header opens the account's settings menu.
        tab.findViewById(IdRes.setting_header_layout).performClick();
        MenuMoreActivity menu = next(tab, MenuMoreActivity.class).get();

        // A preset picture is picked; it is uploaded and the personal tab shows it.
        menu.findViewById(IdRes.avatar_row).performClick();
        MailSetCustomerAvatarChooseActivity chooser = next(menu, MailSetCustomerAvatarChooseActivity.class).get();
        GridView grid = (GridView) chooser.findViewById(IdRes.avatar_grid);
        // The preset list fills after loading, so the adapter's count is awaited.
        waitFor("the preset avatars are listed", () -> grid.getAdapter().getCount() > 0);
        // A view built by the adapter for position 0 gives the bitmap of the picture about to be
        // picked.
        ImageView item = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(IdRes.avatar_item_image);
        Bitmap picked = ((BitmapDrawable) item.getDrawable()).getBitmap();
        grid.performItemClick(null, 0, 0);
        // The chooser finishes once the upload has gone through.
        waitFor("the avatar is uploaded", chooser::isFinishing);
        // Pausing and resuming the main screen makes it show the head picture again.
        main.pause().resume();
        Bitmap shown = ((BitmapDrawable) ((ImageView) tab.findViewById(IdRes.account_head)).getDrawable()).getBitmap();
        // One pixel from each bitmap, at half the width and a tenth of the height, must match
        // within assertSameColor's tolerance.
        assertSameColor(picked.getPixel(picked.getWidth() / 2, picked.getHeight() / 10), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 10));

        // An interest is chosen and saved: it reaches the server and the screen shows it again.
        menu.findViewById(IdRes.personal_info_row).performClick();
        PersonalInfoActivity info = next(menu, PersonalInfoActivity.class).get();
        info.findViewById(IdRes.mail_personal_info_interest).performClick();
        RecyclerView interests = (RecyclerView) info.findViewById(IdRes.mail_personal_info_interest_list);
        // A RecyclerView creates its rows only when measured and laid out, here at 600 × 1200 px,
        // so position 0 has a view holder.
        interests.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        interests.layout(0, 0, 600, 1200);
        View first = interests.findViewHolderForAdapterPosition(0).itemView;
        String hobby = ((TextView) first.findViewById(IdRes.title_text)).getText().toString();
        first.performClick();
        // After this first press the interest field shows the chosen hobby and the screen stays
        // open; only the second press below finishes it.
        save(info, IdRes.mail_personal_info_action_bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView chosen = (TextView) info.findViewById(IdRes.mail_personal_info_interest_text);
        assertEquals(hobby, chosen.getText().toString());
        save(info, IdRes.mail_personal_info_action_bar);
        assertTrue(info.isFinishing());
        // The upload runs in the background, so the server value is awaited.
        waitFor("the personal info reaches the server", () -> server.mailApi.get(EMAIL, "personal") != null);
        assertTrue(server.mailApi.get(EMAIL, "personal").toString().contains(hobby));
        menu.findViewById(IdRes.personal_info_row).performClick();
        // A new info screen opened from the menu reads the hobby back.
        PersonalInfoActivity again = next(menu, PersonalInfoActivity.class).get();
        assertEquals(hobby, ((TextView) again.findViewById(IdRes.mail_personal_info_interest_text)).getText().toString());
    }

    @Test
    public void personalInfoSavedWithoutABirthdayUploadsNone() throws Exception {
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.personal_info_row).performClick();
        PersonalInfoActivity info = next(menu, PersonalInfoActivity.class).get();
        TextView birthday = (TextView) info.findViewById(IdRes.mail_personal_info_birthday_text);
        // With no birthday chosen, the field still shows the choose-birthday prompt.
        assertEquals(app.getString(StringRes.choose_birthday_text), birthday.getText().toString());
        save(info, IdRes.mail_personal_info_action_bar);
        waitFor("the personal info reaches the server", () -> server.mailApi.get(EMAIL, "personal") != null);
        // The uploaded record holds an empty birth value under key "3" of the personal object, not
        // the prompt text.
        assertEquals("", server.mailApi.get(EMAIL, "personal").getAsJsonObject().getAsJsonObject("3").get("birth").getAsString());
    }

    @Test
    public void receivingConfigAndSmsNotifySaveThroughMailApiAndReadBack() throws Exception {
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.receiving_conf_row).performClick();
        ReceivingconfSettingActivity conf = next(menu, ReceivingconfSettingActivity.class).get();
        // settle waits until the screen's first server calls are done, so later clicks act on the
        // loaded state.
        settle(conf);

        // A server error reaches the user as the app's own message; the screen stays.
        server.mailApi.failNext("/api/setReceivingConf.do", "backend down");
        // The failure armed above hits the next call to setReceivingConf.do; type 1 is chosen and
        // then saved.
        conf.findViewById(IdRes.receiving_type1_layout).performClick();
        save(conf, IdRes.receiving_conf_action_bar);
        String failed = app.getString(StringRes.receiving_conf_set_failed);
        // The toast shows the app's own failure string, not the server's "backend down".
        waitFor("the failure is told", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(conf.isFinishing());

        // With its access token run out, the next save takes one new token and goes through.
        int tokens = server.mailApi.tokensIssued(EMAIL);
        // The count taken before the expiry is the baseline. After it, the save must take exactly
        // one new token (tokens + 1) and go through.
        server.mailApi.expireTokens(EMAIL);
        save(conf, IdRes.receiving_conf_action_bar);
        waitFor("the setting is saved", conf::isFinishing);
        assertEquals(tokens + 1, server.mailApi.tokensIssued(EMAIL));
        // Type 1 on the screen is stored as receiveMethod 1 on the server.
        assertEquals(1, server.mailApi.get(EMAIL, "receiveMethod").getAsInt());
        menu.findViewById(IdRes.receiving_conf_row).performClick();
        ReceivingconfSettingActivity confAgain = next(menu, ReceivingconfSettingActivity.class).get();
        settle(confAgain);
        // A new screen, once settled, marks type 1 and not type 2.
        assertEquals(View.VISIBLE, confAgain.findViewById(IdRes.receiving_type1_check).getVisibility());
        assertEquals(View.GONE, confAgain.findViewById(IdRes.receiving_type2_check).getVisibility());

        // SMS notification in shield mode without contacts is notify method 11.
        menu.findViewById(IdRes.sms_remind_row).performClick();
        SMSRemindSettingActivity sms = next(menu, SMSRemindSettingActivity.class).get();
        settle(sms);
        sms.findViewById(IdRes.sms_remind_shield_mode_layout).performClick();
        save(sms, IdRes.sms_remind_action_bar);
        waitFor("the SMS setting is saved", sms::isFinishing);
        // The method is read as a string from the server's smsNotify object.
        assertEquals("11", server.mailApi.get(EMAIL, "smsNotify").getAsJsonObject().get("notifyMethod").getAsString());
        menu.findViewById(IdRes.sms_remind_row).performClick();
        SMSRemindSettingActivity smsAgain = next(menu, SMSRemindSettingActivity.class).get();
        // The reopened screen loads its state from the server; the off check being hidden shows
        // that the load is done.
        waitFor("the saved mode shows", () -> smsAgain.findViewById(IdRes.sms_remind_off_check).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, smsAgain.findViewById(IdRes.sms_remind_shield_mode_check).getVisibility());
    }

    @Test
    public void receivingConfigSavedUntouchedKeepsTheServersMode() throws Exception {
        // The mode was set to 1 elsewhere (on the web); the screen shows it and saves it back.
        server.mailApi.put(EMAIL, "receiveMethod", new com.google.gson.JsonPrimitive(1));
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.receiving_conf_row).performClick();
        ReceivingconfSettingActivity conf = next(menu, ReceivingconfSettingActivity.class).get();
        settle(conf);
        assertEquals(View.VISIBLE, conf.findViewById(IdRes.receiving_type1_check).getVisibility());
        // Saved without any change, the server's mode 1 is written back unchanged.
        save(conf, IdRes.receiving_conf_action_bar);
        waitFor("the setting is saved", conf::isFinishing);
        assertEquals(1, server.mailApi.get(EMAIL, "receiveMethod").getAsInt());
    }

    @Test
    public void sendReceiveRecordListsTheServersRecords() throws Exception {
        // json() parses only objects, so the two records are wrapped under "h" and the array is
        // taken out. Only the first record has a mailState.
        server.mailApi.put(EMAIL, "history", json("{h:[{from:'ann@mail.example', fromNick:'Ann', subject:'Budget draft',"
                + " sendTime:'2024 03 05 10 20 30', sendState:'c', blackState:0, mailState:'spam', receivedTimes:-1, mailId:'m1'},"
                + " {from:'bo@mail.example', fromNick:'Bo', subject:'Team lunch', sendTime:'2024 03 06 11 00 00',"
                + " sendState:'b', blackState:1, receivedTimes:1, mailId:'m2'}]}").get("h"));
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.receiving_record_row).performClick();
        MessageHistoryActivity history = next(menu, MessageHistoryActivity.class).get();
        RecyclerView rows = (RecyclerView) history.findViewById(IdRes.recycler_view);
        // Both the adapter count and the laid-out child count must reach 2, so both rows exist as
        // views.
        waitFor("the records are listed", () -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() == 2);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ann", ((TextView) first.findViewById(IdRes.nick_text)).getText().toString());
        assertEquals("Budget draft", ((TextView) first.findViewById(IdRes.subject_text)).getText().toString());
        // The state text is built around the record's mailState value, which appears inside the
        // parentheses.
        assertEquals("被拦截(spam)", ((TextView) first.findViewById(IdRes.state_text)).getText().toString());
        // A height above zero shows that the row was laid out.
        assertTrue(first.getHeight() > 0);
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Team lunch", ((TextView) second.findViewById(IdRes.subject_text)).getText().toString());
    }

    @Test
    public void fetchIntervalSyncRangeAndNotificationSettingsAreKept() throws Exception {
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.check_fetch_row).performClick();
        MailCheckAndFetchSetting fetch = next(menu, MailCheckAndFetchSetting.class).get();
        fetch.findViewById(IdRes.refreshIntervalRow).performClick();
        // Row 3 of the interval list and, below, row 1 of the sync list; the account then holds 15
        // minutes and a display count of 50.
        pick(fetch, 3);
        fetch.findViewById(IdRes.syncTimeRow).performClick();
        pick(fetch, 1);
        Account saved = Preferences.getPreferences(app).getAccount(account.getUuid());
        assertEquals(15, saved.getAutomaticCheckIntervalMinutes());
        assertEquals(50, saved.getDisplayCount());
        // The interval row's text begins with the name at index 3 of refreshIntervalNames, the
        // same index that was picked.
        String label = app.getResources().getStringArray(ArrayIds.refreshIntervalNames)[3];
        assertTrue(((TextView) fetch.findViewById(IdRes.refreshIntervalText)).getText().toString().startsWith(label));

        // New-mail notification: vibration and the account's switch, kept when the screen is left.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts appSettings = next(from, Accounts.class).get();
        appSettings.findViewById(IdRes.new_mail_notification).performClick();
        NewMailNotifySetting notify = next(appSettings, NewMailNotifySetting.class).get();
        CheckBox vibrate = (CheckBox) notify.findViewById(IdRes.vibrateCheckBox);
        // The starting vibrate state is kept, so the check after reopening can expect its
        // opposite.
        boolean vibrated = vibrate.isChecked();
        vibrate.performClick();
        ListView accounts = (ListView) notify.findViewById(IdRes.accountList);
        // A row view built for position 0, the account, toggles its notify switch, and the
        // account's new-mail notification ends up off.
        accounts.getAdapter().getView(0, null, accounts).findViewById(IdRes.accountItemCheckBox).performClick();
        // Leaving with back keeps both changes.
        notify.onBackPressed();
        assertFalse(Preferences.getPreferences(app).getAccount(account.getUuid()).isNotifyNewMail());
        appSettings.findViewById(IdRes.new_mail_notification).performClick();
        NewMailNotifySetting notifyAgain = next(appSettings, NewMailNotifySetting.class).get();
        assertEquals(!vibrated, ((CheckBox) notifyAgain.findViewById(IdRes.vibrateCheckBox)).isChecked());
    }

    @Test
    public void displayCountPickedInOneAccountIsStoredForEveryAccount() throws Exception {
        Account other = addAccount(app, OTHER, "imap+ssl+://PLAIN:" + Uri.encode(OTHER) + ":secret@imap.mail.example:993");
        MenuMoreActivity menu = accountSettings(account);
        menu.findViewById(IdRes.check_fetch_row).performClick();
        MailCheckAndFetchSetting fetch = next(menu, MailCheckAndFetchSetting.class).get();
        fetch.findViewById(IdRes.syncTimeRow).performClick();
        pick(fetch, 1);
        // What the next start reads back: the other account's stored count.
        SharedPreferences stored = Preferences.getPreferences(app).getPreferences();
        // Picked on the first account's screen, the count 50 is stored as a string under the other
        // account's uuid plus ".displayCount".
        assertEquals("50", stored.getString(other.getUuid() + ".displayCount", null));
    }

    @Test
    public void accountSignatureSetInSettingsIsUsedInCompose() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts appSettings = next(from, Accounts.class).get();
        appSettings.findViewById(IdRes.signature).performClick();
        MessageSignatureSetupActivity setup = next(appSettings, MessageSignatureSetupActivity.class).get();
        CheckBox perAccount = (CheckBox) setup.findViewById(IdRes.as_checkBox);
        // Clicked only while unchecked, so the box ends checked whatever state it started in.
        if (!perAccount.isChecked()) {
            perAccount.performClick();
        }
        // The first child of the per-account group holds the fields for this account, the only one
        // set up here.
        View item = ((ViewGroup) setup.findViewById(IdRes.as_accounts_group)).getChildAt(0);
        ((EditText) item.findViewById(IdRes.signature_name)).setText("Lin Mei");
        ((EditText) item.findViewById(IdRes.signature_text)).setText("Sent from the sales desk");
        save(setup, IdRes.setup_signature_actionbar);
        assertTrue(setup.isFinishing());

        MessageCompose.actionCompose(from, account);
        MessageCompose compose = next(from, MessageCompose.class).get();
        // Compose shows the signature's name in the from field and its text at the bottom.
        assertEquals("Lin Mei", ((TextView) compose.findViewById(IdRes.from)).getText().toString());
        assertEquals("Sent from the sales desk", ((TextView) compose.findViewById(IdRes.tips_bottom)).getText().toString());
    }

    @Test
    public void signatureTypedOnTheSignatureScreenIsSavedWithItsSaveButton() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts appSettings = next(from, Accounts.class).get();
        appSettings.findViewById(IdRes.signature).performClick();
        MessageSignatureSetupActivity setup = next(appSettings, MessageSignatureSetupActivity.class).get();
        ((EditText) setup.findViewById(IdRes.personal_name)).setText("Lin Mei");
        ((EditText) setup.findViewById(IdRes.edit_text_default)).setText("Sent from the sales desk");
        // tap, from the shared helper, presses the action button.
        tap(((NavigationActionBar) setup.findViewById(IdRes.setup_signature_actionbar)).getActionButton());
        assertTrue(setup.isFinishing());
        // The name and the text are joined with a single line break.
        assertEquals("Lin Mei\nSent from the sales desk", MessageSignatureSetupActivity.getPersonalSignatureText());
    }

    @Test
    public void appSettingsListEachAccountOnceAndADisabledOneAsNotAdded() throws Exception {
        addAccount(app, OTHER, "imap+ssl+://PLAIN:" + Uri.encode(OTHER) + ":secret@imap.mail.example:993");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        ActivityController<Accounts> settings = next(from, Accounts.class);
        ListView rows = (ListView) settings.get().findViewById(IdRes.account_list);
        // One row per account, two in all.
        assertEquals(2, rows.getAdapter().getCount());

        // The other account, disabled from its settings, stays listed once, as not added.
        rows.getAdapter().getView(1, null, rows).findViewById(IdRes.account_item).performClick();
        // The second account's settings menu disables it through the switch row once the dialog is
        // confirmed.
        next(settings.get(), MenuMoreActivity.class).get().findViewById(IdRes.switch_account_row).performClick();
        confirm();
        assertEquals(1, Preferences.getPreferences(app).getAccounts().length);
        // Pause and resume make the screen list the accounts again.
        settings.pause().resume();
        // The disabled account is still listed exactly once, and only its row carries the
        // not-added label.
        assertEquals(2, rows.getAdapter().getCount());
        String notAdded = app.getString(StringRes.account_not_added_label);
        View first = rows.getAdapter().getView(0, null, rows), second = rows.getAdapter().getView(1, null, rows);
        assertEquals(CommonUtils.normalizeAddress(EMAIL, true), ((TextView) first.findViewById(IdRes.account_item_name)).getText().toString());
        assertFalse(notAdded.equals(((TextView) first.findViewById(IdRes.account_item_status)).getText().toString()));
        assertEquals(CommonUtils.normalizeAddress(OTHER, true), ((TextView) second.findViewById(IdRes.account_item_name)).getText().toString());
        assertEquals(notAdded, ((TextView) second.findViewById(IdRes.account_item_status)).getText().toString());
    }

    @Test
    public void conversationAndReplySwitchesTurnTheStoredValueOffOnTheFirstTap() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts appSettings = next(from, Accounts.class).get();
        SharedPreferences stored = Preferences.getPreferences(app).getSharedPrefs();
        // Both switches start checked, and one click turns each off.
        for (int id : new int[] {IdRes.conversation_mode_check, IdRes.reply_original_check}) {
            CheckBox check = (CheckBox) appSettings.findViewById(id);
            assertTrue(check.isChecked());
            check.performClick();
            assertFalse(check.isChecked());
        }
        // With true as the default, a missing key would also fail, so only a stored false passes.
        assertFalse(stored.getBoolean("isMailConversationModel", true));
        assertFalse(stored.getBoolean("isReplyOriginal", true));
    }

    @Test
    public void currentAccountSwitchesAndAccountsLogOutAndAreRemoved() throws Exception {
        Preferences prefs = Preferences.getPreferences(app);
        Account other = addAccount(app, OTHER, "imap+ssl+://PLAIN:" + Uri.encode(OTHER) + ":secret@imap.mail.example:993");

        // The other account's settings make it the current account.
        MenuMoreActivity menu = accountSettings(other);
        // The calendar row, once confirmed, makes this account the current one.
        menu.findViewById(IdRes.calendar_layout).performClick();
        confirm();
        assertEquals(other.getUuid(), AccountUtils.getCurrentAccount(app).getUuid());
        assertEquals(app.getString(StringRes.calendar_account_current),
                ((TextView) menu.findViewById(IdRes.calendar_status_text)).getText().toString());

        // Logging out of it leaves the first account, which opens.
        menu.findViewById(IdRes.exit_account_row).performClick();
        confirm();
        assertTrue(menu.isFinishing());
        assertNull(prefs.getAccount(other.getUuid()));
        assertEquals(1, prefs.getAccounts().length);
        // Logging out opens the main screen for the remaining account.
        assertEquals(MainFunctionActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Removing the last account leaves none.
        MenuMoreActivity last = accountSettings(account);
        // Removing the last account needs the dialog's confirmation too.
        last.findViewById(IdRes.remove_account_row).performClick();
        confirm();
        assertTrue(last.isFinishing());
        assertEquals(0, prefs.getAccounts().length);
    }

    @Test
    public void popMailboxIsAddedToTheCollectionListListedAndDeleted() throws Exception {
        // Collecting needs the session of a signed-in 189 account.
        account.setStoreUri("imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":" + Uri.encode("$WGTK$" + server.mailApi.issueLoginToken(EMAIL)) + "@imap.189.cn:993");
        // The store password carries a login token issued by the server, encoded with Uri.encode;
        // it is saved before the main screen opens.
        account.save(Preferences.getPreferences(app));
        ActivityController<MainFunctionActivity> main = openMainScreen();
        MainFunctionActivity tab = showPersonalTab(main);
        tab.findViewById(IdRes.setting_header_layout).performClick();
        MenuMoreActivity menu = next(tab, MenuMoreActivity.class).get();
        menu.findViewById(IdRes.agency_row).performClick();
        ActivityController<MailSetAgencyManagmentActivity> agencies = next(menu, MailSetAgencyManagmentActivity.class);
        MailSetAgencyManagmentActivity list = agencies.get();
        View empty = list.findViewById(IdRes.agency_empty_text);
        // The empty text shows once the list has loaded with no mailboxes.
        waitFor("the empty list shows", () -> empty.getVisibility() == View.VISIBLE);

        // The server tries the POP box (GreenMail): a wrong password is refused and nothing kept.
        GreenMail pop = new GreenMail(new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        pop.start();
        pop.setUser(OTHER, OTHER, "pop-secret");
        list.findViewById(IdRes.agency_add).performClick();
        MailSetAgencyActivity add = next(list, MailSetAgencyActivity.class).get();
        ((EditText) add.findViewById(IdRes.agency_account_name)).setText(OTHER);
        ((EditText) add.findViewById(IdRes.agency_account_password)).setText("wrong");
        add.findViewById(IdRes.agency_next_button).performClick();
        String refused = app.getString(StringRes.no_access_agency);
        // The refusal comes back as the app's no-access toast.
        waitFor("the password is refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        // agencyState reads "[]" while the server keeps nothing.
        assertEquals("[]", agencyState());

        // With the right one the POP mailbox is added: the server keeps it and the list shows it on return.
        ((EditText) add.findViewById(IdRes.agency_account_password)).setText("pop-secret");
        add.findViewById(IdRes.agency_next_button).performClick();
        // A finishing add screen marks the mailbox as added.
        waitFor("the mailbox is added", add::isFinishing);
        pop.stop();
        // Pause and resume make the list load again.
        agencies.pause().resume();
        ListView rows = list.getListView();
        waitFor("the list shows it", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(OTHER, ((TextView) row.findViewById(IdRes.agency_name)).getText().toString());
        // The server's record now includes a POP host.
        assertTrue(agencyState().contains("pop.mail.example"));

        // Deleted in edit mode: the server drops it and the list is empty again.
        ((NavigationActionBar) list.findViewById(IdRes.agency_action_bar)).getActionButton().performClick();
        // layOut, from the shared helper, lays out the decor view, so the list's rows exist as
        // views in edit mode.
        layOut(list.getWindow().getDecorView());
        // The first row's delete control is tapped, and the dialog that follows is confirmed.
        tap(rows.getChildAt(0).findViewById(IdRes.agency_delete));
        confirm();
        waitFor("the mailbox is deleted", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(StringRes.agency_delete_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", agencyState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skinChosenFromTheDrawerIsKeptAndApplied() throws Exception {
        ActivityController<MainFunctionActivity> main = openMainScreen();
        MainFunctionActivity screen = main.get();
        MainDrawerLayout drawer = (MainDrawerLayout) screen.findViewById(IdRes.main_drawer);
        screen.findViewById(IdRes.search_button).performClick();
        // Up to 50 rounds of 20 ms looper time (1 s in all), each calling computeScroll to move
        // the drawer along, stopping once it is open.
        for (int i = 0; i < 50 && !drawer.getDrawerOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.getDrawerOpen());

        // The skin icon floating beside the open drawer opens the skins; one is chosen and saved.
        View icon = null;
        // The skin icon is a view added to the window manager, not a child of the activity's
        // layout, so each root known to the shadow window manager is searched and the first match
        // is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            icon = icon != null ? icon : v.findViewById(IdRes.skin_icon);
        }
        icon.performClick();
        // Peeked, not taken, so next can still take the same intent and the request can be
        // answered afterwards.
        Intent pick = shadowOf(screen).peekNextStartedActivityForResult().intent;
        IndividuationActivity skins = next(screen, IndividuationActivity.class).get();
        ((GridView) skins.findViewById(IdRes.skinGrid)).performItemClick(null, 0, 0);
        // Grid position 0 is the skin chosen, and it is saved with the action button.
        save(skins, IdRes.navigationActionBar);
        assertTrue(skins.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skins).getResultCode());
        // The main screen's request is answered with RESULT_OK and no data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, null);

        // Kept for the next start, and the personal tab's header takes the skin's top picture.
        Mail189App.naviSkinBackgroundPosition = 6;
        // The field is set to 6 just before, so reading 0 back can only come from loadPreferences
        // reading the stored choice.
        Mail189App.loadPreferences(Preferences.getPreferences(app).getSharedPrefs());
        assertEquals(0, Mail189App.naviSkinBackgroundPosition);
        showPersonalTab(main);
        Bitmap top = BitmapFactory.decodeResource(app.getResources(), DrawableRes.bg_mailbox_top);
        Bitmap shown = ((BitmapDrawable) screen.findViewById(IdRes.settings_header_layout).getBackground()).getBitmap();
        // The header's top-left pixel must match the top-left pixel of bg_mailbox_top.
        assertSameColor(top.getPixel(0, 0), shown.getPixel(0, 0));
    }

    private ActivityController<MainFunctionActivity> openMainScreen() {
        // The main screen is opened for this test's account through the "account" extra.
        Intent intent = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
        return Robolectric.buildActivity(MainFunctionActivity.class, intent).setup();
    }

    private static MainFunctionActivity showPersonalTab(ActivityController<MainFunctionActivity> main) {
        ((CN21TabBar) main.get().findViewById(IdRes.main_tab_bar)).selectTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    private MenuMoreActivity accountSettings(Account which) {
        // A blank caller starts the account's settings menu, which next then builds.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MenuMoreActivity.startWithAccount(from, which.getUuid(), true);
        return next(from, MenuMoreActivity.class).get();
    }

    /** Builds the screen that the activity started last. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the intent from the caller's shadow, so a second call sees the next one. setup
        // runs create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Picks a row on the choice list the screen opened, and hands its result back. */
    private static void pick(Activity from, int row) {
        // The for-result intent is peeked before next takes it, so receiveResult can answer that
        // same request.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        SettingSinglechoiceListActivity list = next(from, SettingSinglechoiceListActivity.class).get();
        ListView rows = (ListView) list.findViewById(R.id.lv_timinglist);
        // row is passed as both the position and the id of the click.
        rows.performItemClick(null, row, row);
        assertTrue(list.isFinishing());
        // RESULT_OK goes back with no data.
        shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
    }

    private static void save(Activity screen, int actionBarId) {
        ((NavigationActionBar) screen.findViewById(actionBarId)).getActionButton().performClick();
        // Idling runs the work the click posted to the main looper before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog, then idles so its action runs.
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen's first server calls have ended: their tasks leave the screen's loader. */
    private static void settle(K9Activity screen) throws InterruptedException {
        // The screen's loader holds its running tasks, so a size of 0 means they have all ended.
        waitFor("the screen's first server calls end", () -> screen.getLoader().size() == 0);
    }

    /** The stand-in's record of the account's collected mailboxes. */
    private static String agencyState() throws Exception {
        // maincount is the part of EMAIL before the @; the whole response is read as UTF-8.
        java.net.URL url = new java.net.URL(API + "/standin/agency/state?maincount=13300000006");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static JsonObject json(String text) {
        // Gson's JsonParser parses leniently, which accepts the unquoted keys and single quotes
        // used in these literals; text that is not an object throws.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static void assertSameColor(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each may
        // differ by up to 16. For example, 0xff336699 against 0xff40608a passes with differences
        // of 15, 6 and 13.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 0xff, a = (actual >> shift) & 0xff;
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), Math.abs(e - a) <= 16);
        }
    }

    /** Draws a pattern through the cells (row * 3 + column) with one finger, start to end. */
    private static void draw(LockPatternView pad, int... cells) {
        // Without a size the cell positions cannot be computed, so an unsized pad is laid out at
        // 300 × 300.
        if (pad.getWidth() == 0) {
            pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            pad.layout(0, 0, 300, 300);
        }
        int w = pad.getWidth() - pad.getPaddingLeft() - pad.getPaddingRight();
        int h = pad.getHeight() - pad.getPaddingTop() - pad.getPaddingBottom();
        float size = Math.min(w, h) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The 3×3 grid is centred in the padded area, and each cell's centre is targeted. On
            // an unpadded 300 × 300 pad, size is 100 and cell 7 (row 2, column 1) is hit at x 150,
            // y 250.
            float x = pad.getPaddingLeft() + (w - size * 3) / 2 + size * (cells[i] % 3 + 0.5f);
            float y = pad.getPaddingTop() + (h - size * 3) / 2 + size * (cells[i] / 3 + 0.5f);
            // The first cell gets DOWN and later cells get MOVE, 20 ms apart; UP follows 10 ms
            // after the last cell, at the same point.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
            if (i == cells.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Idling lets the toasts and the finishing the pattern triggers run before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
