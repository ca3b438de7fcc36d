/*
 * Runs the web container and the floating-activity prompt under Robolectric against a local
 * StandInServer. A new server is started before each test and stopped after it, and one IMAP
 * account is saved as the default. The web tests build the page activity, take the DWebView's
 * shadow and pull out the object registered as the "DEBridge" JavaScript interface. They call it
 * as the page would, then check the JavaScript evaluated back into the page, or the dialog, title
 * or intent the call produced. Work posted to the main looper runs only when idle() drains it, so
 * each call is followed by idle(); later effects are awaited with waitFor.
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
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cn21.okjsbridge.DWebView;
import com.cn21.okjsbridge.DeBridge;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.BalanceDialog;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The help centre opened from the app settings shows in the web container, and the calls its page
 * makes through the JS bridge (window.DEBridge.call("Namespace.method", json, callback)) reach the
 * app: device info comes back to the page's callback, a share opens the share dialog, the page sets
 * the title bar, opens a page in a new window and closes its own; back leaves a page and it is
 * destroyed. The prompt (BalanceDialog) the main screen shows for the server's floating activity
 * carries the server's text, and its button opens the activity page in the web container.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebPageTest {
    /**
     * Sign-in address of the test account; setUp puts it into the store URI through Uri.encode,
     * which turns its @ into %40 so the user part of the URI isn't cut at that character.
     */
    private static final String EMAIL = "13300000016@189.cn";

    private StandInServer server;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown, so responses one test seeds with put()
        // are gone in the next.
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        // The URI gives scheme imap+ssl+, auth type PLAIN, the encoded address and a password as
        // user info, then host and port 993.
        account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993");
        prefs.setDefaultAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The account's settings open; tapping help and feedback asks for the help page. */
    private Intent openHelpFromAccountSettings() {
        // Robolectric records started activities instead of launching them, so a bare host
        // activity calls Accounts.start and the intent it recorded is built into the real settings
        // screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, account.getUuid());
        Accounts settings = Robolectric.buildActivity(Accounts.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // performClick runs the click listener at once, so the intent it starts is already
        // recorded on the next line.
        settings.findViewById(IdRes.help_feedback).performClick();
        // Null when the click started nothing; the first test's assertNotNull reports that case.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void helpPageOpensAndItsBridgeCallsReachTheApp() throws Exception {
        Intent open = openHelpFromAccountSettings();
        assertNotNull("the help page is opened", open);
        assertEquals(WebPageActivity.class.getName(), open.getComponent().getClassName());
        String help = app.getString(StringRes.help_center_url);
        // startsWith rather than equals lets the extra carry more after the configured help URL,
        // such as a query string.
        assertTrue(open.getStringExtra(WebPageActivity.EXTRA_URL).startsWith(help));

        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, open).setup().get();
        // setup() runs create, start and resume; idle() then drains what was posted to the main
        // looper meanwhile, before the WebView's shadow is read.
        idle();
        ShadowWebView web = shadowOf((DWebView) page.findViewById(IdRes.common_webview));
        assertEquals(open.getStringExtra(WebPageActivity.EXTRA_URL), web.getLastLoadedUrl());
        // ShadowWebView keeps each object added with addJavascriptInterface under its name, so
        // calling this object does what the page's window.DEBridge.call would.
        DeBridge bridge = (DeBridge) web.getJavascriptInterface("DEBridge");

        // Device info goes back to the page's callback.
        assertTrue(bridge.call("SystemInfo.getSystemInfo", "{}", "onInfo"));
        idle();
        // The expected form window.onInfo&&window.onInfo(...) calls the page's callback only if
        // the page defined it; its payload names the method with success and carries the package
        // name and the OS.
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.onInfo&&window.onInfo(") && js.contains("SystemInfo.getSystemInfo:success")
                && js.contains(app.getPackageName()) && js.contains("Android"));

        // A share opens the app's share dialog.
        assertTrue(bridge.call("Social.shareAppMessage",
                "{\"title\":\"Spring offer\",\"desc\":\"Free space\",\"link\":\"https://act.mailapp.example/spring\",\"imgUrl\":\"\"}", "onShared"));
        idle();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog && share.isShowing());
        assertTrue(web.getLastEvaluatedJavascript().contains("Social.shareAppMessage:success"));
        share.dismiss();

        // Navigation: the title bar, a new window, closing the page.
        bridge.call("Navigation.setNavigationBar", "{\"title\":\"Spring offer\",\"backgroundColor\":\"#ff8502\"}", "onNav");
        idle();
        assertEquals("Spring offer", ((TextView) page.findViewById(IdRes.title_text)).getText().toString());
        assertTrue(bridge.call("Navigation.openNewWindow", "{\"url\":\"https://act.mailapp.example/rules\"}", "onOpened"));
        // Read with no idle() after the call, so the bridge must start the new window during the
        // call itself.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://act.mailapp.example/rules", next.getStringExtra(WebPageActivity.EXTRA_URL));
        bridge.call("Navigation.closeWindow", "{}", "onClosed");
        idle();
        // finish() only marks the activity as finishing; Robolectric doesn't destroy it by itself.
        assertTrue(page.isFinishing());

        // The new window: back leaves it, and it is destroyed.
        ActivityController<WebPageActivity> rules = Robolectric.buildActivity(WebPageActivity.class, next).setup();
        idle();
        rules.get().onBackPressed();
        assertTrue(rules.get().isFinishing());
        // The controller drives pause, stop and destroy by hand, since finishing alone runs no
        // further lifecycle steps here.
        rules.pause().stop().destroy();
        assertTrue(rules.get().isDestroyed());
    }

    @Test
    public void aPagesConfirmDialogAnswersThePage() throws Exception {
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, openHelpFromAccountSettings()).setup().get();
        idle();
        ShadowWebView web = shadowOf((DWebView) page.findViewById(IdRes.common_webview));
        DeBridge bridge = (DeBridge) web.getJavascriptInterface("DEBridge");

        // The page asks the user to confirm; the user's OK goes back to the page's callback.
        assertTrue(bridge.call("Interactivity.showModal", "{\"url\":\"Leave the page?\"}", "onModal"));
        idle();
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal != null && modal.isShowing());
        modal.findViewById(IdRes.positiveButton).performClick();
        // The dialog closes during the click, but the answer to the page comes later, so it is
        // awaited with waitFor instead of checked after idle().
        assertTrue(!modal.isShowing());
        // String.valueOf turns a null last script into "null", so the check can run before any
        // script has been evaluated without throwing.
        waitFor("the page learns the choice", () -> String.valueOf(web.getLastEvaluatedJavascript())
                .startsWith("window.onModal&&window.onModal(") && web.getLastEvaluatedJavascript().contains("Interactivity.showModal:success"));
    }

    @Test
    public void promptShowsTheServersActivityAndOpensItsPage() throws Exception {
        // Seeds the local server's mail API: the switches response turns the marketing window on
        // and the marketing response holds one floating ad, whose button text and url the test
        // checks later.
        server.mailApi.put(null, "switches", json("{marketingAdsWindow:'1'}"));
        server.mailApi.put(null, "marketing", json("{adInfos:[{placeName:'floatingAdsList', disPlayType:1, ads:[{id:31,"
                + " name:'flow', paraType:0, url:'https://act.mailapp.example/flow', bgUrl:'http://api.example/none.png',"
                + " bgColor:'#ffffff', btnText:'Get 5 GB free', btnTextColor:'#ffffff', btnBgColor:'#ff8502', btnClickColor:'#cc6a00'}]}]}"));
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash finishes by itself after its start-up work, so the test waits for that before
        // reading the intent it started.
        waitFor("the splash moves on", splash::isFinishing);
        // Read from the application, whose queue holds activities started from any context.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFunctionActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainFunctionActivity.class, open).setup();
        // The prompt shows only after the main screen has the server's ad, so it is awaited, and
        // only a showing BalanceDialog counts.
        waitFor("the prompt shows", () -> ShadowDialog.getLatestDialog() instanceof BalanceDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        Button button = (Button) prompt.findViewById(IdRes.ad_button);
        assertEquals("Get 5 GB free", button.getText().toString());
        button.performClick();
        assertTrue(!prompt.isShowing());
        Intent web = shadowOf(app).getNextStartedActivity();
        // The queue holds every started intent in order and others may come first, so intents are
        // taken until one targets WebPageActivity or the queue runs out, which leaves null.
        while (web != null && !WebPageActivity.class.getName().equals(web.getComponent().getClassName())) {
            web = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the activity page opens in the web container", web);
        assertEquals("https://act.mailapp.example/flow", web.getStringExtra(WebPageActivity.EXTRA_URL));
    }

    private static JsonObject json(String text) {
        // Gson's JsonParser reads leniently, which lets the seeded texts use single quotes and
        // unquoted keys.
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static void idle() {
        // Runs every task due on the main looper now; tasks posted with a delay that hasn't passed
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
