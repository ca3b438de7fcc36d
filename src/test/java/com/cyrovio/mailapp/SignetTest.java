/*
 * A Robolectric test signs a 189 account in through the telecom auth SDK's web page against a
 * local server. It then binds an e-signet in that server's mail API and checks that the setup
 * screen shows it and that the next mail sent through GreenMail carries its id header and picture.
 * setUp starts the local server and a GreenMail with IMAP on port 143 and SMTP on port 25 before
 * each test, and tearDown stops both. started drains the shadow application's queue of started
 * activities up to the wanted class. signIn drives the sign-in bridge, and latestToken finds the
 * login token the server issued, which becomes the GreenMail password.
 */
package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TelecomLoginTest.call;
import static com.cyrovio.mailapp.TelecomLoginTest.post;
import static com.cyrovio.mailapp.TelecomLoginTest.webView;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.chinatelecom.account.lib.ui.AuthActivity;

import com.cyrovio.mailapp.activity.AccountSignetSetupActivity;
import com.cyrovio.mailapp.activity.Accounts;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Preferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * E-signet of a 189 account, from its telecom sign-in (which has the service confirm the account as
 * an operator account): the app settings' e-signet row opens the setup, which has none yet and
 * opens the service's add page; once the service has bound one, the setup shows its picture and
 * the next mail sent (GreenMail as the 189 mail server) carries the signet's id and picture.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignetTest {
    private static final String MOBILE = "13300000071", EMAIL = MOBILE + "@189.cn";
    /**
     * Base64 picture the service returns for the signet; the sent HTML must embed it unchanged as
     * a data URI.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private StandInServer server;
    private GreenMail mail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        // One GreenMail serves both protocols, so the account both syncs from it and sends through
        // it.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        mail.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mail.stop();
        server.stop();
    }

    @Test
    public void aSignetBoundOnTheServiceShowsInTheSetupAndSignsTheNextMail() throws Exception {
        // The mobile number and password "pw7" registered here are the ones signIn posts.
        server.telecom.addUser(EMAIL, MOBILE, "pw7");
        MailSetCustomActivity setup = Robolectric.buildActivity(MailSetCustomActivity.class,
                new Intent(app, MailSetCustomActivity.class).putExtra("mailbox_id", 0)).setup().get();
        signIn(Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).setup().get());
        // The mailbox password is the token issued at sign-in with the "$WGTK$" prefix, so the
        // account's token login to GreenMail succeeds.
        mail.setUser(EMAIL, EMAIL, "$WGTK$" + latestToken());
        waitFor("the setup ends", setup::isFinishing);
        String uuid = Preferences.getPreferences(app).getDefaultAccount().getUuid();
        // Confirmation arrives asynchronously from the service after sign-in, so the test polls
        // the stored account.
        waitFor("the service confirms the operator account", () -> Preferences.getPreferences(app).getAccount(uuid).isOperatorAccountConfirmed());

        // The personal tab's settings item opens the app settings; its e-signet row opens the setup.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Accounts.start(from, uuid);
        Accounts settings = Robolectric.buildActivity(Accounts.class, started(Accounts.class)).setup().get();
        View row = settings.findViewById(IdRes.electronic_signature);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        ActivityController<AccountSignetSetupActivity> screen = Robolectric.buildActivity(AccountSignetSetupActivity.class,
                started(AccountSignetSetupActivity.class)).setup();
        TextView status = (TextView) screen.get().findViewById(IdRes.signet_status_text);
        String none = app.getString(StringRes.signet_none);
        // The status must show the no-signet text while the screen stays open, before the row is
        // clicked to add one.
        waitFor("no signet yet", () -> none.contentEquals(status.getText()) && !screen.get().isFinishing());
        screen.get().findViewById(IdRes.signet_row).performClick();
        Intent add = started(WebPageActivity.class);
        assertTrue(add.getStringExtra(WebPageActivity.EXTRA_URL).startsWith("https://api.mailservice.example/mailApi/api/jumpToAddSignet.do?p="));

        // The service's add page binds the signet (its back office); back on the setup it shows.
        server.mailApi.put(EMAIL, "signets", new JsonParser().parse("[{signetId:'sg7', signetName:'Lin Mei', emailAccountName:'" + MOBILE + "'}]"));
        server.mailApi.put(EMAIL, "signetPictures", new JsonParser().parse("{sg7:'" + PNG + "'}"));
        // Pausing and resuming makes the screen load again on resume, which is when it picks up
        // the newly bound signet.
        screen.pause().resume();
        String bound = app.getString(StringRes.signet_unbind);
        waitFor("the bound signet shows", () -> bound.contentEquals(status.getText()));
        assertEquals(View.VISIBLE, screen.get().findViewById(IdRes.signet_picture).getVisibility());
        assertTrue(((CheckBox) screen.get().findViewById(IdRes.signet_switch)).isChecked());

        // A mail written now is signed: it arrives with the signet's id and picture.
        MessageCompose.actionCompose(from, Preferences.getPreferences(app).getAccount(uuid));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, started(MessageCompose.class)).setup().get();
        ((Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc)).getInputField().setText("friend@mail.example,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Signed offer");
        WebView body = (WebView) compose.findViewById(IdRes.toolbarview);
        body.getWebViewClient().shouldOverrideUrlLoading(body, "we-callback://" + Uri.encode("<p>The offer</p>"));
        ((NavigationActionBar) compose.findViewById(IdRes.actionBar)).getActionButton().performClick();
        // Delayed main-looper tasks scheduled by the send button run before polling for the
        // delivered mail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the signed mail arrives", () -> mail.getReceivedMessages().length == 1);
        MimeMessage signed = mail.getReceivedMessages()[0];
        // The signet id travels as a SIGNET_SIGN header, and the picture is inlined in the first
        // body part's HTML.
        assertEquals("sg7", signed.getHeader("SIGNET_SIGN", null));
        String html = (String) ((Multipart) signed.getContent()).getBodyPart(0).getContent();
        assertTrue(html, html.contains("data:image/png;base64," + PNG));
    }

    /** The next started activity of the class, skipping others started before it. */
    private Intent started(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && !type.getName().equals(next.getComponent().getClassName())) {
        }
        assertNotNull(type.getSimpleName() + " is started", next);
        return next;
    }

    /** What the sign-in page's script does on submit: post the login, then hand the answer to the SDK. */
    private static void signIn(AuthActivity auth) throws Exception {
        Object bridge = shadowOf(webView(auth.getWindow().getDecorView())).getJavascriptInterface("");
        JSONObject init = new JSONObject((String) call(bridge, "getClientInitData"));
        String answer = post("https://auth.example/ctauth/api/login", "appId=" + URLEncoder.encode(init.getString("appkey"), "UTF-8")
                + "&userName=" + MOBILE + "&password=pw7");
        assertEquals(0, new JSONObject(answer).getInt("result"));
        call(bridge, "loginSuccess", answer);
    }

    /**
     * The server's loginTokens map goes from token to address; the last entry for EMAIL in
     * iteration order wins, and null is returned when none matches.
     */
    private String latestToken() {
        String token = null;
        for (Map.Entry<String, JsonElement> e : server.mailApi.get(null, "loginTokens").getAsJsonObject().entrySet()) {
            token = EMAIL.equals(e.getValue().getAsString()) ? e.getKey() : token;
        }
        return token;
    }
}
