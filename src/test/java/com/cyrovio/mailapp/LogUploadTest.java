package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.calendar.CalendarManager;

import com.cn21.cn21log.CLogProxyManager;
import com.cyrovio.mailapp.activity.MailAccountsLoginGuideActivity;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * Log upload: the log SDK, started by the app (Mail189App), keeps the app's log lines in a file per
 * day. When a 189 user signs in for the first time, the login guide gives the SDK the user; it asks
 * the collect stand-in for its strategy with its local days and uploads the days the server asks
 * for, and nothing when the server says not to. (Two tests: the SDK asks once per user and run.)
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LogUploadTest {
    private static final String EMAIL = "13300003333@189.cn";
    private StandInServer server;
    private Application app;
    private String day;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = addAccount(app, EMAIL, "imap+ssl+://PLAIN:" + Uri.encode(EMAIL) + ":secret@imap.189.cn:993");
        prefs.setDefaultAccount(account);
        CalendarManager.getInstance().ensureAccount(account);
        // A line the app logged earlier; today's log file holds it.
        CLogProxyManager.getInstance().log(CLogProxyManager.INFO, "Login", "account check ok");
        await(() -> !CLogProxyManager.getInstance().getAllFilesInfo().isEmpty());
        day = CLogProxyManager.getInstance().getAllFilesInfo().keySet().iterator().next();
    }

    @After
    public void tearDown() {
        server.stop();
        // The SDK's singleton outlives this test's application; the next one's Mail189App starts it anew.
        CLogProxyManager.instance = null;
    }

    /** What the account setup screen opens after a first 189 sign-in. */
    private void openLoginGuide() {
        Intent guide = new Intent(app, MailAccountsLoginGuideActivity.class)
                .putExtra("related_email_info", "[{\"email\":\"" + EMAIL + "\",\"isLogined\":true}]");
        Robolectric.buildActivity(MailAccountsLoginGuideActivity.class, guide).setup();
    }

    @Test
    public void theDaysTheServerAsksForAreUploaded() throws Exception {
        server.collect.strategy(true, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        openLoginGuide();
        await(() -> !server.collect.uploads.isEmpty());
        StandInServer.Upload upload = server.collect.uploads.get(0);
        assertEquals(day, upload.fileName);
        byte[] local = Files.readAllBytes(new File(app.getExternalFilesDir(null), "logan_v1/" + day).toPath());
        assertTrue(upload.data.length > 0);
        assertArrayEquals(Arrays.copyOf(local, upload.data.length), upload.data);
    }

    @Test
    public void nothingIsUploadedWhenTheServerSaysNot() throws Exception {
        server.collect.strategy(false, null);
        openLoginGuide();
        await(() -> server.collect.strategyRequests.get() == 1);
        Thread.sleep(1500);
        assertTrue(server.collect.uploads.isEmpty());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !done.call()) {
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }
}
