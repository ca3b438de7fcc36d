package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.AboutActivity;
import com.cyrovio.mailapp.activity.BetaVersionUpgradePromptActivity;
import com.cyrovio.mailapp.activity.MailAccountGuideActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.fsck.k9.Account;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * App upgrade: at start the splash asks the upgrade stand-in (HTTPS) for a newer version, offers it
 * in a dialog and, once accepted, downloads it; an interrupted download resumes from where it broke
 * off, a package whose MD5 doesn't match is refused, and a good one is handed to the installer.
 * About's manual check says "up to date" when the stand-in offers nothing newer.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpgradeTest {
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        await(done, false);
    }

    /** Waits for the next started activity; the splash's delayed start runs on the looper's clock, kept in step. */
    private Intent awaitStarted() throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null, true);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void await(Callable<Boolean> done, boolean clock) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !done.call()) {
            if (clock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    /** Starts the splash, waits for the upgrade dialog, checks its text and accepts it. */
    private ActivityController<MainActivity> startAndAccept() throws Exception {
        ShadowDialog.reset();
        // The window gains focus once shown; that starts the check.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(server.upgrade.tips, ((TextView) offer.findViewById(IdRes.dialogMessage)).getText().toString());
        offer.findViewById(IdRes.positiveButton).performClick();
        return activity;
    }

    @Test
    public void startOffersANewerVersionWhoseDownloadResumesAndIsCheckedBeforeInstalling() throws Exception {
        byte[] pkg = new byte[300000];
        new Random(7).nextBytes(pkg);
        Path file = Files.createTempFile("mailapp-", ".apk");
        Files.write(file, pkg);
        server.upgrade.offer(file, "99.0");

        // A package damaged on the way fails its MD5 check: it is deleted and not installed; the
        // progress dialog stays until the user cancels it, then the splash moves on.
        server.upgrade.damageNext();
        MainActivity first = startAndAccept().get();
        File dir = AppStorage.getUpgradeDir();
        await(() -> server.upgrade.downloads.size() == 1 && dir.listFiles((d, n) -> n.endsWith(".apk") || n.endsWith(".tmp")).length == 0);
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(IdRes.positiveButton).performClick();
        assertEquals(MailAccountGuideActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertEquals(1, server.upgrade.checks.size());

        // The next download breaks off; the start after that resumes it and installs the package.
        server.upgrade.interruptAfter(100000);
        startAndAccept();
        assertEquals(MailAccountGuideActivity.class.getName(), awaitStarted().getComponent().getClassName());
        ActivityController<MainActivity> last = startAndAccept();
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(3, server.upgrade.downloads.size());
        String resumed = server.upgrade.downloads.get(2);
        assertTrue(resumed, resumed.matches(".* bytes=\\d+-"));
        assertTrue(resumed, Long.parseLong(resumed.replaceAll(".*=(\\d+)-", "$1")) > 0);
        File apk = dir.listFiles((d, n) -> n.endsWith(".apk"))[0];
        assertTrue(Arrays.equals(pkg, Files.readAllBytes(apk.toPath())));
        assertEquals(apk.getName(), Uri.parse(install.getData().toString()).getLastPathSegment());
        assertTrue(last.get().isFinishing());
        last.pause().stop().destroy();
    }

    @Test
    public void betaPromptShowsItsDialogOnlyOnTheScreenStillOpen() throws Exception {
        ShadowDialog.reset();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BetaVersionUpgradePromptActivity.start(from);
        Intent open = shadowOf(from).getNextStartedActivity();
        // Left with back at once, then turned at once: only the turned screen shows the dialog.
        ActivityController<BetaVersionUpgradePromptActivity> left = Robolectric.buildActivity(BetaVersionUpgradePromptActivity.class, open).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Robolectric.buildActivity(BetaVersionUpgradePromptActivity.class, open).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutsManualCheckSaysUpToDate() throws Exception {
        Account account = addAccount(app, "13300000008@189.cn", null);
        Intent intent = new Intent(app, AboutActivity.class).putExtra("account", account.getUuid());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        about.findViewById(IdRes.check_update_item).performClick();
        await(() -> app.getString(StringRes.upgrade_no_update).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.upgrade.checks.size());
        assertFalse(about.isFinishing());
    }
}
