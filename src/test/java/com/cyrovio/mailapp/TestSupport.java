package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

/** What the job tests share: waiting on the main looper, a saved account, an account added by hand on the setup screen, the first start's prompts seen, a finger's tap. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, or fails after 40 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A saved account with the address and, unless null, the store URI. */
    static Account addAccount(Context context, String email, String storeUri) {
        Preferences prefs = Preferences.getPreferences(context);
        Account account = prefs.newAccount();
        account.setEmail(email);
        if (storeUri != null) {
            account.setStoreUri(storeUri);
        }
        account.save(prefs);
        return account;
    }

    /** The agreement and permission prompts of the first start, as already answered. */
    static void passStartPrompts(Context context) {
        CommonUtils.markPrefFlag(context, "agreement_tips_dialog");
        CommonUtils.markPrefFlag(context, "agreement_tips_dialog_" + CommonUtils.getVersionName(context));
        CommonUtils.markPrefFlag(context, "permission_tips_dialog");
    }

    /** Lays the screen out at a phone's size, as it is shown. */
    static void layOut(View screen) {
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
    }

    /** A finger's tap on the middle of the view, where the laid-out screen shows it. */
    static void tap(View view) {
        View screen = view.getRootView();
        layOut(screen);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens the setup for another mailbox (as the select screen's "other" entry does), types the
     * address and password, switches to manual server entry, fills in the servers on 127.0.0.1
     * and confirms.
     */
    static MailSetCustomActivity enterServers(Context context, String email, String password, boolean pop3, int incomingPort, int smtpPort) {
        Intent start = new Intent(context, MailSetCustomActivity.class).putExtra("mailbox_id", 7);
        MailSetCustomActivity activity = Robolectric.buildActivity(MailSetCustomActivity.class, start).setup().get();
        type(activity, IdRes.mailset_input_email_account, email);
        type(activity, IdRes.mailset_input_email_password, password);
        activity.findViewById(IdRes.server_setup_manual_link).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.serverLayout).getVisibility());
        assertEquals(email, text(activity, IdRes.server_account_input));
        if (pop3) {
            activity.findViewById(IdRes.server_tab_pop).performClick();
        }
        type(activity, IdRes.server_incoming_host, "127.0.0.1");
        type(activity, IdRes.server_incoming_port, String.valueOf(incomingPort));
        type(activity, IdRes.server_outgoing_host, "127.0.0.1");
        type(activity, IdRes.server_outgoing_port, String.valueOf(smtpPort));
        ((NavigationActionBar) activity.findViewById(IdRes.mailset_custom_nab)).getRightButton().performClick();
        return activity;
    }

    /** The intent that started the main screen, or null. */
    static Intent startedMainScreen(Application app) {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && MainFunctionActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    static void type(MailSetCustomActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static String text(MailSetCustomActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
