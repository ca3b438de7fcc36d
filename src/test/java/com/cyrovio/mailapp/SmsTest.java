package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.service.FreeSmsService;
import com.cyrovio.mailapp.activity.SendingSmsActivity;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.smsrecord.activity.SmsHistoryActivity;
import com.cyrovio.mailapp.smsrecord.activity.SmsThreadActivity;
import com.cyrovio.mailapp.smsrecord.dao.impl.SMSHistoryDbDaoImpl;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Free SMS through the sending screen, against the stand-in server: the free balance is fetched,
 * a body goes to two numbers through SmsManager and into the SMS history, and a body that takes
 * more messages than the balance left (or is longer than the service takes) is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Sender address used by every test but the verification one; its local part is the sender
     * number passed to FreeSmsService and the history queries.
     */
    private static final String EMAIL = "13300000000@189.cn";
    /**
     * Static, so any free-SMS state recorded on the server, such as sentTo lists, persists from
     * one test to the next within this class.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void freeSmsToTwoNumbersAndOverLongBodyRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = addAccount(app, EMAIL, null);
        prefs.setDefaultAccount(account);
        // Without this the server would not grant the address a free balance, and the balance the
        // next steps wait for would not appear.
        server.freeSms.enable(EMAIL);

        ArrayList<PhoneAddress> phones = new ArrayList<PhoneAddress>(Arrays.asList(
                new PhoneAddress("13300000001", "Ann"), new PhoneAddress("13300000002", "Bo")));
        Intent intent = new Intent(app, SendingSmsActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putParcelableArrayListExtra("phones", phones);
        intent.putExtra("message", "hello");
        SendingSmsActivity activity = Robolectric.buildActivity(SendingSmsActivity.class, intent).setup().get();

        final TextView balance = activity.findViewById(R.id.balanceText);
        // Blocks until the fetched balance reads ten messages left; sending before then would run
        // against an unknown balance.
        waitFor(() -> balance.getText().toString().contains("剩余10条"));

        // The bar's Send, as a user sees and taps it.
        NavigationActionBar bar = activity.findViewById(R.id.sending_sms_activity_navigationActionBar_top);
        assertEquals(app.getString(R.string.action_sending), bar.getRightButton().getText().toString());
        assertTrue(bar.getRightButton().isShown());
        // Unlike a plain performClick, Robolectric's checked click fails if the view is not shown
        // and enabled, so this also checks the button is usable.
        shadowOf(bar.getActionView()).checkedPerformClick();
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Ten minus one message for each of the two recipients gives eight, confirming the balance
        // was refreshed after the send.
        waitFor(() -> balance.getText().toString().contains("剩余8条"));
        assertEquals(Arrays.asList("13300000001", "13300000002"), server.freeSms.sentTo(EMAIL));
        // The last message recorded by the SmsManager shadow went to the second number, so the
        // sends follow the order of the phones list.
        assertEquals("13300000002", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", sms.getLastSentTextMessageParams().getText());
        // Threads are looked up by the sender number; one thread per recipient gives the count of
        // two.
        Cursor threads = new SMSHistoryDbDaoImpl(app).queryThreadList("13300000000", null);
        assertEquals(2, threads.getCount());
        threads.close();
        EditText body = activity.findViewById(R.id.bodyInput);
        // A successful send leaves the body field empty.
        assertEquals("", body.getText().toString());

        // 300 characters take 5 messages for each of the two numbers, more than the 8 left.
        sms.clearLastSentTextMessageParams();
        // Five messages for each of two numbers is ten, above the eight left, so the screen must
        // refuse before sending anything.
        body.setText(repeat('x', 300));
        bar.getActionView().performClick();
        // The refusal toast is posted to the main looper; idling runs it so ShadowToast can read
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_outattotalnum_recipish_tip), ShadowToast.getTextOfLatestToast());

        // The service itself takes no body longer than 310 characters.
        FreeSmsService.Result refused = FreeSmsService.send(app, account, "13300000000", phones, repeat('y', 311));
        // 311 characters is one over the 310 the service accepts, so the call is refused.
        assertEquals(FreeSmsService.RESULT_REFUSED, refused.code);
        // Both the single-part and multipart records stay empty, so the refusal happened before
        // any SmsManager call.
        assertNull(sms.getLastSentTextMessageParams());
        assertNull(sms.getLastSentMultipartTextMessageParams());
        // The server still holds only the two numbers from the first send.
        assertEquals(2, server.freeSms.sentTo(EMAIL).size());
    }

    @Test
    public void sentSmsHistoryListsTheThreadAndItsMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = addAccount(app, EMAIL, null);
        Preferences.getPreferences(app).setDefaultAccount(account);
        server.freeSms.enable(EMAIL);
        // Sending through the service directly records the message in history without going
        // through the sending screen.
        FreeSmsService.send(app, account, "13300000000", Arrays.asList(new PhoneAddress("13300000003", "Cy")), "Lunch at noon");

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SmsThreadActivity.startThread(from, "13300000000", account.getUuid(), account.getUuid());
        // The intent that startThread issued is replayed into a real SmsThreadActivity, so the
        // test opens the screen exactly as the app would.
        SmsThreadActivity threads = Robolectric.buildActivity(SmsThreadActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        final ListView threadList = threads.getListView();
        // The thread list fills asynchronously; one row means the single sent thread has loaded.
        waitFor(() -> threadList.getChildCount() == 1);
        assertEquals("Lunch at noon", ((TextView) threadList.getChildAt(0).findViewById(R.id.subject)).getText().toString());

        // The thread opens the messages sent to that number.
        threadList.performItemClick(threadList.getChildAt(0), 0, threadList.getAdapter().getItemId(0));
        // The item click starts the history screen; its intent is taken from the thread activity's
        // shadow and built the same way.
        SmsHistoryActivity history = Robolectric.buildActivity(SmsHistoryActivity.class, shadowOf(threads).getNextStartedActivity()).setup().get();
        final ListView messages = history.getListView();
        waitFor(() -> messages.getChildCount() == 1);
        assertEquals("Lunch at noon", ((TextView) messages.getChildAt(0).findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void longPressOnAThreadOpensOnlyItsMenu() throws Exception {
        // A distinct recipient number per test keeps each test's thread separate.
        SmsThreadActivity threads = openThreads("13300000004").get();
        final ListView threadList = threads.getListView();
        waitFor(() -> threadList.getChildCount() == 1);

        // A long press as a finger makes it: down, held past the long-press time, then up.
        View row = threadList.getChildAt(0);
        // Centre of the first row in the list's own coordinates, so the touch events land on that
        // row.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        threadList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper's clock past the long-press timeout plus 500 ms, so the long-press
        // callback fires before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        threadList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // No started activity shows that the up event after the long press did not also count as a
        // tap that opens the conversation.
        assertNull("the conversation is not opened", shadowOf(threads).getNextStartedActivity());
    }

    @Test
    public void editModeOfTheThreadListSurvivesRecreation() throws Exception {
        ActivityController<SmsThreadActivity> controller = openThreads("13300000005");
        ((NavigationActionBar) controller.get().findViewById(R.id.nav_bar)).getItemView(0).findViewById(R.id.item_button).performClick();
        // Destroys and recreates the activity, so the list and bar below belong to the new
        // instance and any edit mode must come from saved state.
        controller.recreate();
        final ListView threadList = controller.get().getListView();
        // Visible check boxes on the row mean edit mode was restored after recreation.
        waitFor(() -> threadList.getChildCount() == 1 && threadList.getChildAt(0).findViewById(R.id.check_box).isShown());

        // The bar is edit mode's: its first action leaves edit mode.
        ((NavigationActionBar) controller.get().findViewById(R.id.nav_bar)).getItemView(0).findViewById(R.id.item_button).performClick();
        // GONE check boxes mean the bar's first action left edit mode.
        waitFor(() -> threadList.getChildAt(0).findViewById(R.id.check_box).getVisibility() == View.GONE);
    }

    @Test
    public void aNumberThatNeedsACodeIsSentAfterTheCodeDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = "13300000009@189.cn";
        Account account = addAccount(app, email, null);
        Preferences.getPreferences(app).setDefaultAccount(account);
        server.freeSms.enable(email);
        // Makes the server demand a verification code before it sends to this address.
        server.freeSms.requireVerification(email);

        Intent intent = new Intent(app, SendingSmsActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putParcelableArrayListExtra("phones", new ArrayList<PhoneAddress>(Arrays.asList(new PhoneAddress("13300000001", "Ann"))));
        intent.putExtra("message", "hello");
        SendingSmsActivity activity = Robolectric.buildActivity(SendingSmsActivity.class, intent).setup().get();
        final TextView balance = activity.findViewById(R.id.balanceText);
        TestSupport.waitFor("the balance", () -> balance.getText().toString().contains("剩余10条"));
        ((NavigationActionBar) activity.findViewById(R.id.sending_sms_activity_navigationActionBar_top)).getActionView().performClick();

        // The service asks for a code first: the dialog takes it, and the message goes out. Its
        // views carry the code's numeric ids, which are the pinned colours' values.
        TestSupport.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.color.pinned_7f0f0544) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is sent while the dialog still waits for the code.
        assertTrue(server.freeSms.sentTo(email).isEmpty());
        ((EditText) dialog.findViewById(R.color.pinned_7f0f0544)).setText(server.freeSms.verificationCode(email));
        // Submits the entered code; the server then sends the pending message.
        dialog.findViewById(R.color.pinned_7f0f00a7).performClick();
        TestSupport.waitFor("the message sent", () -> server.freeSms.sentTo(email).contains("13300000001"));
        TestSupport.waitFor("the dialog closed", () -> !dialog.isShowing());
    }

    /** Sends one free SMS to the number and opens the sender's thread list. */
    private static ActivityController<SmsThreadActivity> openThreads(String number) throws Exception {
        // Adds the default account, sends one message to the given number, and opens the thread
        // list from the intent startThread issues.
        Application app = RuntimeEnvironment.getApplication();
        Account account = addAccount(app, EMAIL, null);
        Preferences.getPreferences(app).setDefaultAccount(account);
        server.freeSms.enable(EMAIL);
        FreeSmsService.send(app, account, "13300000000", Arrays.asList(new PhoneAddress(number, "Cy")), "Lunch at noon");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SmsThreadActivity.startThread(from, "13300000000", account.getUuid(), account.getUuid());
        // Returns the controller rather than the activity so callers can recreate it.
        return Robolectric.buildActivity(SmsThreadActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /**
     * Builds a string of n copies of c, used for bodies of exact lengths such as 300 and 311.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /**
     * Polls every 50 ms for up to 30 s, idling the main looper each round so posted callbacks run,
     * and fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
