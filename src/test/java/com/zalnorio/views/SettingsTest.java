/*
 * Robolectric tests of SettingsActivity rows, list dialogs and clear actions, and of the passcode
 * lock across PasscodeSetterActivity, CheckPasscodeActivity and Home. Most tests launch Home
 * first, because settings act on it: on its orientation, its WebView and its lock checks on return
 * to the front. The helpers click and then idle, so toasts and broadcasts have happened before the
 * assertions read them. Saved values are read back from the "dm_preferences" file that the app
 * writes.
 */
package com.zalnorio.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnorio.AppHost;
import com.zalnorio.R;
import com.zalnorio.browser.Browser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.pageLoaded;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fetched again before each test, from the same file the app uses.
     */
    private SharedPreferences prefs;

    @Before
    public void preferences() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
    }

    private static ActivityController<SettingsActivity> settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Clicks the row at a zero-based index in the latest alert dialog's list.
     */
    private static void clickDialogItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void clickDialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void rowsSaveTheirSettingAndShowTheSavedValues() {
        // A false vibrate value saved before launch must show as unchecked. In the default phone
        // configuration the phone-site row is hidden.
        prefs.edit().putBoolean("vibrate", false).commit();
        Home home = AppHost.launch();
        SettingsActivity screen = settings().get();
        assertFalse(((CheckBox) screen.findViewById(R.id.vibrate)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.requestPhoneVersionLinearLayout).getVisibility());

        // The first click turns private mode on and shows a dialog. The second click turns it off
        // with a toast and clears the cookie set just before it.
        click(screen, R.id.privateMode);
        assertTrue(prefs.getBoolean("privateMode", false));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        CookieManager.getInstance().setCookie("http://site.example/", "id=1");
        click(screen, R.id.privateMode);
        assertEquals(screen.getString(R.string.private_mode_off), lastToast());
        assertFalse(CookieManager.getInstance().hasCookies());

        // These are parallel arrays: clicking row i must save key i as true and show toast i. Note
        // that the forceMobile row saves request_desktop_site.
        int[] rows = {R.id.forceMobile, R.id.largeFilesOnWifi, R.id.notifications, R.id.vibrate, R.id.portraitLock};
        String[] keys = {"request_desktop_site", "largeFilesOnWifi", "notifications", "vibrate", "portrait_lock"};
        int[] toasts = {R.string.request_desktop_site_successfully_updated,
                R.string.large_files_on_wifi_only_successfully_updated, R.string.notifications_successfully_updated,
                R.string.vibrate_successfully_updated, R.string.portrait_lock_successfully_updated};
        for (int i = 0; i < rows.length; i++) {
            click(screen, rows[i]);
            assertTrue(keys[i], prefs.getBoolean(keys[i], false));
            assertEquals(screen.getString(toasts[i]), lastToast());
        }
        // The portrait-lock row changes Home's requested orientation. A fresh settings screen
        // reads notifications back as checked.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
        assertTrue(((CheckBox) settings().get().findViewById(R.id.notifications)).isChecked());
    }

    @Test
    @Config(qualifiers = "sw600dp-large")
    public void onTabletsDesktopAndPhoneSiteHideEachOther() {
        AppHost.launch();
        SettingsActivity screen = settings().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.requestPhoneVersionLinearLayout).getVisibility());
        click(screen, R.id.forceMobile);
        assertEquals(View.GONE, screen.findViewById(R.id.requestPhoneVersionLinearLayout).getVisibility());
        click(screen, R.id.forceMobile);
        click(screen, R.id.forcePhoneVersion);
        assertTrue(prefs.getBoolean("request_phone_site", false));
        assertEquals(View.GONE, screen.findViewById(R.id.requestDesktopVersionLinearLayout).getVisibility());
    }

    @Test
    public void moreThanFourSimultaneousDownloadsAskFirst() {
        AppHost.launch();
        SettingsActivity screen = settings().get();
        click(screen, R.id.simultaneousDownloads);
        // Item i stands for i + 1 downloads, so item 1 saves 2.
        clickDialogItem(1);
        assertEquals(2, prefs.getInt("simultaneousDownloads", 4));

        click(screen, R.id.simultaneousDownloads);
        // Item 6 means 7, which is over four, so a confirmation is asked. The negative button
        // keeps 2, while the positive button saves 7 and updates the button's text.
        clickDialogItem(6);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, prefs.getInt("simultaneousDownloads", 4));
        click(screen, R.id.simultaneousDownloads);
        clickDialogItem(6);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, prefs.getInt("simultaneousDownloads", 4));
        assertEquals("7", ((Button) screen.findViewById(R.id.simultaneousDownloads)).getText().toString());
    }

    @Test
    public void searchEngineAndStorageChoicesAreSaved() {
        // A stored index of 5, one past the five entries the dialog lists, still gives the button
        // a label.
        prefs.edit().putInt("search_engine_name", 5).commit();
        AppHost.launch();
        SettingsActivity screen = settings().get();
        assertEquals("Google", ((Button) screen.findViewById(R.id.searchEngineButton)).getText().toString());
        click(screen, R.id.searchEngineButton);
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // Picking item 2 saves 2, relabels the button and sends an "updateSearchEngine" broadcast
        // as the first broadcast recorded.
        clickDialogItem(2);
        assertEquals(2, prefs.getInt("search_engine_name", 0));
        assertEquals("Yahoo", ((Button) screen.findViewById(R.id.searchEngineButton)).getText().toString());
        assertEquals("updateSearchEngine", shadowOf(screen.getApplication()).getBroadcastIntents().get(0).getAction());

        // Storage item 0 saves 0 and shows "Internal storage".
        click(screen, R.id.storageOption);
        clickDialogItem(0);
        assertEquals(0, prefs.getInt("storage_option", 1));
        assertEquals("Internal storage", ((TextView) screen.findViewById(R.id.storageOption)).getText().toString());
    }

    @Test
    public void clearingCookiesAndHistory() {
        Home home = AppHost.launch();
        pageLoaded(home, "http://visited.example/");
        SettingsActivity screen = settings().get();
        // The clear methods take a View, so null is passed. Clearing cookies also loads a script
        // into Home's WebView that clears the page's localStorage.
        screen.clearCookies(null);
        idle();
        assertEquals("javascript:localStorage.clear()", shadowOf(webView(home)).getLastLoadedUrl());
        assertEquals(screen.getString(R.string.cookies_successfully_cleared), lastToast());
        screen.clearCache(null);
        assertEquals(screen.getString(R.string.cache_successfully_cleared), lastToast());
        // Clearing browsing history must leave Browser.getHistory() with no items.
        screen.clearBrowsingHistory(null);
        assertTrue(Browser.getHistory().getItems().isEmpty());
        assertEquals(screen.getString(R.string.browsing_history_successfully_cleared), lastToast());
    }

    /**
     * Picks PasscodeSetterActivity when the target class name ends in "SetterActivity", and
     * CheckPasscodeActivity otherwise. Each code is typed and confirmed in turn, then the activity
     * is run through to destroy; the returned instance still reports isFinishing and its result.
     */
    private static CheckPasscodeActivity enterPasscode(Intent intent, String... codes) {
        Class<? extends CheckPasscodeActivity> type = intent.getComponent().getClassName().endsWith("SetterActivity")
                ? PasscodeSetterActivity.class : CheckPasscodeActivity.class;
        ActivityController<? extends CheckPasscodeActivity> screen = Robolectric.buildActivity(type, intent).setup();
        for (String code : codes) {
            ((TextView) screen.get().findViewById(R.id.passcode_input)).setText(code);
            screen.get().findViewById(R.id.passcode_ok).performClick();
        }
        return screen.pause().stop().destroy().get();
    }

    @Test
    public void aPasscodeEnteredTwiceAlikeTurnsTheLockOn() {
        AppHost.launch();
        ActivityController<SettingsActivity> controller = settings();
        // Clicking the unchecked lock row starts the setter for result. Entries that differ, 1234
        // then 4321, keep the setter open and show passcode_mismatch.
        click(controller.get(), R.id.passcodeLock);
        Intent setter = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertFalse(enterPasscode(setter, "1234", "4321").isFinishing());
        assertEquals(controller.get().getString(R.string.passcode_mismatch), lastToast());

        // Two equal entries give a result intent. Forwarding it turns the lock on, stores 1234 as
        // an int and checks the row.
        Intent result = shadowOf(enterPasscode(setter, "1234", "1234")).getResultIntent();
        shadowOf(controller.get()).receiveResult(setter, Activity.RESULT_OK, result);
        assertTrue(prefs.getBoolean("passcodeLock", false));
        assertEquals(1234, prefs.getInt("passcodeLockValue", 0));
        assertTrue(((CheckBox) controller.get().findViewById(R.id.passcodeLock)).isChecked());
    }

    @Test
    public void theLockAsksForThePasscodeWhenTheAppComesToTheFront() {
        prefs.edit().putBoolean("passcodeLock", true).putInt("passcodeLockValue", 2468).commit();
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "com.quatalor.load.yes"));
        // With the lock on, launching Home starts CheckPasscodeActivity for result. Back does not
        // close it, and a wrong code only shows passcode_wrong.
        ActivityController<Home> home = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Intent check = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(CheckPasscodeActivity.class.getName(), check.getComponent().getClassName());
        ActivityController<CheckPasscodeActivity> lock = Robolectric.buildActivity(CheckPasscodeActivity.class, check)
                .setup();
        lock.get().onBackPressed();
        assertFalse(lock.get().isFinishing());
        ((TextView) lock.get().findViewById(R.id.passcode_input)).setText("1111");
        lock.get().findViewById(R.id.passcode_ok).performClick();
        assertEquals(lock.get().getString(R.string.passcode_wrong), lastToast());
        assertFalse(lock.get().isFinishing());
        // Home is stopped while the lock screen is on top. The right code returns RESULT_OK, and
        // once that is forwarded, resuming Home asks for nothing.
        home.pause().stop();
        assertEquals(Activity.RESULT_OK, shadowOf(enterPasscode(check, "2468")).getResultCode());
        shadowOf(home.get()).receiveResult(check, Activity.RESULT_OK, null);
        home.restart().resume();
        lock.pause().stop().destroy();
        assertEquals(null, shadowOf(home.get()).getNextStartedActivityForResult());

        // While another activity exists, restarting Home does not ask. A recreate does not ask,
        // and a RESULT_CANCELED result with request code 101 arriving between restart and resume
        // does not ask either.
        ActivityController<Activity> tabs = Robolectric.buildActivity(Activity.class).setup();
        home.pause().stop();
        home.restart().resume();
        tabs.pause().stop();
        assertEquals(null, shadowOf(home.get()).getNextStartedActivityForResult());
        home.recreate();
        assertEquals(null, shadowOf(home.get()).getNextStartedActivityForResult());
        home.pause().stop();
        home.restart();
        home.get().onActivityResult(101, Activity.RESULT_CANCELED, null);
        home.resume();
        assertEquals(null, shadowOf(home.get()).getNextStartedActivityForResult());

        // Once that other activity is stopped, a plain stop and restart of Home asks for the
        // passcode again.
        home.pause().stop();
        home.restart().resume();
        assertEquals(CheckPasscodeActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void uncheckingTheLockAsksForThePasscode() {
        prefs.edit().putBoolean("passcodeLock", true).putInt("passcodeLockValue", 2468).commit();
        AppHost.launch();
        ActivityController<SettingsActivity> controller = settings();
        // With the lock on, opening settings starts an activity for result first. Taking it off
        // the queue lets the next call find the one that the row click starts.
        shadowOf(controller.get()).getNextStartedActivityForResult();
        click(controller.get(), R.id.passcodeLock);
        Intent check = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The check started from the row is cancelable, and a canceled result leaves the lock on.
        assertTrue(check.getBooleanExtra("cancelable", false));
        shadowOf(controller.get()).receiveResult(check, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("passcodeLock", false));

        // The right code finishes the check. Forwarding RESULT_OK turns the lock off and unchecks
        // the row.
        assertTrue(enterPasscode(check, "2468").isFinishing());
        shadowOf(controller.get()).receiveResult(check, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("passcodeLock", true));
        assertFalse(((CheckBox) controller.get().findViewById(R.id.passcodeLock)).isChecked());
    }

    @Test
    public void thePasscodeRowOffersHexLock() {
        AppHost.launch();
        SettingsActivity screen = settings().get();
        // With the lock off, the passcode row opens PasscodeHexlockPromo, whose install button
        // opens a market page. With the lock on, the row opens PasscodeHexlockStandard.
        click(screen, R.id.passcode_layout);
        Intent promo = shadowOf(screen).getNextStartedActivity();
        assertEquals(PasscodeHexlockPromo.class.getName(), promo.getComponent().getClassName());
        PasscodeHexlockPromo offer = Robolectric.buildActivity(PasscodeHexlockPromo.class, promo).setup().get();
        click(offer, R.id.hexlock_install);
        assertTrue(shadowOf(offer).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.liquidum.hexlock"));

        prefs.edit().putBoolean("passcodeLock", true).commit();
        click(screen, R.id.passcode_layout);
        assertEquals(PasscodeHexlockStandard.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBuyButtonHandsThePaymentChoiceToHome() {
        AppHost.launch();
        SettingsActivity screen = settings().get();
        // The buy button finishes settings with SHOW_PAYMENT_OPTIONS_DIALOG as its result, for
        // Home to act on, after saving "settings" as purchase_source.
        click(screen, R.id.buy_button);
        assertTrue(screen.isFinishing());
        assertEquals(Home.SHOW_PAYMENT_OPTIONS_DIALOG, shadowOf(screen).getResultCode());
        assertEquals("settings", prefs.getString("purchase_source", ""));
    }
}
