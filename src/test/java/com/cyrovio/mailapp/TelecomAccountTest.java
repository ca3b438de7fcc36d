package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static com.cyrovio.mailapp.TelecomLoginTest.call;
import static com.cyrovio.mailapp.TelecomLoginTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.chinatelecom.account.finger.ui.FingerActivity;

import app.calendar.CalendarManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.setup.UserPrivacyProtectionActivity;
import com.cyrovio.mailapp.qrcode.activity.CaptureActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import standin.StandInServer;

/**
 * A 189 account signed in with the telecom account: its fingerprint login is registered from the
 * privacy settings, the next start asks for the fingerprint before the main screen, and the settings
 * turn it off again; a QR code scanned from the main screen confirms a web login. The sensor is
 * Robolectric's fingerprint shadow; the SDK's server is the stand-in (over HTTPS through the test
 * run's hosts file). No JavaScript runs, so the test plays the SDK pages' script: it calls the page
 * bridge as the page's buttons and callbacks do.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TelecomAccountTest {
    private static final String EMAIL = "13300002222@189.cn";

    private StandInServer server;
    private Application app;
    private ShadowFingerprintManager sensor;
    private String openId;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.telecom.addUser(EMAIL, "13300002222", "pw2");
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        // The 189 account as the telecom sign-in leaves it: its token and its openId.
        openId = UUID.nameUUIDFromBytes(EMAIL.getBytes("UTF-8")).toString();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = prefs.newAccount();
        account.setEmail(EMAIL);
        account.setStoreUri("imap://PLAIN:" + Uri.encode(EMAIL) + ":" + Uri.encode("$WGTK$" + server.mailApi.issueLoginToken(EMAIL)) + "@imap.189.cn:143");
        account.setOpenId(openId);
        account.save(prefs);
        prefs.setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fingerprintLoginIsRegisteredAskedAtStartAndTurnedOff() throws Exception {
        // Register: the privacy settings' switch, its consent, the SDK's page and a finger.
        UserPrivacyProtectionActivity settings = openSettings();
        settings.findViewById(IdRes.fingerprint_login_checkbox).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(StringRes.fingerprint_permission_confirm));
        FingerActivity register = fingerPage();
        call(bridge(register), "registerFingerprint");
        touchSensor();
        waitFor("the register page's callback", () -> lastUrl(register).contains("callBackRegisterFinger('0')"));
        call(bridge(register), "endFinger", 6);
        waitFor("fingerprint login is on", () -> account().isFingerprintLoginEnabled());
        assertTrue(server.telecom.fingerRegistered(openId));

        // The next start asks for the fingerprint before the main screen.
        startApp();
        FingerActivity login = fingerPage();
        assertTrue(lastUrl(login), lastUrl(login).contains("fingerprint_login.html"));
        assertNull(shadowOf(app).peekNextStartedActivity());
        call(bridge(login), "doAuthFingerprint");
        touchSensor();
        waitFor("the login page's callback", () -> lastUrl(login).contains("callBackAuthFinger('0')"));
        call(bridge(login), "endFinger", 6);
        waitFor("the main screen opens", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MainFunctionActivity.class.getName().equals(next.getComponent().getClassName());
        });

        // Turn it off: the switch again; the server forgets the registration.
        openSettings().findViewById(IdRes.fingerprint_login_checkbox).performClick();
        waitFor("fingerprint login is off", () -> !account().isFingerprintLoginEnabled());
        assertFalse(server.telecom.fingerRegistered(openId));
    }

    @Test
    public void scannedQrCodeConfirmsTheWebLogin() throws Exception {
        // The service turns scanning on; the start fetches its switches.
        server.mailApi.put(null, "switches", new JsonParser().parse("{\"scan\":\"1\"}"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CommonUtils.markPrefFlag(app, "take_permission_confirm");
        startApp();
        waitFor("the main screen is started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFunctionActivity.class.getName(), open.getComponent().getClassName());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, open).setup().get();
        // The write button's menu holds the scanner.
        ((NavigationActionBar) main.findViewById(IdRes.navigation_action_bar)).getItemView(0).findViewById(IdRes.item_button).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(IdRes.popup_more_item).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        String code = "https://auth.example/ctauth/qrlogin?code=" + UUID.randomUUID();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(StringRes.confirm_dialog_positive)));
        waitFor("the web login is confirmed", () -> EMAIL.equals(server.telecom.qrConfirmed.get(code)));
    }

    private Account account() {
        return Preferences.getPreferences(app).getAccounts()[0];
    }

    private UserPrivacyProtectionActivity openSettings() {
        Intent open = new Intent(app, UserPrivacyProtectionActivity.class).putExtra("account", account().getUuid());
        UserPrivacyProtectionActivity settings = Robolectric.buildActivity(UserPrivacyProtectionActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(IdRes.fingerprint_login_layout).getVisibility());
        return settings;
    }

    /** The splash page, its agreement and permission prompts answered before, as on a later start. */
    private void startApp() throws Exception {
        passStartPrompts(app);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The SDK's fingerprint page that was started last. */
    private FingerActivity fingerPage() throws Exception {
        waitFor("the fingerprint page is started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FingerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FingerActivity.class, next).setup().get();
    }

    /** A registered finger on the sensor, once the SDK listens (before that the sensor refuses the touch). */
    private void touchSensor() throws Exception {
        waitFor("the SDK listens to the sensor", () -> {
            try {
                sensor.authenticationSucceeds();
                return true;
            } catch (IllegalStateException notListening) {
                return false;
            }
        });
    }

    /** The page's last loaded address: the SDK answers the page's script 200 ms later. */
    private static String lastUrl(FingerActivity page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        String url = shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    private static Object bridge(FingerActivity page) {
        Object bridge = shadowOf(webView(page.getWindow().getDecorView())).getJavascriptInterface("JSKitOnClient");
        assertNotNull(bridge);
        return bridge;
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
