package com.cyrovio.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cyrovio.mailapp.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

/**
 * The splash ad: the splash page's ad view asks the ad server (the local stand-in, over HTTP) for
 * the enter-screen position's ad through the ad SDK (AdManager, AdController), loads its image,
 * shows it and reports the impression; when the server has no ad, none is shown or reported.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private StandInServer server;
    private String position;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(Integer.getInteger("standin.http.port", 80), -1);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        position = meta == null ? null : meta.getString("com.cyrovio.ads.enterscreen.position");
        assertNotNull("the manifest names the enter-screen ad position", position);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done says so (the SDK's requests run on their own threads). */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
    }

    @Test
    public void anOfferedSplashAdIsShownAndItsImpressionReported() throws Exception {
        String creative = server.ads.offer(position, 1, "http://web.example/promotion");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !server.ads.events(101).isEmpty());

        List<JsonObject> impressions = server.ads.events(101);
        assertEquals(1, impressions.size());
        assertEquals(creative, impressions.get(0).get("creativeId").getAsString());
        assertEquals(position, impressions.get(0).get("positionId").getAsString());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ad_enter_screen_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ad_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.splash_image).getVisibility());
    }

    @Test
    public void withoutAnAdNoneIsShownOrReported() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView splash = (ImageView) activity.findViewById(IdRes.splash_image);
        await(() -> !server.ads.shows.isEmpty() && splash.getDrawable() != null
                && shadowOf(splash.getDrawable()).getCreatedFromResId() == DrawableRes.splash_ad_failed_image);

        assertTrue(server.ads.shows.get(0).contains(position));
        assertTrue(server.ads.events(101).isEmpty());
        assertEquals(View.GONE, activity.findViewById(IdRes.ad_enter_screen_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.ad_container).getVisibility());
        // The ad view told the page that no ad came: it shows the page's "no ad" image.
        assertNotNull(splash.getDrawable());
        assertEquals(DrawableRes.splash_ad_failed_image, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
    }
}
