package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import app.task.BackgroundTask;

import cn.com.chinatelecom.account.lib.ui.AuthActivity;

import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageConversation;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import com.google.gson.JsonElement;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.mail.internet.InternetAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Telecom sign-in: the 189 entry of the account setup opens the account SDK's sign-in screen
 * (through EAccountHelper) on the stand-in's login page. The stand-in runs in this JVM; the SDK's
 * server and the API gateway (through which the app asks MailAPI for the user's info) reach it over
 * HTTPS through the test run's hosts file; GreenMail plays the 189 mail server, which takes the
 * sign-in token as the password. No JavaScript runs here, so the test plays the page's script: it
 * posts the typed account to the page's login call and hands the answer to the SDK's page bridge.
 * A right password sets up the 189 account with the sign-in token and its inbox is read; a wrong
 * one shows the server's message through the SDK and the screen stays open; a mail sent from the
 * chat screen after the sign-in (which refreshes the MailAPI token) carries the account's name; a
 * token the mail server refuses brings up the account edit, which signs in again and keeps the new
 * token.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TelecomLoginTest {
    private static final String MOBILE = "13300001111", EMAIL = MOBILE + "@189.cn", PASSWORD = "pw1";
    private static final String AUTH = "https://auth.example/ctauth/";
    private static StandInServer server;
    private static GreenMail mail;
    private static MailSetCustomActivity setup;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.telecom.addUser(EMAIL, MOBILE, PASSWORD);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The 189 mail server (imap.189.cn and smtp.189.cn lead here through the hosts file). */
    @Before
    public void startMailServer() {
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        mail.start();
    }

    @After
    public void stopMailServer() {
        mail.stop();
    }

    @Test
    public void signInSetsUpThe189AccountWithItsToken() throws Exception {
        AuthActivity auth = openSignIn();
        signIn(auth, MOBILE, PASSWORD, null);
        // The 189 mail server takes the sign-in token as the password.
        String token = latestToken();
        mail.setUser(EMAIL, EMAIL, "$WGTK$" + token).deliver(GreenMailUtil.createTextEmail(EMAIL, "news@189.cn", "Welcome", "hello", mail.getImap().getServerSetup()));
        waitFor("the 189 account is set up", () -> setup.isFinishing() && findAccount() != null);
        assertTrue(auth.isFinishing());
        Account account = findAccount();
        assertEquals(token, AccountUtils.getWgtkToken(account));
        // The main screen it opens reads the inbox through the engine.
        Intent main;
        while ((main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !MainFunctionActivity.class.getName().equals(main.getComponent().getClassName())) {
        }
        assertNotNull("the main screen is started", main);
        Robolectric.buildActivity(MainFunctionActivity.class, main).setup();
        waitFor("its inbox is read", () -> inboxHas(account, "Welcome"));
    }

    @Test
    public void aMailSentFromTheChatAfterTheSignInCarriesTheAccountsName() throws Exception {
        signIn(openSignIn(), MOBILE, PASSWORD, null);
        mail.setUser(EMAIL, EMAIL, "$WGTK$" + latestToken());
        waitFor("the 189 account is set up", () -> setup.isFinishing() && findAccount() != null);
        // The setup refreshes the account's MailAPI token in the background.
        ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundTask.getDefaultExecutor();
        waitFor("the setup's background tasks end", () -> background.getCompletedTaskCount() == background.getTaskCount());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MessageConversation.startConversation(from, "Ann", EMAIL, new Address("ann@mail.example", "Ann"));
        MessageConversation chat = Robolectric.buildActivity(MessageConversation.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(IdRes.conversation_input)).setText("See you at noon");
        chat.findViewById(IdRes.conversation_send).performClick();
        waitFor("the mail is sent", () -> mail.getReceivedMessages().length == 1);
        assertEquals(MOBILE, ((InternetAddress) mail.getReceivedMessages()[0].getFrom()[0]).getPersonal());
    }

    @Test
    public void wrongPasswordShowsTheSdksError() throws Exception {
        AuthActivity auth = openSignIn();
        signIn(auth, MOBILE, "wrong-" + PASSWORD, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        assertNull(findAccount());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowser() throws Exception {
        AuthActivity auth = openSignIn();
        WebView page = webView(auth.getWindow().getDecorView());
        page.getWebViewClient().shouldOverrideUrlLoading(page, AUTH + "h5/login.html");
        assertEquals(AUTH + "h5/login.html", shadowOf(page).getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://www.example.org/help.html");
        assertEquals(AUTH + "h5/login.html", shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/help.html", browser.getDataString());
    }

    @Test
    public void tokenErrorSignsInAgainFromTheAccountEdit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.setEmail(EMAIL);
        String user = Uri.encode(EMAIL) + ":" + Uri.encode("$WGTK$expired");
        account.setStoreUri("imap://PLAIN:" + user + "@imap.189.cn:143");
        account.setTransportUri("smtp://" + user + ":AUTOMATIC@smtp.189.cn:25");
        account.save(prefs);
        // The background poll meets the refused token while the app is in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Mail189App.accountNotifyEnabled = true;
        MessagingController.getInstance(app).synchronizeMailboxSynchronous(account, account.getInboxFolderName(), null);

        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(M189AccountEdit.class.getName(), edit.getComponent().getClassName());
        M189AccountEdit screen = Robolectric.buildActivity(M189AccountEdit.class, edit).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // The edit checks the account with the new token as soon as it has the answer.
        signIn(Robolectric.buildActivity(AuthActivity.class, next).setup().get(), MOBILE, PASSWORD, MOBILE);
        waitFor("the account is checked again", screen::isFinishing);
        assertEquals(latestToken(), AccountUtils.getWgtkToken(prefs.getAccount(account.getUuid())));
    }

    /** Opens the 189 entry of the account setup and the SDK's sign-in screen it starts. */
    private static AuthActivity openSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent setup = new Intent(app, MailSetCustomActivity.class).putExtra("mailbox_id", 0);
        TelecomLoginTest.setup = Robolectric.buildActivity(MailSetCustomActivity.class, setup).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the sign-in screen is started", next);
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        String page = shadowOf(webView(auth.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(page, page.startsWith(AUTH + "h5/auto_login.html"));
        return auth;
    }

    /**
     * What the login page's script does on submit: post the login, then hand the answer to the SDK.
     * Unless mailLogin is null, the 189 mail server takes the issued token from that login first.
     */
    private static void signIn(AuthActivity auth, String user, String password, String mailLogin) throws Exception {
        Object bridge = shadowOf(webView(auth.getWindow().getDecorView())).getJavascriptInterface("");
        JSONObject init = new JSONObject((String) call(bridge, "getClientInitData"));
        String answer = post(AUTH + "api/login",
                "appId=" + enc(init.getString("appkey")) + "&userName=" + enc(user) + "&password=" + enc(password));
        JSONObject o = new JSONObject(answer);
        if (o.getInt("result") == 0) {
            if (mailLogin != null) {
                mail.setUser(EMAIL, mailLogin, "$WGTK$" + latestToken());
            }
            call(bridge, "loginSuccess", answer);
        } else {
            call(bridge, "methodWithJsonPara", new JSONObject().put("result", -5000).put("msg", o.getString("msg")).toString());
        }
    }

    /** The token the stand-in issued last for the user. */
    private static String latestToken() {
        String token = null;
        for (Map.Entry<String, JsonElement> e : server.mailApi.get(null, "loginTokens").getAsJsonObject().entrySet()) {
            token = EMAIL.equals(e.getValue().getAsString()) ? e.getKey() : token;
        }
        return token;
    }

    private static boolean inboxHas(Account account, String subject) {
        try {
            LocalStore.LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
            inbox.open(Folder.OpenMode.READ_WRITE);
            for (LocalStore.LocalMessage m : inbox.getMessages()) {
                if (subject.equals(m.getSubject())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Account findAccount() {
        for (Account a : Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccounts()) {
            if (EMAIL.equalsIgnoreCase(a.getEmail())) {
                return a;
            }
        }
        return null;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return buf.toString("UTF-8");
    }
}
