package com.cyrovio.mailapp;

import static com.cyrovio.mailapp.TestSupport.addAccount;
import static com.cyrovio.mailapp.TestSupport.passStartPrompts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;

import com.cyrovio.ads.listener.AdListener;
import com.cyrovio.ads.manage.AllianceAdController;
import com.cyrovio.ads.view.AdContentView;
import com.cyrovio.mailapp.activity.MailAccountGuideActivity;
import com.cyrovio.mailapp.activity.MainActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;

import standin.StandInServer;

/**
 * The splash ad: the splash page's ad view asks the ad server (the local stand-in, over HTTP) for
 * the enter-screen position's ad through the ad SDK (AdManager, AdController), loads its image,
 * shows it and reports the impression, and after the ad's time reports the close and moves on;
 * when the server has no ad, none is shown or reported. On the main screen (reached from the
 * splash with a 189 account) the list's feed ad shows with its impression reported, and a tap
 * reports the click and opens the ad's page in WebPageActivity; the tab bar takes the icons the
 * MailAPI stand-in (HTTPS) configures, and the settings tab shows the marketing banner. An ad
 * that the arrangement gives from another platform reports a tap on it as a click.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsTest {
    private StandInServer server;
    private String position;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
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
    public void anOfferedSplashAdIsShownAndItsImpressionReportedThenTheSplashMovesOn() throws Exception {
        String creative = server.ads.offer(position, 1, "http://web.example/promotion");
        Application app = RuntimeEnvironment.getApplication();
        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !server.ads.events(101).isEmpty());

        List<JsonObject> impressions = server.ads.events(101);
        assertEquals(1, impressions.size());
        assertEquals(creative, impressions.get(0).get("creativeId").getAsString());
        assertEquals(position, impressions.get(0).get("positionId").getAsString());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ad_enter_screen_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.ad_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.splash_image).getVisibility());

        // After the ad's time it closes (the close is reported) and the splash moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        await(() -> !server.ads.events(6).isEmpty() && activity.isFinishing());
        assertEquals(creative, server.ads.events(6).get(0).get("creativeId").getAsString());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the splash moved on", next);
        assertEquals(MailAccountGuideActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTheFeedAdTheTabIconsAndTheSettingsBanner() throws Exception {
        // The ad service offers the list's feed ad; MailAPI's marketing data names a settings
        // banner and the tab bar's icons, and the activity service says activities are online.
        String feed = server.ads.offer(meta("com.cyrovio.ads.banner.position"), 1, "http://web.example/feed");
        String image = server.ads.materialUrl(feed + ".png");
        JsonArray icons = new JsonArray();
        for (int i = 0; i < 4; i++) {
            icons.add(json("{location:" + (i + 1) + ", titleColor:'#112233', selectedTitleColor:'#445566', icon2X:'" + image + "', selectedIcon2X:'" + image + "'}"));
        }
        JsonObject bottomIcon = json("{version:'1'}");
        bottomIcon.add("icons", icons);
        server.mailApi.put(null, "bottomIcon", bottomIcon);
        server.mailApi.put(null, "marketing", json("{adInfos:[{placeName:'myAdsNewList', disPlayType:1, ads:[{id:7, name:'banner',"
                + " paraType:1, url:'http://web.example/banner', bgUrl:'" + image + "'}]}]}"));
        server.mailApi.put(null, "activityOnline", new JsonPrimitive(true));
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = Preferences.getPreferences(app);
        Account account = addAccount(app, "13300000008@189.cn", "imap+ssl+://PLAIN:" + Uri.encode("13300000008@189.cn") + ":secret@imap.189.cn:993");
        prefs.setDefaultAccount(account);

        passStartPrompts(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // From the splash page (no ad there) to the main screen.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> splash.isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainFunctionActivity.class.getName(), open.getComponent().getClassName());
        MainFunctionActivity main = Robolectric.buildActivity(MainFunctionActivity.class, open).setup().get();

        // The feed ad shows in the mail list and its impression is tracked; a tap opens it in the web page screen.
        await(() -> !server.ads.events(101).isEmpty());
        assertEquals(feed, server.ads.events(101).get(0).get("creativeId").getAsString());
        View feedAd = main.findViewById(IdRes.ad_view);
        assertEquals(View.VISIBLE, main.findViewById(IdRes.ad_container).getVisibility());
        ((ViewGroup) feedAd).getChildAt(0).performClick();
        await(() -> !server.ads.events(1).isEmpty());
        assertEquals(feed, server.ads.events(1).get(0).get("creativeId").getAsString());
        Intent web = shadowOf(app).getNextStartedActivity();
        while (web != null && !WebPageActivity.class.getName().equals(web.getComponent().getClassName())) {
            web = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the feed ad opens in the web page screen", web);
        assertTrue(String.valueOf(web.getExtras()), String.valueOf(web.getExtras()).contains("http://web.example/feed"));

        // The configured tab icons replace the built-in ones.
        CN21TabBar tabs = (CN21TabBar) main.findViewById(IdRes.main_tab_bar);
        await(() -> tabIconWidth(tabs, 0) == 320);
        for (int i = 0; i < 4; i++) {
            assertEquals(320, tabIconWidth(tabs, i));
        }

        // The settings tab shows the marketing banner.
        tabs.selectTab(3);
        View banner = main.findViewById(IdRes.setting_ad_layout);
        await(() -> banner != null && banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(IdRes.setting_ad_layout).getVisibility());
    }

    private static int tabIconWidth(CN21TabBar tabs, int index) {
        Drawable icon = ((ImageView) ((ViewGroup) tabs).getChildAt(index).findViewById(IdRes.tabIcon)).getDrawable();
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null ? ((BitmapDrawable) icon).getBitmap().getWidth() : -1;
    }

    private static JsonObject json(String text) {
        return new com.google.gson.JsonParser().parse(text).getAsJsonObject();
    }

    private static String meta(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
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

    @Test
    public void aTapOnAnotherPlatformsAdIsReportedAsAClick() throws Exception {
        // Each of the ad's reports (its load, then the tap) calls its monitoring url.
        String image = server.ads.materialUrl(server.ads.offer("alliance-material", 1, "http://web.example/x") + ".png");
        server.ads.platformAds.add(json("{title:'youdao', url:'http://web.example/youdao', imageUrl:'" + image + "', brand:'youdao-brand',"
                + " images:['" + server.ads.baseUrl + "standin/ads/monitor?ad=youdao']}"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean[] loaded = {false};
        AllianceAdController alliance = new AllianceAdController(app, "alliance-space", 1);
        alliance.setListener(new AdListener() {
            public void onLoadStateChanged(int state) {}
            public void onProgress(int percent) {}
            public void onError(int code, String desc) { loaded[0] = code == 1; }
            public void onResult(int type, String msg) {}
            public void onShow() {}
            public void onClick() {}
            public void onClose() {}
        });
        alliance.loadAd();
        await(() -> loaded[0] && server.ads.monitorCalls.size() == 1);
        AdContentView view = new AdContentView(app);
        alliance.attachBannerView(view);
        view.getChildAt(0).performClick();
        await(() -> server.ads.monitorCalls.size() == 2);
        assertEquals(2, server.ads.monitorCalls.size());
    }
}
