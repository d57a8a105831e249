/*
 * Robolectric tests of Home's billing state, its purchase flows, the quit-time promos, the timed
 * rating dialog and promoted-app links. PlayBilling ownership is static and persists from test to
 * test, so it is cleared after each one. Checks read the "dm_preferences" file, the toasts, and
 * the intents that Home records as started; these stand for the purchase, market and mail steps.
 */
package com.zalnorio.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.zalnorio.AppHost;
import com.zalnorio.DMApplication;
import com.zalnorio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.idleFor;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.pageLoaded;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Static ownership would otherwise leak into later tests, where premium hides the buy button
     * and the banner.
     */
    @After
    public void nothingOwned() {
        PlayBilling.setOwned(DPBBaseActivity.PREMIUM_SKU, false);
        PlayBilling.setOwned(DPBBaseActivity.SUBSCRIPTION_SKU, false);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Registers the package with the shadow package manager, so the app's installed-package checks
     * find it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Takes the next recorded started intent off the queue and returns its data, for example a
     * market URL.
     */
    private static String nextStarted(Home home) {
        return shadowOf(home).getNextStartedActivity().getDataString();
    }

    @Test
    public void billingIsAskedAtStartAndNothingIsOwned() {
        // With nothing owned, billing is supported but the app is not premium. The upgrade label
        // is stored as product_name and the banner shows; once the premium SKU is owned, a new
        // Home hides both the buy button and the banner.
        Home home = AppHost.launch();
        assertTrue(DMApplication.isBillingSupported());
        assertFalse(DMApplication.isPremium());
        assertEquals(home.getString(R.string.product_type_upgrade), prefs().getString("product_name", ""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bannerView).getVisibility());

        PlayBilling.setOwned(DPBBaseActivity.PREMIUM_SKU, true);
        Home premium = AppHost.launch();
        assertTrue(DMApplication.isPremium());
        assertEquals(View.GONE, premium.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, premium.findViewById(R.id.bannerView).getVisibility());
    }

    @Test
    public void theBuyButtonsRunTheFlowOfTheUpgradeChoice() {
        Home home = AppHost.launch();
        // With nothing owned, the main-menu buy flow records "mainmenu" as its source and ends
        // with the not-completed toast.
        home.findViewById(R.id.buy_button).performClick();
        idle();
        assertEquals("mainmenu", prefs().getString("purchase_source", ""));
        assertEquals(home.getString(R.string.purchase_not_completed), lastToast());
        assertFalse(DMApplication.isPremium());

        // Writes upgrade_choices_mode as 801 and marks the subscription as owned before clicking.
        // The downloads fragment's subscribe button then runs a flow that records "download" and
        // completes.
        prefs().edit().putInt("upgrade_choices_mode", 801).commit();
        PlayBilling.setOwned(DPBBaseActivity.SUBSCRIPTION_SKU, true);
        View downloadsSubscribe = home.getFragDownloads().getView().findViewById(R.id.subs_button);
        assertEquals(View.VISIBLE, downloadsSubscribe.getVisibility());
        downloadsSubscribe.performClick();
        idle();
        assertEquals("download", prefs().getString("purchase_source", ""));
        assertEquals(home.getString(R.string.purchase_completed), lastToast());
        assertTrue(DMApplication.isPremium());

        // A fresh Home after the subscription sees premium and hides both purchase buttons.
        Home next = AppHost.launch();
        assertEquals(View.GONE, next.findViewById(R.id.buy_button).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.subs_button).getVisibility());
    }

    @Test
    public void aPaymentChoiceHandedBackByAScreenStartsTheFlow() {
        Home home = AppHost.launch();
        // SHOW_PAYMENT_OPTIONS_DIALOG, the result code SettingsActivity finishes with from its buy
        // button, makes Home start the purchase flow. With nothing owned, that flow ends in the
        // not-completed toast.
        home.onActivityResult(41414, Home.SHOW_PAYMENT_OPTIONS_DIALOG, null);
        idle();
        assertEquals(home.getString(R.string.purchase_not_completed), lastToast());
    }

    @Test
    public void quittingPromotesHexLockThenTheCleanerThenAsks() {
        // The first quit shows the "Protect your apps" promo, whose install button opens a market
        // page with a referrer. On another Home, cancel on the same promo lets the quit finish the
        // activity.
        Home home = AppHost.launch();
        home.quit();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals("Protect your apps", ((TextView) promo.findViewById(R.id.title)).getText().toString());
        promo.findViewById(R.id.install_button).performClick();
        assertTrue(nextStarted(home).startsWith("market://details?id=com.liquidum.hexlock&referrer="));
        Home again = AppHost.launch();
        again.quit();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(again.isFinishing());

        // Installing the first promoted package moves quit on to the "Free up space" promo.
        install("com.liquidum.hexlock");
        home.quit();
        promo = ShadowDialog.getLatestDialog();
        assertEquals("Free up space", ((TextView) promo.findViewById(R.id.title)).getText().toString());

        // With both promoted packages installed, quit shows a plain confirm dialog. The negative
        // button keeps Home open, and the positive button finishes it.
        install("com.liquidum.thecleaner");
        home.quit();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close application?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(home.isFinishing());
        home.quit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theRatingDialogComesAfterAMinuteUntilRated() {
        // After 61000 ms idle, the rating dialog appears. option2 sends a chooser that wraps a
        // mailto to feedback_email and sets rating_dialog_flag.
        Home home = AppHost.launch();
        idleFor(61000);
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) rating.findViewById(R.id.rating_title)).getText().toString().startsWith("Enjoying"));
        rating.findViewById(R.id.option2).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:" + home.getString(R.string.feedback_email)));
        assertTrue(prefs().getBoolean("rating_dialog_flag", false));

        // reset() clears the recorded dialog. Once the flag is set, a later launch shows no alert
        // dialog after another 61 s, so getLatestAlertDialog returns null.
        ShadowAlertDialog.reset();
        AppHost.launch();
        idleFor(61000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theStarsLeadToTheMarketPage() {
        Home home = AppHost.launch();
        idleFor(61000);
        // Two clicks on option1 of the latest alert dialog open the market page of the app's own
        // package.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option1).performClick();
        assertEquals("market://details?id=com.zalnorio", nextStarted(home));
    }

    @Test
    public void promotedAppsOpenTheirMarketPageAndTheHomepageReloadsWhenOneIsInstalled() {
        Home home = AppHost.launch();
        // The referrer is URL-encoded and names the app and the button that led there.
        home.findViewById(R.id.buy_vpn_button).performClick();
        assertEquals("market://details?id=com.liquidum.rocketvpn&referrer=utm_source%3Dcom.zalnorio"
                + "%26utm_medium%3Dbuy_button_browser", nextStarted(home));

        install("com.liquidum.rocketvpn");
        // A package-added broadcast for the installed package reloads the homepage with
        // installed=<package> in its query.
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.liquidum.rocketvpn")));
        idle();
        assertEquals("http://m.homepage.example/dpb?installed=com.liquidum.rocketvpn",
                shadowOf(webView(home)).getLastLoadedUrl());

        // When its target package is not installed, showCastboxApp opens that package's market
        // page.
        Home.showCastboxApp(home, "http://localhost/v.mp4", "video");
        assertTrue(nextStarted(home).startsWith("market://details?id=com.liquidum.castbox"));
    }

    @Test
    public void theBatteryAndCleanerPromosShowWhenDue() {
        ActivityController<Home> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Home home = controller.get();
        View battery = home.findViewById(R.id.battery_promo);
        // A battery level of 10 on a scale of 100 shows the battery promo, and its install button
        // opens a market page with a notification referrer.
        home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        idle();
        assertEquals(View.VISIBLE, battery.getVisibility());
        battery.findViewById(R.id.notification_install).performClick();
        assertEquals("market://details?id=com.liquidum.batterytime&referrer=utm_source%3Dcom.zalnorio"
                + "%26utm_medium%3DBrowserNotification", nextStarted(home));

        View cleaner = home.findViewById(R.id.cleaner_promo);
        // Five app-scoped addSuccessfulDownload broadcasts, followed by 5000 ms of idling, show
        // the cleaner promo.
        for (int i = 0; i < 5; i++) {
            home.sendBroadcast(new Intent("addSuccessfulDownload").setPackage(home.getPackageName()));
        }
        idleFor(5000);
        assertEquals(View.VISIBLE, cleaner.getVisibility());

        // After destroy and ten more minutes of idling, the main looper has nothing scheduled, so
        // Home's timers and delayed work all end with it.
        controller.pause().stop().destroy();
        idleFor(600000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
