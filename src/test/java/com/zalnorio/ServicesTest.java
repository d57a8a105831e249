/*
 * Robolectric tests that start Home through AppHost and check how it handles ad networks, form
 * filling, incoming intents, server settings, rotation, premium offers and the download service.
 * They read the app's state through the dm_preferences file, Robolectric's captured log, shadows
 * of views, the WebView and dialogs, and static fields of Home. One test also serves JSON from a
 * local FileServer.
 */
package com.zalnorio;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.zalnorio.ad.AdColonyAd;
import com.zalnorio.download.DownloadService;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.utils.OrientationManager;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.waitFor;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The preference file that holds the app's settings; tests read results from it and also write
     * settings into it.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    }

    /**
     * True when any message logged under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adsThatDoNotFillLeaveTheScreensWorking() {
        Home home = AppHost.launch();
        // After one launch the first-time interstitial counter is 1, and with no ad filling, the
        // splash screen and the native ad stay hidden.
        assertEquals(1, prefs().getInt("interstitials_first_time", 0));
        assertEquals(View.GONE, home.findViewById(R.id.splashScreen).getVisibility());
        assertFalse(Home.isSplashScreenViewVisible);
        assertEquals(View.GONE, home.findViewById(R.id.openx_native_ad_first).getVisibility());
        home.showDownloadInterstitial();
        idle();
        assertFalse(Home.isAdShowenNewLogic);
        assertEquals(Home.WEB_BROWSER, home.getViewPager().getCurrentItem());
    }

    @Test
    public void adColonyCalledByTheMediationHostShowsAnAvailableZone() {
        Home home = AppHost.launch();
        AdColonyAd adapter = new AdColonyAd();
        boolean[] received = {false};
        // A one-element array lets the lambda record the callback, since a captured local variable
        // cannot be assigned.
        adapter.requestInterstitialAd(() -> received[0] = true, home, "label", "", null, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        // Availability reported for the zone named in the app's resources is what fires the loaded
        // callback.
        adapter.onAdColonyAdAvailabilityChange(true, home.getString(R.string.adcolony_interstitial_zone_id));
        assertTrue(received[0]);
        assertFalse(logged("AdColonyInterstitialAdapter", "ad.notShown()"));
        adapter.showInterstitial();
        // Showing with no fill logs both the not-shown and the no-fill messages under the
        // adapter's tag.
        assertTrue(logged("AdColonyInterstitialAdapter", "ad.notShown()"));
        assertTrue(logged("AdColonyInterstitialAdapter", "ad.noFill()"));
    }

    @Test
    public void fillrTracksTheTabsFillsFormsAndFollowsTheKeyboard() {
        Home home = AppHost.launch();
        WebView web = webView(home);
        assertNotNull(shadowOf(web).getJavascriptInterface("androidInterface"));
        // The expected script passes the form data as a double-quoted JavaScript string: its
        // double quotes are escaped with backslashes, and the apostrophe in O'Brien is left as it
        // is.
        home.onActivityResult(101, Home.RESULT_OK,
                new Intent().putExtra("mappings", "{\"a\":1}").putExtra("formData", "{\"b\":\"O'Brien\"}"));
        assertEquals("javascript: PopWidgetInterface.populateWithMappings(JSON.parse(\"{\\\"a\\\":1}\"), "
                + "JSON.parse(\"{\\\"b\\\":\\\"O'Brien\\\"}\"));", shadowOf(web).getLastLoadedUrl());

        View root = home.findViewById(R.id.homeContainer);
        int height = root.getRootView().getHeight();
        // Shrinking the root to 300 px below the window height stands for an open keyboard, which
        // gives the toolbar a height of 50; restoring the full height sets it back to 0.
        root.layout(0, 0, root.getWidth(), height - 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(50, home.fillrToolbarView.getLayoutParams().height);
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, home.fillrToolbarView.getLayoutParams().height);
    }

    @Test
    public void theBranchSessionEndsInItsErrorWhichIsLogged() {
        ActivityController<Home> home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The launch logs a line under HomeBranchIO that contains branch_key, and the app still
        // opens with one tab.
        assertTrue(logged("HomeBranchIO", "branch_key"));
        assertEquals(1, TabsManager.getTabs().size());
        home.pause().stop();
    }

    @Test
    public void incomingLinksOpenInTheBrowser() {
        ActivityController<Home> controller = AppHost.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://start.example/page")));
        Home home = controller.get();
        assertEquals("https://start.example/page", shadowOf(webView(home)).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("downloader:ignored")));
        // A downloader: link loads nothing, so the last loaded URL is still the start page.
        assertEquals("https://start.example/page", shadowOf(webView(home)).getLastLoadedUrl());
        Intent page = new Intent(Intent.ACTION_VIEW);
        page.setDataAndType(Uri.parse("http://news.example/today"), "text/html");
        controller.newIntent(page);
        assertEquals("http://news.example/today", shadowOf(webView(home)).getLastLoadedUrl());
        Intent video = new Intent(Intent.ACTION_VIEW);
        video.setDataAndType(Uri.parse("http://files.example/a.mp4"), "video/mp4");
        controller.newIntent(video);
        // A video type shows the found-video popup instead of loading the page.
        assertEquals("Video found", ((TextView) home.findViewById(R.id.titlePopup)).getText().toString());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dpband://upgrade/now")));
        idle();
        // An upgrade link ends in the purchase-not-completed toast in this environment.
        assertEquals(home.getString(R.string.purchase_not_completed), lastToast());

        controller.newIntent(new Intent().putExtra("notification_title", "News")
                .putExtra("notification_message", "Hello"));
        assertEquals("News", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void bannerParametersComeFromTheServerAndABadAnswerKeepsTheOldValue() throws Exception {
        // The server is stopped in the finally block so that the port is free for any later run.
        FileServer server = new FileServer(18765);
        try {
            server.json = "{\"ad\":{\"duration\":7}}";
            AppHost.launch();
            // The fetch runs in the background, so the test waits for it; a duration of 7 in the
            // JSON is stored as 7000.
            waitFor(() -> prefs().getInt("show_sliding_banner_or_dialog_interval_duration", 0) == 7000);
            server.json = "{\"ad\":\"none\"}";
            AppHost.launch();
            // A fixed wait gives the second fetch time to finish before checking that the bad
            // answer, with ad as a string, left 7000 in place.
            Thread.sleep(500);
            idle();
            assertEquals(7000, prefs().getInt("show_sliding_banner_or_dialog_interval_duration", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theHexLockBroadcastHidesTheSplashScreen() {
        Home home = AppHost.launch();
        home.findViewById(R.id.splashScreen).setVisibility(View.VISIBLE);
        // The HexLock broadcast hides a visible splash screen and marks HexLock as visible.
        home.sendBroadcast(new Intent("com.liquidum.hexlock_lock_dpb"));
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.splashScreen).getVisibility());
        assertTrue(Home.isHexlockVisible);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsHomeFollowsRotationsUnlessPortraitIsLocked() throws Exception {
        Home home = AppHost.launch();
        // Reflection reaches the private field so the test can feed sensor degrees directly.
        Field field = Home.class.getDeclaredField("orientationManager");
        field.setAccessible(true);
        OrientationManager sensor = (OrientationManager) field.get(home);
        // 90 falls in 45 to 134 and maps to landscape, and 0 maps to portrait. With no
        // setPreviousOrientation call in between, the manager reports a reading only when it
        // differs from the last one it reported, so each of these alternating readings is
        // reported.
        sensor.onOrientationChanged(90);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, home.getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
        sensor.onOrientationChanged(0);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, home.getOrientation());
        sensor.onOrientationChanged(90);

        prefs().edit().putBoolean("portrait_lock", true).commit();
        sensor.onOrientationChanged(0);
        // With the lock on, a portrait reading leaves Home in landscape but requests portrait.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, home.getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        sensor.onOrientationChanged(90);
        // the lock turned off while the tablet is held in landscape
        prefs().edit().putBoolean("portrait_lock", false).commit();
        sensor.onOrientationChanged(90);
        // Once the lock is off, the portrait request is lifted.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
    }

    @Test
    public void aPremiumAdIsDueAfterADownloadAndHalfAnHourOfSession() {
        AppHost.launch();
        SharedPreferences session = RuntimeEnvironment.getApplication()
                .getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE);
        // Right after a launch no premium ad is due, and one download alone is not enough.
        assertFalse(DMApplication.showPremiumAd());
        prefs().edit().putInt("DOWNLOADS_COUNT_PREFS_NAME", 1).commit();
        assertFalse(DMApplication.showPremiumAd());
        // 31 × 60 × 1000 = 1,860,000 ms puts the session start just over half an hour back.
        session.edit().putLong("time_name", new Date().getTime() - 31 * 60 * 1000).commit();
        assertTrue(DMApplication.showPremiumAd());
        PlayBilling.setOwned("premium_upgrade", true);
        try {
            AppHost.launch();
            // Written again after the relaunch, so the session is 31 minutes old whatever the
            // launch stored.
            session.edit().putLong("time_name", new Date().getTime() - 31 * 60 * 1000).commit();
            assertFalse(DMApplication.showPremiumAd());
        } finally {
            // Ownership is reset in the finally block so it cannot leak into other tests.
            PlayBilling.setOwned("premium_upgrade", false);
        }
    }

    @Test
    public void theRunningDownloadServiceIsFound() {
        DMApplication app = (DMApplication) RuntimeEnvironment.getApplication();
        // With no running services reported, the service is not found; once the shadow activity
        // manager lists a service with DownloadService's component, it is found.
        assertFalse(app.isDownloadServiceRunning());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        assertTrue(app.isDownloadServiceRunning());
    }
}
