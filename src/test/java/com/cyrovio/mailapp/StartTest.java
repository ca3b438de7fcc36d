package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static com.cyrovio.mailapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cn21.android.sharabletask.AdActivityTask;
import com.cyrovio.mailapp.activity.MailAccountGuideActivity;
import com.cyrovio.mailapp.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app starts: Robolectric creates Mail189App from the manifest and launches the splash page;
 * without accounts the splash route ends on the account guide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void splashShowsOnFirstStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Mail189App);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.splash_layout).getVisibility());
        // Until the ad server's answer says otherwise, the start placement belongs to the ad SDK's
        // enter-screen view (AdActivityTask.isAdShown defaults to true), so the page's own image stays hidden.
        assertEquals(View.GONE, activity.findViewById(IdRes.splash_image).getVisibility());
        assertFalse(activity.isFinishing());
        // A first start asks for the user agreement before anything else.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void splashScreenshot() throws Exception {
        // The ad server turned the ad SDK off for the start placement: the page shows its splash image.
        AdActivityTask.setAdShown("AppStartAdListInfo_", "MarketingActivity", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.splash_image).getVisibility());
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void withoutAccountsTheSplashLeadsToTheAccountGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash stays 3.5 s (a timer thread), then the startup check runs on the main thread.
        waitFor("the splash leads on", () -> activity.isFinishing() && shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MailAccountGuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
