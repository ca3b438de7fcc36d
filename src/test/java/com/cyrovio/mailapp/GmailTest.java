/*
 * Robolectric tests for adding a Gmail account through OAuth, with all traffic going through the
 * HTTP proxy of a StandInServer. setUp starts GreenMail on fixed IMAP and SMTP ports with
 * authentication off, and an XOAuth2MailGate that forwards 993 and 465 to them. It also starts the
 * proxy with basic credentials, which the MailAPI gmailAuth data hands to the app, and publishes
 * the proxy's port as a system property. openSignIn picks the gmail.com provider row and builds
 * the sign-in screen; signIn fetches the page the web view was told to load, posts its form and
 * feeds the redirect back to the web client. One test checks that the new account syncs and sends
 * through the proxy's tunnel; the other, that a denied sign-in adds no account.
 */
package com.cyrovio.mailapp;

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
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.MailboxConfig;
import com.cyrovio.mailapp.activity.GmailAuthActivity;
import com.cyrovio.mailapp.activity.MailSetSelectActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;
import standin.XOAuth2MailGate;

/**
 * Gmail from the provider list: the tunnel credentials from MailAPI, the sign-in page (the stand-in of Google's
 * sign-in) through the HTTP proxy, the code exchanged for a token, and an account that signs in with XOAUTH2 to
 * imap.gmail.com / smtp.gmail.com (the XOAUTH2 gate in front of GreenMail) through the proxy's tunnel: its inbox
 * syncs and a mail sent from it arrives. A refused sign-in leaves no account.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GmailTest {
    /**
     * Used as the sign-in address, as the recipient of the pre-delivered mail and to find the
     * account afterwards.
     */
    private static final String EMAIL = "made.up.user@gmail.com";
    /**
     * Fixed ports that GreenMail binds directly, and the targets the gate forwards to.
     */
    private static final int IMAP = 3143, SMTP = 3025;

    private GreenMail greenMail;
    private XOAuth2MailGate gate;
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // With authentication disabled GreenMail accepts any login, so only the gate in front
        // deals with the XOAUTH2 exchange.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(IMAP, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)})
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        gate = new XOAuth2MailGate();
        // The gate listens on 993 and 465 and forwards them to GreenMail's IMAP and SMTP ports.
        gate.start(993, IMAP, 465, SMTP);
        server = new StandInServer();
        // The proxy requires this user and password; the gmailAuth entry below gives the app the
        // same pair, with an expiredTime of 3600.
        server.flowProxy.setBasicCredentials("tunnel-7", "tunnel-secret-7");
        server.flowProxy.start();
        server.start();
        JsonObject tunnel = new JsonObject();
        tunnel.addProperty("user", "tunnel-7");
        tunnel.addProperty("password", "tunnel-secret-7");
        tunnel.addProperty("expiredTime", 3600);
        server.mailApi.put(null, "gmailAuth", tunnel);
        // The proxy's port is passed as a system property; tearDown clears it so it does not reach
        // later tests in the same JVM.
        System.setProperty("standin.gmail.proxy_port", String.valueOf(server.flowProxy.port()));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("standin.gmail.proxy_port");
        // The proxy that a sign-in screen left set (it clears it when it is paused or gets its token).
        System.clearProperty("http.proxyHost");
        // http.proxyHost and https.proxyHost make the JVM's URL connections use a proxy, so a
        // value left set would route later tests' connections as well.
        System.clearProperty("https.proxyHost");
        server.stop();
        server.flowProxy.stop();
        gate.stop();
        greenMail.stop();
    }

    @Test
    public void signedInGmailSyncsAndSendsThroughTheTunnel() throws Exception {
        // Sent straight to GreenMail's SMTP port, bypassing the gate, so the inbox holds one mail
        // before the account exists.
        GreenMailUtil.sendTextEmail(EMAIL, "friend@example.test", "Welcome aboard", "Hello", greenMail.getSmtp().getServerSetup());
        GmailAuthActivity auth = openSignIn();
        signIn(auth, "allow");
        // Waiting for both the account and the finishing screen makes sure the sign-in flow has
        // fully ended before its started intent is read.
        waitFor("the account is added", () -> gmailAccount() != null && auth.isFinishing());
        Account account = gmailAccount();
        // The URI is the failure message; the prefix shows IMAP over TLS signed in with XOAUTH2.
        assertTrue(account.getStoreUri(), account.getStoreUri().startsWith("imap+ssl+://XOAUTH2:"));

        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainFunctionActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainFunctionActivity.class, next).setup();
        // inboxCount returns -1 while the store cannot be read, which keeps the wait polling
        // instead of failing.
        waitFor("the inbox syncs", () -> inboxCount(account) == 1);
        // The proxy's authorised list must hold the IMAP host and port, showing that the IMAP
        // connection used the tunnel with the credentials.
        assertTrue(server.flowProxy.authorised.toString(), server.flowProxy.authorised.contains("imap.gmail.com:993"));

        // The finished sign-in screen serves as the context that starts the composer, so the
        // composer's intent is read from its shadow.
        MessageCompose.actionCompose(auth, account);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, shadowOf(auth).getNextStartedActivity()).setup().get();
        ((Text2BubblesViewGroup) compose.findViewById(IdRes.cc_bcc)).getInputField().setText("friend@example.test,");
        ((TextView) compose.findViewById(IdRes.subject)).setText("Sent from Gmail");
        WebView body = (WebView) compose.findViewById(IdRes.toolbarview);
        // The body editor is a web view; handing its client a we-callback URL with URI-encoded
        // HTML is how the body reaches the screen here.
        body.getWebViewClient().shouldOverrideUrlLoading(body, "we-callback://" + Uri.encode("<p>Hi</p>"));
        ((NavigationActionBar) compose.findViewById(IdRes.actionBar)).getActionButton().performClick();
        // Advances the main looper by 200 ms so the work posted by the send click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor("the mail arrives", () -> sent("Sent from Gmail") != null);
        // The received mail's sender must be the Gmail address, not the tunnel or gate identity.
        assertEquals(EMAIL, ((InternetAddress) sent("Sent from Gmail").getFrom()[0]).getAddress());
        assertTrue(server.flowProxy.authorised.toString(), server.flowProxy.authorised.contains("smtp.gmail.com:465"));
    }

    @Test
    public void refusedSignInLeavesNoAccount() throws Exception {
        GmailAuthActivity auth = openSignIn();
        signIn(auth, "deny");
        waitFor("the sign-in screen closes", auth::isFinishing);
        // No accounts at all, since this test creates none before the denied sign-in.
        assertEquals(0, Preferences.getPreferences(app).getAccounts().length);
    }

    /** Taps the provider list's gmail.com row and opens the sign-in screen it starts. */
    private GmailAuthActivity openSignIn() throws Exception {
        Intent start = new Intent(app, MailSetSelectActivity.class).putExtra("NOACCOUNTS", true).putExtra("GUIDE", true);
        MailSetSelectActivity select = Robolectric.buildActivity(MailSetSelectActivity.class, start).setup().get();
        ListView list = (ListView) select.findViewById(IdRes.mail_provider_list);
        // The scan has no bound, so the provider list must contain a gmail.com row.
        int row = 0;
        while (!"gmail.com".equals(((MailboxConfig) list.getAdapter().getItem(row)).mailSuffix)) {
            row++;
        }
        // Clicks the row by position, with the row also passed as the id and no view.
        list.performItemClick(null, row, row);
        // Polled, since the screen may start after the click's work runs.
        waitFor("the sign-in screen is started", () -> shadowOf(select).peekNextStartedActivity() != null);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(GmailAuthActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GmailAuthActivity.class, next).setup().get();
    }

    /**
     * What the sign-in page does in the web view, through the proxy the screen set: the page loads, the user
     * enters the address and taps Allow or Deny, and the page's redirect reaches the screen's web client.
     */
    private void signIn(GmailAuthActivity auth, String action) throws Exception {
        WebView web = (WebView) auth.findViewById(IdRes.ya);
        // Robolectric's WebView only records what it is told to load, so the test fetches the page
        // itself.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?"));
        // The plain URL connection goes through the JVM proxy the screen set, which is why the
        // proxy's relayed list must then show the sign-in host.
        String page = IOUtils.toString(new URL(url).openStream(), StandardCharsets.UTF_8);
        assertTrue(server.flowProxy.relayed.toString(), server.flowProxy.relayed.contains("accounts.google.com:443"));
        StringBuilder form = new StringBuilder("email=" + Uri.encode(EMAIL) + "&action=" + action);
        // Copies every hidden field into the form; for example, type="hidden" name="state"
        // value="a b" appends "&state=a%20b".
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(Uri.encode(hidden.group(2)));
        }
        HttpURLConnection post = (HttpURLConnection) new URL("https://accounts.google.com/o/oauth2/auth").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and handed to
        // the web client.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // Passing the redirect target to the client acts as if the web view had navigated there.
        web.getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location"));
    }

    /**
     * Returns the first account with EMAIL, or null while none is stored.
     */
    private Account gmailAccount() {
        for (Account a : Preferences.getPreferences(app).getAccounts()) {
            if (EMAIL.equals(a.getEmail())) {
                return a;
            }
        }
        return null;
    }

    private static int inboxCount(Account account) {
        try {
            // Counts messages in the local store's inbox; any exception, such as a store not yet
            // opened, yields -1.
            return account.getLocalStore().getFolder(account.getInboxFolderName()).getMessageCount();
        } catch (Exception e) {
            return -1;
        }
    }

    private MimeMessage sent(String subject) {
        try {
            // GreenMail's received list also holds the mail delivered before sign-in, so the
            // subject tells the sent one apart.
            for (MimeMessage m : greenMail.getReceivedMessages()) {
                if (subject.equals(m.getSubject())) {
                    return m;
                }
            }
        } catch (javax.mail.MessagingException ignored) {
        }
        // Null when nothing matches or a MessagingException ends the scan, and the caller's wait
        // tries again.
        return null;
    }
}
