package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrovio.mailapp.activity.SenderNameActivity;
import com.cyrovio.mailapp.activity.setup.UserGestureLockSettingActivity;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.gesturelock.LockPatternView;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Settings screens: a gesture password set on the gesture lock screen (a pattern under four cells
 * is refused) locks the app once it is left, so a resumed screen asks for it and only the right
 * pattern lets the user in; the sender name is saved through MailAPI (the stand-in, over the
 * gateway's HTTPS with the JDK's TLS) and read back.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {
    private static final String EMAIL = "13300000006@189.cn";
    private static final int[] SHORT = {0, 1, 2};
    private static final int[] RIGHT = {0, 3, 6, 7};
    private static final int[] WRONG = {2, 5, 8, 7};

    private StandInServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(Integer.getInteger("standin.http.port", 80), Integer.getInteger("standin.https.port", 443));
        server.start();
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        account = prefs.newAccount();
        account.i(EMAIL);
        account.w("imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993");
        account.save(prefs);
        prefs.setDefaultAccount(account);
        ((Mail189App) app).setActiveAccount(account.getUuid());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gesturePasswordLocksAResumedScreen() throws Exception {
        Intent open = new Intent(app, UserGestureLockSettingActivity.class).putExtra("account", account.getUuid());
        ActivityController<UserGestureLockSettingActivity> settings = Robolectric.buildActivity(UserGestureLockSettingActivity.class, open).setup();
        settings.get().findViewById(R.id.checkbox_gesture_switch).performClick();
        Intent set = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SetGesturePasswordActivity.class.getName(), set.getComponent().getClassName());
        settings.pause().stop();

        SetGesturePasswordActivity setter = Robolectric.buildActivity(SetGesturePasswordActivity.class, set).setup().get();
        LockPatternView pad = (LockPatternView) setter.findViewById(IdRes.gesture_lock_view);
        draw(pad, SHORT);
        assertEquals(app.getString(StringRes.need_2_grids_hint), ShadowToast.getTextOfLatestToast());
        draw(pad, RIGHT);
        draw(pad, RIGHT);
        assertEquals(app.getString(StringRes.set_gesture_password_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(setter.isFinishing());
        assertFalse(GesturePasswordStore.loadPassword(app).isEmpty());

        // Back on the settings screen nothing is asked; after the screen went off, resuming asks.
        settings.restart().resume();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
        settings.pause().stop();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        settings.restart().resume();
        Intent ask = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SetGesturePasswordActivity.class.getName(), ask.getComponent().getClassName());

        SetGesturePasswordActivity lock = Robolectric.buildActivity(SetGesturePasswordActivity.class, ask).setup().get();
        pad = (LockPatternView) lock.findViewById(IdRes.gesture_lock_view);
        draw(pad, WRONG);
        assertEquals(app.getString(StringRes.password_error_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertTrue(Mail189App.gestureLocked);
        draw(pad, RIGHT);
        assertTrue(lock.isFinishing());
        assertFalse(Mail189App.gestureLocked);
    }

    @Test
    public void senderNameSavesAndReadsBack() throws Exception {
        Intent open = new Intent(app, SenderNameActivity.class).putExtra("account", account.getUuid());
        SenderNameActivity screen = Robolectric.buildActivity(SenderNameActivity.class, open).setup().get();
        EditText name = (EditText) screen.findViewById(IdRes.sender_name_input);
        name.setText("Lin <Mei>");
        View save = ((NavigationActionBar) screen.findViewById(IdRes.sender_name_action_bar)).getActionButton();
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(StringRes.sender_name_invalid_chars), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        name.setText("Lin Mei");
        save.performClick();
        waitFor("the name is saved", screen::isFinishing);
        assertEquals("Lin Mei", server.mailApi.get(EMAIL, "nickname").getAsString());
        assertEquals("Lin Mei", Preferences.getPreferences(app).getAccount(account.getUuid()).getName());

        SenderNameActivity again = Robolectric.buildActivity(SenderNameActivity.class, open).setup().get();
        assertEquals("Lin Mei", ((EditText) again.findViewById(IdRes.sender_name_input)).getText().toString());
    }

    /** Draws a pattern through the cells (row * 3 + column) with one finger, start to end. */
    private static void draw(LockPatternView pad, int... cells) {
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
            float x = pad.getPaddingLeft() + (w - size * 3) / 2 + size * (cells[i] % 3 + 0.5f);
            float y = pad.getPaddingTop() + (h - size * 3) / 2 + size * (cells[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
            if (i == cells.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
