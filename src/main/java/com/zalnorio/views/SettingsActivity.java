/*
 * Shows and edits the browser's user settings. onCreate reads them from the private
 * "dm_preferences" file, and each control writes its value back with commit() as soon as it
 * changes. Toggle handlers copy a CheckBox state into a preference key and show a confirmation
 * Toast, while list settings open an AlertDialog and store the chosen index or value. Passcode
 * setup runs through child activities and returns through onActivityResult, which writes the
 * passcode preferences. onCreate also picks which purchase and promotion buttons to show from
 * GTMUtils flags and the premium state, and onStop sends analytics events only for settings that
 * differ from their onCreate values.
 */
package com.zalnorio.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.browser.Browser;
import com.zalnorio.utils.GTMUtils;
import com.zalnorio.utils.SessionActivity;
import com.zalnorio.utils.Storage;
import com.zalnorio.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Extends SessionActivity, whose login activity is chosen in onResume from the passcodeLock
 * preference, and registers itself as a preference listener in onCreate.
 */
public class SettingsActivity extends SessionActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Log tag used by most Log.i calls here.
     */
    public static final String tag = "Settings";

    /**
     * Intent extra key read in onCreate; the value "passcode" starts passcode setup as soon as the
     * screen opens.
     */
    public static final String ACTION = "action";

    /**
     * Assigned in onCreate after the views are looked up; every handler and onResume read it, so
     * nothing may use it before onCreate reaches that assignment.
     */
    private SharedPreferences prefs;
    /**
     * Each CheckBox mirrors one boolean preference; handlers read isChecked() after the click has
     * already toggled the box.
     */
    private CheckBox privateMode, requestDesktopSite, requestPhoneSite, largeFilesOnWifi,
            vibrate, notifications, passcodeLock, portraitLock;
    /**
     * Both buttons show the current value as their text rather than a fixed label.
     */
    private Button simultaneousDownloads, searchEngineButton;
    /**
     * Container holding the four purchase and promotion buttons; it is removed from layout unless
     * one of the onCreate promotion branches applies.
     */
    private ViewGroup mBuyLayout;
    /**
     * The two vpn buttons start INVISIBLE in onCreate and become visible only when a promotion
     * flag allows.
     */
    private TextView mBuyButton , mSubscribeButton,vpnBuyButton,vpnSubscribeButton;

    //HexLock
    private RelativeLayout applockLayout, passcodeLayout;

    /**
     * Request code for CheckPasscodeActivity; passcode setter launches use 1 instead, and
     * onActivityResult recognizes their results by the extras, not by the code.
     */
    private static final int CHECK_PASSCODE_REQUEST = 2;

    /**
     * Shows the label for the stored storage_option index.
     */
    private TextView storageOption;
    /**
     * Snapshot of seven checkbox states taken once in onCreate, in the order private mode,
     * desktop, phone, large files, notifications, portrait, vibrate; valuesNows must follow the
     * same order.
     */
    private boolean[] valuesBefores;
    /**
     * Filled in onStop in the same order as valuesBefores, so an index-by-index comparison finds
     * the changed settings.
     */
    private boolean[] valuesNows;
    /**
     * ValueBefore is the stored count at creation (default 4); Valuenow stays 0 until a choice is
     * made in the dialog, which lets onStop tell "no choice made" apart from a real value.
     */
    private int simultaneousDownloadsValueBefore, simultaneousDownloadsValuenow;

    /**
     * Records a click event, then hands off to Home.showOtherMindgeekApp with the other app's
     * package name and the source label "settings".
     */
    public void applockEnable(View view) {
        ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("settings")
            .setAction("hexlock_app")
            .setLabel("click")
            .build());

        Home.showOtherMindgeekApp(SettingsActivity.this,"com.liquidum.hexlock","settings");
    }

    /**
     * Delegates to onBackPressed so the on-screen back control behaves like the system back key.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Builds the engine list from the resource array and drops its first entry when the GTMUtils
     * flag is missing or false. It then stores the position picked in that full or shortened list.
     */
    public void chooseSearchEngines(View view) {

        final CharSequence items[] = getResources().getTextArray(R.array.search_engines_names);
        ArrayList<String> ceil = new ArrayList<String>();

        // Starts from the full list, so if a GTMUtils call throws before clear(), the dialog still
        // offers every entry.
        for (int i=0;i<items.length;i++){
            ceil.add((String)items[i]);
        }

        // The absent-flag and false-flag cases both drop index 0; only a flag that is present and
        // true keeps it.
        try {
            // check 'Search engine' is Active from GTM
            if (GTMUtils.existValueForKey("Mirmay_SearchEngine_isActive")) {
                // Example: names {A,B,C,D} with the flag false become {B,C,D}, so picking B stores
                // index 0, the same number that A would store from the full list.
                if (!GTMUtils.getBooleanValueFromKey("Mirmay_SearchEngine_isActive")) {
                    ceil.clear();
                    for (int i=1;i<items.length;i++){
                        ceil.add((String)items[i]);
                    }
                }
            } else {
                ceil.clear();
                for (int i=1;i<items.length;i++){
                    ceil.add((String)items[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog and its listener use this one array, so the index passed to onClick matches
        // the entry that was displayed.
        final CharSequence finalItems[] = ceil.toArray(new CharSequence[ceil.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.choose_search_engine);
        builder.setItems(finalItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.setting_search_engine) + " " + finalItems[item] + getResources()
                                .getString(R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();

                // The button shows the name itself, but the preference keeps only the index, whose
                // meaning depends on the flag at the time the list was built.
                searchEngineButton.setText(finalItems[item]);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("search_engine_name", item);
                editor.commit();

                // Notifies any receiver registered for "updateSearchEngine" that the stored index
                // changed; the broadcast carries no extras.
                Intent intentSearchEngineUpdated = new Intent("updateSearchEngine");
                sendBroadcast(intentSearchEngineUpdated);
                ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("settings")
                        .setAction("search_engine")
                        .setLabel("" + finalItems[item])
                        .build());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers the labels from Storage.getStorageOptions and stores the chosen position under
     * storage_option. onCreate later labels that index from the storagetype array, so both lists
     * must share their order.
     */
    public void chooseStorage(View view) {
        Log.i(tag, "chooseStorage");
        final CharSequence items[] = Storage.getStorageOptions(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.choose_a_storage);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_storage_option) + items[item]
                        + getResources().getString(R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();

                // Updates the label at once; on the next onCreate the text comes from the
                // storagetype resource array instead.
                storageOption.setText(items[item]);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("storage_option", item);
                editor.commit();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears history through Browser.getHistory() and confirms with a Toast; unlike the cache and
     * cookie handlers, it sends no analytics event.
     */
    public void clearBrowsingHistory(View view) {
        Browser.getHistory().clear();
        Toast.makeText(getApplicationContext(), R.string.browsing_history_successfully_cleared,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes the two WebView database files by name and confirms. The analytics event sits
     * outside the try, so it is sent even if deletion throws.
     */
    public void clearCache(View view) {
        Log.i(tag, "clearCache");

        try {
            // deleteDatabase returns false rather than throwing when a file is absent, so the
            // success Toast appears even when nothing was removed.
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");

            Toast.makeText(getApplicationContext(), R.string.cache_successfully_cleared,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("settings")
                .setAction("clear_cache")
                .setLabel("clear_cache")
                .build());
    }

    /**
     * Removes all cookies from the shared CookieManager, syncs them, and broadcasts so that open
     * WebViews can react. The event is sent after the try whatever happens inside it.
     */
    public void clearCookies(View view) {
        Log.i(tag, "clearCookies");

        try {
            // CookieSyncManager.getInstance() fails unless createInstance has been called first,
            // so this line must come before the sync below.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();

            // Receivers of "clearWebViewsCookies" get a plain Intent with no extras.
            Intent intentClearCookies = new Intent("clearWebViewsCookies");
            sendBroadcast(intentClearCookies);

            Toast.makeText(getApplicationContext(), R.string.cookies_successfully_cleared,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("settings")
                .setAction("clear_cookies")
                .setLabel("clear_cookies")
                .build());
    }





    /**
     * Stores the desktop-site checkbox under request_desktop_site. On tablets it also hides the
     * phone-version row while desktop is forced and shows it again when desktop is not forced.
     */
    public void forceMobile(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        boolean isForce_desktop_site = requestDesktopSite.isChecked();
        editor.putBoolean("request_desktop_site", isForce_desktop_site);
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.request_desktop_site_successfully_updated,
                Toast.LENGTH_SHORT).show();
        //  show/hide RequestPhoneVersion settings in case of tablet
        if (isTablet(getApplicationContext())) {
            // On phones this branch is skipped, which leaves the phone-version row hidden as
            // onCreate set it.
            if (isForce_desktop_site) {
                findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and accepts only the LARGE and XLARGE size
     * classes; SMALL, NORMAL and UNDEFINED give false.
     */
    public boolean isTablet(Context context) {
        boolean isTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isXLargeTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        return isTablet || isXLargeTablet;
    }


    /**
     * Writes the checkbox state under largeFilesOnWifi and confirms with a Toast.
     */
    public void largeFilesOnWifi(View view) {
        Log.i(tag, "largeFilesOnWifi");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("largeFilesOnWifi", largeFilesOnWifi.isChecked());
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.large_files_on_wifi_only_successfully_updated,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the checkbox state under notifications and confirms with a Toast.
     */
    public void notifications(View view) {
        Log.i(tag, "notifications");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifications", notifications.isChecked());
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.notifications_successfully_updated,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles two outcomes in turn: a successful check of the existing passcode turns the lock
     * off, and any result carrying both passcode extras stores them and turns the locks on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int passcode = 0;
        int protectedPasscode = 0;
        Log.i(tag, "onActivityResult");
        // Only the CheckPasscodeActivity launch uses this code; RESULT_OK there means the user
        // entered the passcode correctly, so the lock is cleared.
        if (requestCode == CHECK_PASSCODE_REQUEST && resultCode == RESULT_OK) {
            prefs.edit().putBoolean("passcodeLock", false).commit();
            passcodeLock.setChecked(false);
        }
        // This branch ignores requestCode, so it applies to the setter's result (code 1) and to
        // any other result that carries both extras. Because it runs second, it would override the
        // disable step above.
        if (data != null) {
            if (data.getExtras() != null) {
                // Both keys must be present; a result carrying only one of them is ignored and
                // nothing changes.
                if (data.getExtras().containsKey("passcode") && data.getExtras().containsKey
                        ("protectedPasscode")) {
                    Bundle pass = data.getExtras();
                    passcode = pass.getInt("passcode");
                    protectedPasscode = pass.getInt("protectedPasscode");
                    // Stores both codes, enables the main and protected-folder locks, and sets
                    // security_mode to 1, all in a single commit.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("passcodeLockValue", passcode);
                    editor.putInt("protectedFolderPasscodeLockValue", protectedPasscode);
                    editor.putBoolean("passcodeLock", true);
                    editor.putBoolean("protectedFolderPasscodeLock", true);
                    editor.putInt("security_mode", 1);
                    editor.commit();
                    Log.e("Tolvane", "Passcode lock added ...");
                    // Re-checks the box that passcodeLock(View) unchecked while the setter was
                    // open.
                    passcodeLock.setChecked(true);
                    Log.i(tag, "passcode set");
                    Log.i(tag, "protected passcode set");
                    Toast.makeText(getApplicationContext(), R.string.passcode_lock_successfully_enabled,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends a screen view, inflates the layout, binds the views and loads every preference into
     * its control. It then handles an incoming passcode action and configures the purchase area
     * from the premium state and GTMUtils flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker t = ((DMApplication) this.getApplication()).getTracker();
        t.setScreenName("Settings");
        t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.settings_activity);

        privateMode = (CheckBox) findViewById(R.id.privateMode);
        requestDesktopSite = (CheckBox) findViewById(R.id.forceMobile);
        requestPhoneSite = (CheckBox) findViewById(R.id.forcePhoneVersion);
        largeFilesOnWifi = (CheckBox) findViewById(R.id.largeFilesOnWifi);
        passcodeLock = (CheckBox) findViewById(R.id.passcodeLock);
        vibrate = (CheckBox) findViewById(R.id.vibrate);
        notifications = (CheckBox) findViewById(R.id.notifications);
        portraitLock = (CheckBox) findViewById(R.id.portraitLock);
        simultaneousDownloads = (Button) findViewById(R.id.simultaneousDownloads);
        searchEngineButton = (Button) findViewById(R.id.searchEngineButton);
        mBuyLayout = (ViewGroup) findViewById(R.id.buy_linearlayout);
        // The buy and subscribe views are looked up inside mBuyLayout, so the layout must place
        // them as children of that container.
        mBuyButton =  (TextView) mBuyLayout.findViewById(R.id.buy_button);
        mSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_button);
        vpnBuyButton =  (TextView) mBuyLayout.findViewById(R.id.buy_vpn_button);
        vpnSubscribeButton = (TextView) mBuyLayout.findViewById(R.id.subs_vpn_button);

        // Hidden but still taking space until a promotion branch below decides otherwise.
        vpnBuyButton.setVisibility(View.INVISIBLE);
        vpnSubscribeButton.setVisibility(View.INVISIBLE);

        //HexLock
        passcodeLayout = (RelativeLayout) findViewById(R.id.passcode_layout);

        //Passcode HexLock
        passcodeLayout.setOnClickListener(new View.OnClickListener() {
            // When a lock is already set, opens PasscodeHexlockStandard without waiting for a
            // result; otherwise chooses between the passcode setter and a promotion screen.
            @Override
            public void onClick(View v) {
                Log.i("SettingsActivity",  "passcodeLayout click");

                ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("settings")
                        .setAction("passcode")
                        .setLabel("click")
                        .build());
                /*
                if a passcode is already set - we open
                PasscodeHexlockStandard
                 */
                if (prefs.getBoolean("passcodeLock", false)) {
                    Intent openCheckPasscodeActivity = new Intent(getApplicationContext(),
                            PasscodeHexlockStandard.class);
                    startActivity(openCheckPasscodeActivity);
                } else {
                    // Premium and non-premium users have separate promotion flags; when the flag
                    // for the user's tier is off, the plain setter opens.
                    if ((!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("HexLock_SettingsPromo_isActive")) ||
                            (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("HexLock_SettingsPromo_isActive_Premium"))) {
                        // If the promoted app is installed, the normal setter is used anyway; the
                        // promotion screen appears only when that app is missing.
                        if (Home.appInstalled(getApplicationContext(), "com.liquidum.hexlock")) {
                            Intent setPasscode = new Intent(getApplicationContext(),
                                    PasscodeSetterActivity.class);
                            setPasscode.putExtra("passcodeLock", passcodeLock.isChecked());
                            // onActivityResult does not check code 1; it recognizes this result by
                            // its passcode extras.
                            startActivityForResult(setPasscode, 1);
                        } else {
                            Intent openPasscodePromoActivity = new Intent(getApplicationContext(),
                                    PasscodeHexlockPromo.class);
                            startActivity(openPasscodePromoActivity);
                        }
                    } else {
                        Intent setPasscode = new Intent(getApplicationContext(),
                                PasscodeSetterActivity.class);
                        setPasscode.putExtra("passcodeLock", passcodeLock.isChecked());
                        startActivityForResult(setPasscode, 1);
                    }
                }
            }
        });
        // Must be assigned before the reads below. The click listener above reads prefs only when
        // clicked, which happens after onCreate has finished.
        prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);


        privateMode.setChecked(prefs.getBoolean("privateMode", false));
        // Defaults to 4 when the key was never written, and this value is also the baseline that
        // onStop compares against.
        simultaneousDownloadsValueBefore = prefs.getInt("simultaneousDownloads", 4);

        simultaneousDownloads.setText(simultaneousDownloadsValueBefore + "");
        requestDesktopSite.setChecked(prefs.getBoolean("request_desktop_site", false));
        requestPhoneSite.setChecked(prefs.getBoolean("request_phone_site", false));
        largeFilesOnWifi.setChecked(prefs.getBoolean("largeFilesOnWifi", false));
        notifications.setChecked(prefs.getBoolean("notifications", false));
        portraitLock.setChecked(prefs.getBoolean("portrait_lock", false));
        // vibrate is the only toggle that defaults to true when its key is missing.
        vibrate.setChecked(prefs.getBoolean("vibrate", true));
        passcodeLock.setChecked(prefs.getBoolean("passcodeLock", false));

        //boolean array for track changed settings values, only in case if they change - we send GA event
        valuesBefores = new boolean[] {privateMode.isChecked(),requestDesktopSite.isChecked(),
                requestPhoneSite.isChecked(), largeFilesOnWifi.isChecked(), notifications.isChecked(),
                portraitLock.isChecked(), vibrate.isChecked()};

        storageOption = (TextView) findViewById(R.id.storageOption);
        // Default index 1 picks the second label of the storagetype array when no storage has been
        // chosen.
        storageOption.setText(getResources().getTextArray(R.array.storagetype)[prefs.getInt(
                "storage_option", 1)]);

        // Search engine update
        int search_engine_name = prefs.getInt("search_engine_name", 0);
        if (!GTMUtils.existValueForKey("Mirmay_SearchEngine_isActive") || !GTMUtils.getBooleanValueFromKey("Mirmay_SearchEngine_isActive")) {
            // When the flag is absent or false, a stored index above 4 is reset to 0 and written
            // back; for example, 6 becomes 0 while 3 is kept.
            if (search_engine_name > 4) {
                search_engine_name = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("search_engine_name", 0);
                editor.commit();
            }
        }

        // Rebuilds the same list as chooseSearchEngines, so the stored index maps to the same name
        // the dialog showed.
        final CharSequence ceilItems[] = getResources().getTextArray(R.array.search_engines_names);
        ArrayList<String> ceils = new ArrayList<String>();

        for (int i=0;i<ceilItems.length;i++){
            ceils.add((String)ceilItems[i]);
        }

        try {
            // check 'Search engine' is Active from GTM
            if (GTMUtils.existValueForKey("Mirmay_SearchEngine_isActive")) {
                if (!GTMUtils.getBooleanValueFromKey("Mirmay_SearchEngine_isActive")) {
                    ceils.clear();
                    for (int i=1;i<ceilItems.length;i++){
                        ceils.add((String)ceilItems[i]);
                    }
                }
            } else {
                ceils.clear();
                for (int i=1;i<ceilItems.length;i++){
                    ceils.add((String)ceilItems[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final CharSequence finalCeilItems[] = ceils.toArray(new CharSequence[ceils.size()]);
        // Indexes the list that may have been shortened, so the stored index must lie within its
        // size.
        searchEngineButton.setText(finalCeilItems[search_engine_name]);

        // When opened with ACTION "passcode", the screen behaves as if the passcode box had just
        // been ticked.
        Intent intentSettings = getIntent();
        if (intentSettings.getExtras() != null) {
            if (intentSettings.getExtras().getString(ACTION) != null) {
                String action = intentSettings.getExtras().getString(ACTION);
                if (action != null) {
                    if (action.equals("passcode")) {
                        // Checking the box first makes passcodeLock(View) take its enable branch,
                        // which launches the setter and unchecks the box until a result arrives.
                        passcodeLock.setChecked(true);
                        passcodeLock(passcodeLock);
                    }
                }
            }
        }

        // The phone-version row applies only to tablets. A forced desktop hides the phone row and
        // a forced phone version hides the desktop row, so the two modes hide each other's option.
        if (!isTablet(getApplicationContext())) {
            findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE);
        }
        if (prefs.getBoolean("request_desktop_site", false)) {
            findViewById(R.id.requestPhoneVersionLinearLayout).setVisibility(View.GONE);
        }
        if (prefs.getBoolean("request_phone_site", false)) {
            findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.GONE);
        }

        // Shared by buy and subscribe: it records purchase_source "settings", sends the matching
        // event, then finishes with the SHOW_PAYMENT_OPTIONS_DIALOG result for the calling
        // activity.
        View.OnClickListener v = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("purchase_source", "settings");
                editor.commit();

                // Only these two ids are registered with this listener, so no other branch is
                // needed.
                if(view.getId() == R.id.buy_button) {
                    ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ads")
                            .setAction("go_premium_settings")
                            .setLabel("click")
                            .build());
                } else if(view.getId() == R.id.subs_button) {
                    ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("ads")
                            .setAction("go_subscription_settings")
                            .setLabel("click")
                            .build());
                }

                // Set before finish(); onPause sets the same static flag again as the activity
                // leaves.
                Home.isAdShowenNewLogic = true;
                // setResult must come before finish() for the caller to receive this code.
                SettingsActivity.this.setResult(Home.SHOW_PAYMENT_OPTIONS_DIALOG);
                SettingsActivity.this.finish();
            }
        };
        mBuyButton.setOnClickListener(v);
        mSubscribeButton.setOnClickListener(v);
        // Both vpn buttons send the same event action and label; they differ only in the source
        // string passed to Home.showOtherMindgeekApp.
        vpnBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_settings")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(SettingsActivity.this.getApplication(),"com.liquidum.rocketvpn","buy_button_settings");
            }
        });
        vpnSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DMApplication) SettingsActivity.this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ads")
                        .setAction("go_premium_settings")
                        .setLabel("rocket_vpn_app")
                        .build());
                Home.showOtherMindgeekApp(SettingsActivity.this.getApplication(),"com.liquidum.rocketvpn","subs_button_settings");
            }
        });

        // Rocket VPN  PROMO billing

        if (!DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_SettingsButton_isActive")) {
            // Non-premium users with the settings-button flag on see the container;
            // upgrade_choices_mode, default 800, picks which main buttons appear.
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setEnabled(true);
            mSubscribeButton.setEnabled(true);
            vpnBuyButton.setEnabled(true);
            vpnSubscribeButton.setEnabled(true);
            switch (prefs.getInt("upgrade_choices_mode", 800)) {
                // Mode 800 shows buy only. With a vpn promotion, buy shrinks to about 66% of the
                // screen width and the vpn button gets about 30%, for example roughly 660 and 300
                // pixels on a 1000-pixel screen after the int cast truncates.
                case 800:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.GONE);
                    // The vpn promotion shows when its flag is on and the app is missing, or when
                    // the ifAppInstalled flag is on whether or not the app is installed.
                    if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive") && !Home.appInstalled(SettingsActivity.this, "com.liquidum.rocketvpn")) || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive_ifAppInstalled")){
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.INVISIBLE);
                        vpnBuyButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.30);
                        mBuyButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
                // Mode 801 mirrors 800 with the subscribe pair in place of the buy pair.
                case 801:
                    mBuyButton.setVisibility(View.GONE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive") && !Home.appInstalled(SettingsActivity.this, "com.liquidum.rocketvpn")) || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive_ifAppInstalled")){
                        vpnSubscribeButton.setVisibility(View.VISIBLE);
                        vpnBuyButton.setVisibility(View.INVISIBLE);
                        vpnSubscribeButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.30);
                        mSubscribeButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
                // Mode 802 shows both main buttons and, under a promotion, both vpn buttons with
                // the same 66/30 split. Any other mode value matches no case and leaves visibility
                // as it was.
                case 802:
                    mBuyButton.setVisibility(View.VISIBLE);
                    mSubscribeButton.setVisibility(View.VISIBLE);
                    if ((GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive") && !Home.appInstalled(SettingsActivity.this, "com.liquidum.rocketvpn")) || GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive_ifAppInstalled")){
                        vpnBuyButton.setVisibility(View.VISIBLE);
                        vpnSubscribeButton.setVisibility(View.VISIBLE);

                        vpnBuyButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.30);
                        mBuyButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.66);
                        vpnSubscribeButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.30);
                        mSubscribeButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth() * 0.66);
                    }
                    break;
            }
        } else if (DMApplication.isPremium() && GTMUtils.getBooleanValueFromKey("IAP_Button_RocketVPN_SettingsPromo_isActive_Premium") && !Home.appInstalled(SettingsActivity.this, "com.liquidum.rocketvpn")){
            // Premium users get only the vpn buy button, at full screen width, when the premium
            // flag is on and the app is not installed.
            mBuyLayout.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.GONE);
            mSubscribeButton.setVisibility(View.GONE);
            vpnBuyButton.setVisibility(View.VISIBLE);
            vpnSubscribeButton.setVisibility(View.GONE);

            vpnBuyButton.getLayoutParams().width = (int) ((float) DMApplication.getScreenWidth());
        } else {
            // Neither condition holds, so the whole purchase area is removed from layout.
            mBuyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the static Home.isAdShowenNewLogic flag each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Home.isAdShowenNewLogic = true;
    }

    /**
     * Before super.onResume runs, chooses CheckPasscodeActivity as the login activity when a
     * passcode is set and clears it otherwise. Reading prefs here relies on onCreate having
     * assigned it.
     */
    @Override
    protected void onResume() {
        if (prefs.getBoolean("passcodeLock", false)) {
            setLoginActivity(new CheckPasscodeActivity());
        } else {
            setLoginActivity(null);
        }
        super.onResume();
    }

    /**
     * Registered in onCreate, so it is called for writes to dm_preferences, but the body does
     * nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Compares the current checkbox states and download count with the onCreate baseline, sends
     * one analytics event per changed setting, then delegates to the superclass.
     */
    @Override
    protected void onStop() {

        // Uses the same order as valuesBefores; reordering one array without the other would
        // report the wrong settings.
        valuesNows = new boolean[] {privateMode.isChecked(),requestDesktopSite.isChecked(),
                requestPhoneSite.isChecked(), largeFilesOnWifi.isChecked(), notifications.isChecked(),
                portraitLock.isChecked(), vibrate.isChecked()};

        // The baseline is never refreshed, so a setting changed since onCreate is reported again
        // at every stop, for example after leaving the screen and returning to it.
        if (valuesBefores[0] != valuesNows[0]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("private_mode")
                    .setLabel("" + privateMode.isChecked())
                    .build());
        }
        if (valuesBefores[1] != valuesNows[1]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("force_desktop")
                    .setLabel("" + requestDesktopSite.isChecked())
                    .build());
        }
        if (valuesBefores[2] != valuesNows[2]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("force_mobile")
                    .setLabel("" + requestPhoneSite.isChecked())
                    .build());
        }
        if (valuesBefores[3] != valuesNows[3]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("large_files_on_wifi")
                    .setLabel("" + largeFilesOnWifi.isChecked())
                    .build());
        }
        if (valuesBefores[4] != valuesNows[4]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("notifications")
                    .setLabel("" + notifications.isChecked())
                    .build());
        }
        if (valuesBefores[5] != valuesNows[5]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("portrait_lock")
                    .setLabel("" + portraitLock.isChecked())
                    .build());
        }
        if (valuesBefores[6] != valuesNows[6]) {
            ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("vibrate")
                    .setLabel("" + vibrate.isChecked())
                    .build());
        }

        // Example: with a baseline of 4, picking 6 sets Valuenow to 6 and sends an event labeled
        // 6. If no choice was made, Valuenow is still 0 and the check below suppresses the event.
        if (simultaneousDownloadsValueBefore != simultaneousDownloadsValuenow) {
            if (simultaneousDownloadsValuenow > 0) {     //filter for clicking cancel or close dialog
                ((DMApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("settings")
                        .setAction("simultaneous_downloads")
                        .setLabel("" + simultaneousDownloadsValuenow)
                        .build());
            }
        }

        Log.i("onStop","onStop");

        super.onStop();
    }

    /**
     * Reacts to the box after the click has toggled it: a newly ticked box opens the setter, and a
     * newly cleared box asks for the current passcode. Either way the box shows its old state
     * until onActivityResult updates it.
     */
    public void passcodeLock(View view) {
        Log.i(tag, "passcodeLock");
        if (passcodeLock.isChecked()) {
            Intent setPasscode = new Intent(getApplicationContext(), PasscodeSetterActivity.class);
            setPasscode.putExtra("passcodeLock", passcodeLock.isChecked());
            startActivityForResult(setPasscode, 1);
            // Reverts the tick; onActivityResult re-checks the box only when the setter returns
            // both passcode extras.
            passcodeLock.setChecked(false);
        } else {
            // Keeps the lock shown as on; only a RESULT_OK from the check clears it.
            passcodeLock.setChecked(true);
            Intent checkPasscode = new Intent(getApplicationContext(), CheckPasscodeActivity.class);
            checkPasscode.putExtra("cancelable", true);
            // Uses CHECK_PASSCODE_REQUEST so onActivityResult can tell a successful check apart
            // from a setter result.
            startActivityForResult(checkPasscode, CHECK_PASSCODE_REQUEST);
        }
    }

    /**
     * Writes the checkbox state under portrait_lock and confirms with a Toast.
     */
    public void portraitLock(View view) {
        Log.i(tag, "notifications");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("portrait_lock", portraitLock.isChecked());
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.portrait_lock_successfully_updated,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the private-mode state. Turning it off removes all cookies, and turning it on shows
     * an explanatory dialog with a single OK button.
     */
    public void privateMode(View view) {
        Log.i(tag, "privateMode");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("privateMode", privateMode.isChecked());
        editor.commit();
        Log.i(tag, "checked:" + prefs.getBoolean("privateMode", false));
        if (!privateMode.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.private_mode_off,
                    Toast.LENGTH_SHORT).show();
            try {
                Log.i(tag, "Incognito mode try to remove saved cookies");
                // createInstance runs before CookieManager is used; unlike clearCookies, nothing
                // is synced or broadcast afterwards.
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getResources().getString(R.string.private_mode_on_title));
            alertDialog.setMessage(getResources().getString(R.string.private_mode_on));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Stores the phone-site state and, as the counterpart of forceMobile, hides the
     * desktop-version row while the phone version is requested; it does not check for a tablet.
     */
    public void requestPhoneVersion(View view) {
        SharedPreferences.Editor editor = prefs.edit();
        boolean isRequest_phone_site = requestPhoneSite.isChecked();
        editor.putBoolean("request_phone_site", isRequest_phone_site);
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.request_phone_site_successfully_updated,
                Toast.LENGTH_SHORT).show();
        if (isRequest_phone_site) {
            findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.requestDesktopVersionLinearLayout).setVisibility(View.VISIBLE);
        }
    }

    public void simultaneousDownloads(View view) {
        Log.i(tag, "simultaneousDownloads");
        // The labels double as values: position n holds the string n+1, which setSimultaneous
        // parses back into the stored count.
        final CharSequence items[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.settings_simultaneous_downloads));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                // Positions 4 and above, values 5 to 10, need confirmation in a warning dialog;
                // cancel passes a null listener, so nothing is stored.
                if (item >= 4)
                    Utils.createConfirmDialog(SettingsActivity.this,
                        getString(R.string.settings_for_optimal_performance),
                        getString(R.string.settings_warning),
                        getString(R.string.settings_set_to) + String.valueOf(items[item]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSimultaneous(item);
                            }
                        },
                        getString(R.string.cancel), null);
                else
                    setSimultaneous(item);
            }

            // Updates the button text, stores the parsed count under simultaneousDownloads and
            // records it in Valuenow for onStop.
            private void setSimultaneous(int item) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.settings_simultaneous_downloads) + " " + items[
                                item] + getResources().getString(
                                R.string.settings_successfully_updated), Toast.LENGTH_SHORT).show();

                simultaneousDownloads.setText(items[item]);
                SharedPreferences.Editor editor = prefs.edit();
                // Example: position 5 holds "6", so 6 is stored and later reported.
                simultaneousDownloadsValuenow = Integer.parseInt(items[item].toString());
                editor.putInt("simultaneousDownloads", simultaneousDownloadsValuenow).commit();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes the checkbox state under vibrate and confirms with a Toast.
     */
    public void vibrate(View view) {
        Log.i(tag, "vibrate");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("vibrate", vibrate.isChecked());
        editor.commit();

        Toast.makeText(getApplicationContext(), R.string.vibrate_successfully_updated,
                Toast.LENGTH_SHORT).show();
    }
}
