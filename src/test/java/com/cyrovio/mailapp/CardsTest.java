/*
 * Drives the app's screens under Robolectric against local servers: a broadcast SMS is checked
 * against the notification it posts, the service-account list and its cards are served from a
 * StandInServer's mailApi, and hand-drawn and postcard mails are delivered to a GreenMail server.
 * Each test builds its activities itself and passes intents along by hand: it reads the next
 * started intent from one activity's shadow, builds the next activity from it, and returns results
 * with receiveResult. Servers are kept in the greenMail and server fields so that tearDown stops
 * whichever ones a test started. Asynchronous work is awaited by polling with waitFor or arrived,
 * or by idling the main looper.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.tap;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.BusinessCardListActivty;
import com.cyrovio.mailapp.activity.BusinessVoListActivitySkip;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.PostcardChooseActivity;
import com.cyrovio.mailapp.activity.PostcardCompose;
import com.cyrovio.mailapp.handdraw.HandDrawerActivity;
import com.cyrovio.mailapp.handdraw.view.HandDrawPenColorChooserView;
import com.cyrovio.mailapp.handdraw.view.HandDrawView2;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The 189 reminder SMS, the service accounts' cards and the mail list's entry to them (against the
 * stand-in), compose's hand-drawing and postcards (sent to a GreenMail server started here).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CardsTest {
    /**
     * Address of the account used by the service-account tests; each one saves it as the default
     * account through account().
     */
    private static final String EMAIL = "13300000006@189.cn";
    /**
     * Sender and login of the GreenMail user made by mailAccount(); PostcardChooseActivity.start
     * also receives it.
     */
    private static final String SENDER = "sender@example.test";
    private static final String PASSWORD = "secret";

    /**
     * Set only by tests that start GreenMail. JUnit 4 makes a new instance for each test, so in
     * every other test this stays null and tearDown skips it.
     */
    private GreenMail greenMail;
    private StandInServer server;
    private Application app;

    /**
     * Runs before each test, so every test starts with the storage write permission already
     * granted.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Stops only what the current test started, so ports and threads do not leak into the next
     * test.
     */
    @After
    public void tearDown() {
        if (greenMail != null) {
            greenMail.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void reminderSmsFrom189ShowsTheNotification() {
        // A non-matching sender must post nothing. The check uses the same notification id that
        // the matching sender posts under later.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(sms("13300000001", "See you at noon"));
        // The receiver runs on the main looper, so the broadcast has not been handled until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(StringRes.sms_notification));

        // The second sender gets a notification. Its text is the SMS body decoded from the
        // UTF-16BE PDU that sms() builds.
        app.sendBroadcast(sms("10659189001", "You have 2 new mails"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(StringRes.sms_notification);
        assertNotNull(shown);
        assertEquals("You have 2 new mails", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent must lead to the main screen. The shadow exposes the
        // intent saved inside it.
        assertEquals(MainFunctionActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void serviceAccountListInTheMailTabOpensItsCardsAndACardOpensAsAMail() throws Exception {
        server = new StandInServer();
        server.start();
        long now = System.currentTimeMillis();
        // Gson's lenient JsonParser accepts the unquoted keys and single-quoted strings used here.
        // The service header's sendDate is in milliseconds.
        server.mailApi.put(null, "services", new JsonParser().parse("[{id:'s1', text:'City Water', order:1,"
                + " bgColor:'#336699', fontColor:'#ffffff', businessEmailTableList:[{businessid:'s1', email:'bills@water.example'}],"
                + " simpleMailHeader:{subject:'Your water bill', mailAbstract:'Due on the 20th', sendDate:" + now + "}}]"));
        // The card's sendDate is given in seconds (now / 1000), unlike the service header's
        // milliseconds.
        server.mailApi.put(null, "cards", new JsonParser().parse("{s1:[{msId:1, messageId:'card-1', cardType:1, type:1,"
                + " subject:'Your water bill', mailAbstract:'Amount due: 42', content:'<p>Amount due: 42</p>', sendDate:" + now / 1000 + ","
                + " from:[{address:'bills@water.example', personal:'City Water'}]}]}"));
        // The followed-service ids for this account are just 's1', so the pulled list has exactly
        // one row.
        server.mailApi.put(EMAIL, "attention", new JsonParser().parse("['s1']"));
        Account account = account(EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993", null);

        // The mail tab's service-account entry (what the list's activity banner of module 13 calls)
        // shows the list there; pulling it down fetches the followed services.
        MainFunctionActivity main = openMainScreen(account);
        PullToRefreshListView services = (PullToRefreshListView) main.findViewById(IdRes.business_vo_list);
        assertNotNull(services);
        pull(services);
        waitFor("the service is listed", () -> rows(services) == 1);
        // Position getHeaderViewsCount() is the first data row after the pull-to-refresh header.
        services.performItemClick(null, services.getHeaderViewsCount(), 0);
        Intent cardsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessCardListActivty.class.getName(), cardsIntent.getComponent().getClassName());

        // setup() runs create, start and resume. The activity must not be finishing, or it
        // rejected the intent.
        BusinessCardListActivty cards = Robolectric.buildActivity(BusinessCardListActivty.class, cardsIntent).setup().get();
        assertFalse(cards.isFinishing());
        PullToRefreshListView list = (PullToRefreshListView) cards.findViewById(IdRes.business_card_list);
        waitFor("the card is listed", () -> rows(list) == 1);
        // The adapter builds the first data row detached from the list, so the click goes to its
        // card_container directly.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(IdRes.card_container).performClick();
        Intent[] mail = new Intent[1];
        // Polls the for-result starts and keeps the first intent aimed at MessageView. Other
        // starts are consumed and skipped, and once found the intent stays in mail[0].
        waitFor("the card's mail opens", () -> {
            ShadowActivity.IntentForResult next = shadowOf(cards).getNextStartedActivityForResult();
            mail[0] = next != null && MessageView.class.getName().equals(next.intent.getComponent().getClassName()) ? next.intent : mail[0];
            return mail[0] != null;
        });
        // The intent is passed through a Parcel, as in a real start, so extras the reader cannot
        // unparcel would fail here too.
        MessageView reader = Robolectric.buildActivity(MessageView.class, parceled(mail[0])).setup().get();
        SingleMessageView view = (SingleMessageView) reader.findViewById(IdRes.single_message_view);
        // The shadow records the last loadDataWithBaseURL call, so a non-null record means the
        // body was rendered.
        waitFor("the mail is shown", () -> shadowOf(view.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("Amount due: 42"));
    }

    @Test
    public void moreServiceAccountsListsTheOnesNotFollowed() throws Exception {
        server = new StandInServer();
        server.start();
        // Two services, with only 's1' followed below. The "more" page must therefore list only
        // 's2' with its recommend text.
        server.mailApi.put(null, "services", new JsonParser().parse("[{id:'s1', text:'City Water', order:1,"
                + " simpleMailHeader:{subject:'Your water bill', mailAbstract:'Due on the 20th', sendDate:" + System.currentTimeMillis() + "}},"
                + " {id:'s2', text:'Metro Gas', order:2, recommend:'Gas bills by mail',"
                + " businessEmailTableList:[{businessid:'s2', email:'bills@gas.example'}]}]"));
        server.mailApi.put(EMAIL, "attention", new JsonParser().parse("['s1']"));
        Account account = account(EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993", null);
        MainFunctionActivity main = openMainScreen(account);

        PullToRefreshListView followed = (PullToRefreshListView) main.findViewById(IdRes.business_vo_list);
        pull(followed);
        waitFor("the followed service is listed", () -> rows(followed) == 1);

        // The service tab's "more" opens the services not followed yet, from the list just fetched.
        View tab = main.getSupportFragmentManager().findFragmentByTag("tab_business").getView();
        ((NavigationActionBar) tab.findViewById(IdRes.navigation_action_bar)).getRightView().performClick();
        // Throws NullPointerException if the right view started nothing for result, which fails
        // the test.
        Intent more = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BusinessVoListActivitySkip.class.getName(), more.getComponent().getClassName());
        BusinessVoListActivitySkip page = Robolectric.buildActivity(BusinessVoListActivitySkip.class, more).setup().get();
        assertFalse(page.isFinishing());
        PullToRefreshListView list = (PullToRefreshListView) page.findViewById(IdRes.business_vo_list);
        // Exactly one row: the followed 's1' is left out of the list fetched earlier.
        waitFor("the service not followed is listed", () -> rows(list) == 1);
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Metro Gas", ((TextView) row.findViewById(IdRes.item_title)).getText().toString());
        assertEquals("Gas bills by mail", ((TextView) row.findViewById(IdRes.item_subject)).getText().toString());
    }

    @Test
    public void theServiceAccountsEntryAmongTheMailsOpensTheServiceAccountsPage() throws Exception {
        server = new StandInServer();
        server.start();
        // The list's service-accounts entry: a marketing activity of module 13.
        server.mailApi.put(null, "marketing", new JsonParser().parse("{adInfos:[{placeName:'activityList', disPlayType:1,"
                + " ads:[{id:9, name:'Service accounts', content:'Bills and notices', moduleType:13}]}]}"));
        // IMAP runs on a free loopback port so parallel runs don't collide.
        int imap = freePort();
        greenMail = new GreenMail(new ServerSetup(imap, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        for (String subject : new String[] {"Budget draft", "Team lunch"}) {
            // setUser creates the mailbox that deliver() writes into. Both mails land in the
            // account's inbox.
            greenMail.setUser(EMAIL, EMAIL, PASSWORD).deliver(com.icegreen.greenmail.util.GreenMailUtil.createTextEmail(
                    EMAIL, SENDER, subject, "Text of " + subject, greenMail.getImap().getServerSetup()));
        }
        Account account = account(EMAIL, "imap://PLAIN:" + Uri.encode(EMAIL) + ":" + PASSWORD + "@127.0.0.1:" + imap, null);

        // The list lays the entry out above the two mails, at the latest when the user comes back
        // to it (the list places the entry a second after it lists the inbox); a finger's tap on
        // the entry opens the service-accounts page.
        org.robolectric.android.controller.ActivityController<MainFunctionActivity> opened = Robolectric.buildActivity(
                MainFunctionActivity.class, new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid())).setup();
        // The controller is kept so that the test can pause and resume the activity later.
        MainFunctionActivity main = opened.get();
        View screen = main.getWindow().getDecorView();
        // Each poll lays the window out again. A ListView creates its row views only during
        // layout, so the mails' text views can appear only after it.
        waitFor("the mails are laid out", () -> {
            TestSupport.layOut(screen);
            return withText(screen, "Team lunch") != null;
        });
        // Pausing and resuming is the user coming back to the list. Per the comment above, the
        // entry is placed at the latest by then.
        opened.pause().resume();
        waitFor("the entry is laid out", () -> {
            TestSupport.layOut(screen);
            View entry = withText(screen, "Service accounts");
            // The entry must be visible and the mails must still be listed, so that the entry sits
            // among them rather than replacing them.
            return entry != null && entry.isShown() && withText(screen, "Team lunch") != null;
        });
        tap(withText(screen, "Service accounts"));
        waitFor("the service-accounts page shows", () -> main.findViewById(IdRes.business_vo_list) != null
                && main.findViewById(IdRes.business_vo_list).isShown());
    }

    @Test
    public void handDrawingIsSavedAndAttachedToTheMail() throws Exception {
        Account account = mailAccount();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(from, account);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // tips_text starts HandDrawerActivity for result. Its result is fed back to compose
        // further down.
        compose.findViewById(IdRes.tips_text).performClick();
        ShadowActivity.IntentForResult start = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(HandDrawerActivity.class.getName(), start.intent.getComponent().getClassName());
        HandDrawerActivity draw = Robolectric.buildActivity(HandDrawerActivity.class, start.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A pen colour is picked with a finger on its swatch; the chooser then closes.
        View decor = draw.getWindow().getDecorView();
        // The view with this label opens the colour chooser. The next assert checks that the
        // chooser became visible.
        withText(decor, "颜色").performClick();
        View chooser = find(decor, HandDrawPenColorChooserView.class);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        tap(draw.findViewById(IdRes.handdraw_pen_color_item_2));
        assertEquals(View.GONE, chooser.getVisibility());
        HandDrawView2 pad = find(draw.getWindow().getDecorView(), HandDrawView2.class);
        long down = SystemClock.uptimeMillis();
        // One stroke of 11 events, 20 ms apart: DOWN at i=0, UP at i=10, MOVE in between. x goes
        // from 40 to 120 in steps of 8 and y from 30 to 90 in steps of 6, over 200 ms in all.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, 40 + i * 8, 30 + i * 6, 0));
        }
        // The written character goes into the text a moment after the pen is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The action button finishes the drawer with RESULT_OK and a result intent naming the
        // saved bitmap file.
        find(draw.getWindow().getDecorView(), NavigationActionBar.class).getActionButton().performClick();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());

        // The drawer's result is handed to compose by hand, under the same intent that started the
        // drawer.
        shadowOf(compose).receiveResult(start.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The result extra holds a file path. decodeFile returns null unless that file is a
        // readable image.
        File saved = new File(shadowOf(draw).getResultIntent().getStringExtra("hand_draw_bitmap_file"));
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));

        // Sent, the drawing travels inline in the mail.
        Text2BubblesViewGroup to = (Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc);
        to.getInputField().setText("friend@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("A drawing");
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationActionBar) compose.findViewById(IdRes.actionBar)).getActionButton().performClick();
        // Gives the send a short head start; arrived() then keeps idling and polling for up to 20
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        javax.mail.internet.MimeMultipart parts = (javax.mail.internet.MimeMultipart) arrived().getContent();
        javax.mail.BodyPart image = null;
        for (int i = 0; i < parts.getCount(); i++) {
            if (parts.getBodyPart(i).isMimeType("image/*")) {
                image = parts.getBodyPart(i);
            }
        }
        assertNotNull(image);
        // The attached image must be byte-for-byte the file the drawer saved.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(saved.toPath()),
                org.apache.commons.io.IOUtils.toByteArray(image.getInputStream())));
    }

    @Test
    public void postcardIsComposedAndSentAsAMail() throws Exception {
        // Only the GreenMail server and the default account matter here, so the returned account
        // is not used.
        mailAccount();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PostcardChooseActivity.start(from, SENDER);
        PostcardChooseActivity choose = Robolectric.buildActivity(PostcardChooseActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // The picker page hands the chosen card to the app through its JS bridge.
        String card = "http://webmail.example/w2/mingxinpian/card7.jpg";
        // The page's JS bridge is called by reflection, as the picker page would call it with the
        // chosen image URL.
        callPage((WebView) choose.findViewById(R.id.wv_postcard_url), "PostCardImageChoose", "getPostcardImageUrl", card);
        ShadowActivity.IntentForResult start = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(PostcardCompose.class.getName(), start.intent.getComponent().getClassName());
        PostcardCompose compose = Robolectric.buildActivity(PostcardCompose.class, start.intent).setup().get();

        Text2BubblesViewGroup to = (Text2BubblesViewGroup) compose.findViewById(R.id.text2_bubbles_view_group);
        to.getInputView().setText("friend@example.test,");
        shadowOf(Looper.getMainLooper()).idle();
        ((NavigationActionBar) compose.findViewById(R.id.action_bar)).getActionButton().performClick();
        // The card page answers the send with its card.
        callPage((WebView) compose.findViewById(R.id.wv_postcard_view), "PostCardSendAction", "getPostcardInfo", card, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(compose.isFinishing());
        // The compose result goes back to the picker, which then finishes as well. The result
        // intent is null because only the code is used.
        shadowOf(choose).receiveResult(start.intent, shadowOf(compose).getResultCode(), null);
        assertTrue(choose.isFinishing());

        MimeMessage sent = arrived();
        assertEquals("friend@example.test", ((javax.mail.internet.InternetAddress) sent.getAllRecipients()[0]).getAddress());
        // A postcard is marked by this header with the value "1".
        assertEquals("1", sent.getHeader("X-MAILAPP-MAIL-TYPE", null));
        // account() names every account "Sender", and the subject starts with that name.
        assertTrue(sent.getSubject().startsWith("Sender"));
        String text = allText(sent);
        assertTrue(text, text.contains(card));
    }

    @Test
    public void photoPostcardTakesAPhotoAndComposesTheCroppedShot() throws Exception {
        // The camera permission is granted so that the camera item starts the capture instead of
        // asking for permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PostcardChooseActivity.start(from, SENDER);
        PostcardChooseActivity choose = Robolectric.buildActivity(PostcardChooseActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

        // The camera item opens the camera; its shot is cropped and handed to the card composer.
        ((NavigationActionBar) choose.findViewById(R.id.action_bar)).getItemView(0).findViewById(IdRes.item_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(choose).getNextStartedActivityForResult();
        assertNotNull(camera);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes its shot where the intent asks; the crop reads that shot.
        byte[] shot = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        try (java.io.OutputStream out = app.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            out.write(shot);
        }
        // Returning RESULT_OK from the camera makes the picker start the crop on the shot.
        shadowOf(choose).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop's input Uri must read back exactly the bytes written to the camera's output
        // Uri.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(crop.intent.getData())) {
            assertArrayEquals(shot, org.apache.commons.io.IOUtils.toByteArray(in));
        }
        shadowOf(choose).receiveResult(crop.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult compose = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(PostcardCompose.class.getName(), compose.intent.getComponent().getClassName());
        Uri cropped = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The composer receives the path of the crop's output Uri as a string extra, along with
        // the DIY flag.
        assertEquals(cropped.getPath(), compose.intent.getStringExtra("POSTCARD_IMG_URL"));
        assertTrue(compose.intent.getBooleanExtra("POSTCARD_DIY", false));
    }

    /** The intent as the system hands it to the started activity: through a parcel. */
    private Intent parceled(Intent intent) {
        // Writes the intent, rewinds the parcel, then reads a copy back before recycling it.
        // Without setDataPosition(0) the read would start at the end.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras holding app classes need the app's class loader to unparcel.
        copy.setExtrasClassLoader(app.getClassLoader());
        return copy;
    }

    /** An SMS as the radio delivers it: SMS_RECEIVED with one GSM deliver PDU (UCS-2 text). */
    private static Intent sms(String sender, String text) {
        // The sender's length byte counts digits, not bytes. "13300000001" has 11 digits, so 11 is
        // written.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x81);
        // An odd digit count is padded with "F". Each pair is then written swapped, so "13"
        // becomes 0x31 and the final "1F" becomes 0xF1.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        // A fixed block of seven bytes, written as given.
        pdu.write(new byte[] {0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x23}, 0, 7);
        // UTF-16BE uses two bytes per character here, so "You have 2 new mails" gives a length
        // byte of 40. Texts over 127 characters would exceed one byte.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /** The account as setup makes it; smtp null: none. */
    private Account account(String email, String store, String transport) {
        // Every call adds a new account to the shared Preferences and makes it the default,
        // replacing the previous default.
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.setName("Sender");
        account.setEmail(email);
        account.setDescription(email);
        account.setStoreUri(store);
        // With a null transport the account keeps whatever transport URI newAccount gave it.
        if (transport != null) {
            account.setTransportUri(transport);
        }
        account.save(prefs);
        prefs.setDefaultAccount(account);
        return account;
    }

    /** An account on a GreenMail server (SMTP and POP3 on free ports). */
    private Account mailAccount() throws Exception {
        // Both ports are taken before GreenMail binds them. The user is created so that the POP3
        // and SMTP logins succeed.
        int smtp = freePort();
        int pop3 = freePort();
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        greenMail.start();
        greenMail.setUser(SENDER, SENDER, PASSWORD);
        // The store URI uses POP3 and the transport URI uses SMTP with PLAIN auth, both
        // URL-encoding the address as the user name.
        return account(SENDER, "pop3://" + Uri.encode(SENDER) + ":" + PASSWORD + "@127.0.0.1:" + pop3,
                "smtp://" + Uri.encode(SENDER) + ":" + PASSWORD + ":PLAIN@127.0.0.1:" + smtp);
    }

    /** What the web page does: calls the object the screen registered on its web view. */
    private static void callPage(WebView web, String name, String method, String... args) throws Exception {
        // The name is the one the screen registered with addJavascriptInterface. A missing bridge
        // fails with that name as the message.
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Looks up the public method with exactly args.length String parameters, then invokes it
        // with the args spread as separate arguments.
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** A pull down past the trigger height and a release, as the finger does. */
    /** The main screen of the account, its tabs set up. */
    private MainFunctionActivity openMainScreen(Account account) {
        // The account is passed by UUID, the same extra key used when the test opens the main
        // screen by hand.
        Intent open = new Intent(app, MainFunctionActivity.class).putExtra("account", account.getUuid());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, open).setup().get();
        // After setup the account is applied and pending fragment transactions are run, so the
        // tabs' views exist before the caller's findViewById.
        main.refreshLeftAccount(account);
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Five events 30 ms apart move the finger from y=10 to y=1000, which is 990 px down at x=50.
     * The UP at 200 ms releases at the lowest point.
     */
    private static void pull(ListView list) {
        long down = SystemClock.uptimeMillis();
        int[] ys = {10, 30, 300, 700, 1000};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 50, 1000, 0));
    }

    private static int rows(ListView list) {
        // Only data rows are counted: with one header, one item and one footer, getCount() is 3
        // and this returns 1. A list with no adapter yet counts 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private MimeMessage arrived() throws Exception {
        // Polls every 50 ms for up to 20 seconds, idling the main looper on each pass so the app's
        // queued main-thread work can run the send.
        long end = System.currentTimeMillis() + 20000;
        while (greenMail.getReceivedMessages().length == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no mail arrived");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the first received message. These tests send only one mail each.
        return greenMail.getReceivedMessages()[0];
    }

    private static String allText(javax.mail.Part part) throws Exception {
        Object content = part.getContent();
        // Descends depth-first through nested multiparts and joins the text of every string part
        // in order.
        if (content instanceof javax.mail.Multipart) {
            StringBuilder sb = new StringBuilder();
            javax.mail.Multipart mp = (javax.mail.Multipart) content;
            for (int i = 0; i < mp.getCount(); i++) {
                sb.append(allText(mp.getBodyPart(i)));
            }
            return sb.toString();
        }
        // Non-string content, such as a stream for an attachment, adds nothing.
        return content instanceof String ? (String) content : "";
    }

    /**
     * Pre-order depth-first search that returns the first view of the type, or the root itself if
     * it matches. Returns null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        // Matches the whole text exactly, so "Service accounts" does not match "Service accounts
        // (2)". The first match in pre-order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int freePort() throws Exception {
        // Binding port 0 on loopback lets the OS pick a free port. The socket is closed on return,
        // so the server can bind that port afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
