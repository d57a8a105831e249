/*
 * Holds app-wide state for the rest of the app: a static handle to the running Application, screen
 * size and density read once at startup, preference-backed premium and storage flags, and a lazily
 * built analytics tracker. onCreate must run before any static helper, because it sets the
 * application handle and screen fields that they read. It also starts a background thread that
 * looks up the advertising ID and saves it under the preference key the tracker later reads as its
 * user ID.
 */
package com.zalnorio;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.zalnorio.download.DownloadService;
import com.zalnorio.utils.InvertedIndex;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Date;

public class DMApplication extends MultiDexApplication {

    public static String TAG = DMApplication.class.getSimpleName();
    public static boolean billingSupported;

    /**
     * Set in onCreate. Static helpers that read preferences or system services through it fail
     * with a null pointer if called before then.
     */
    private static Application application = null;

    public static final int GRID_COLS = 3;
    public static final int PROTECTED = 1;
    public static final int THUMB_SIZE = 60;
    public static final int AD_MARGIN = 52;
    public static final int BOTTOM_MARGIN = 40;
    private InvertedIndex fileManagerIndex;
    private Tracker tracker;

    /**
     * All three stay 0 until setScreen runs in onCreate, so the margin and thumbnail helpers
     * return 0 before that.
     */
    private static int screenDensity = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public static int getAdMargin() {
        // Scales the base margin by the density ratio and rounds it; at 240 dpi that is 52 * 1.5 =
        // 78 pixels.
        return Math.round(AD_MARGIN * DMApplication.getScreenDensityRatio());
    }

    public static Application getApplication() {
        return application;
    }

    public static int getBottomMenuMargin() {
        return Math.round(BOTTOM_MARGIN * DMApplication.getScreenDensityRatio());
    }

    public static int getIntScreenDensityRatio() {
        // Integer division truncates, so 240 dpi gives 1 here while getScreenDensityRatio gives
        // 1.5.
        return screenDensity / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int getScreenDensity() {
        return screenDensity;
    }

    public static float getScreenDensityRatio() {
        return screenDensity / (float) DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static boolean isBillingSupported() {
        return DMApplication.billingSupported;
    }

    public static boolean isPremium() {
        SharedPreferences prefs = DMApplication.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        // When no value has been stored, this returns true, so the user counts as premium.
        return prefs.getBoolean("is_premium", true);
    }

    public static void setBillingSupported(boolean billingSupported) {
        DMApplication.billingSupported = billingSupported;
    }

    public static void setPremium(boolean premium) {

        SharedPreferences prefs = DMApplication.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_premium", premium);
        // commit writes synchronously, so a following isPremium call on any thread sees the new
        // value.
        editor.commit();
    }

    @SuppressLint("NewApi")
    private void setScreen()
    {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        DMApplication.screenDensity = metrics.densityDpi;

        // Point-based getSize is used from API 13 on; older devices use the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    public static void showKeyboard(View view, boolean show) {
        InputMethodManager input = (InputMethodManager) DMApplication.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!show) {
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean showPremiumAd() {

        boolean showAd = false;

        SharedPreferences prefs = DMApplication.getApplication().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = DMApplication.getApplication()
                .getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE);

        int downloads = prefs.getInt("DOWNLOADS_COUNT_PREFS_NAME", 0);
        long currentTime = new Date().getTime();
        long sessionTime = currentTime - preferences.getLong("time_name", currentTime);

        // All four must hold: at least one recorded download, billing available, not premium, and
        // more than 30 minutes since the stored session time. If "time_name" is missing it
        // defaults to now, giving a session time of 0 and no ad.
        if (downloads >= 1 && isBillingSupported() && !isPremium()
                && sessionTime > 60 * 1000 * 30) {
            showAd = true;
        }

        return showAd;
    }

    public String getDownloadServiceName() {
        return DownloadService.class.getSimpleName();
    }

    public InvertedIndex getFileManagerIndex() {
        return fileManagerIndex;
    }


    /**
     * Blocks while it queries Google Play services, which is why onCreate calls it from a worker
     * thread. Returns an empty string when either Play services exception or an IOException is
     * caught; other runtime exceptions propagate to the caller.
     */
    public String getIdThread(){
        String id_str = "";
        try {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
                id_str = adInfo.getId();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).

            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.

            }

        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g., the old
            // version of the service doesn't support getting AdvertisingId).
        }
        Log.i("advertisingID", "advertisingID: "+id_str);

        return id_str;
    }

    public int getThumbnailSize() {
        // Splits the screen width evenly into the grid columns; a 1080-pixel-wide screen gives
        // 1080 / 3 = 360.
        return DMApplication.getScreenWidth() / DMApplication.GRID_COLS;
    }

    /**
     * Synchronized so that concurrent callers share one tracker. The user ID is applied only when
     * the tracker is first created, so an ID the startup thread saves later is not added to an
     * existing tracker.
     */
    synchronized public Tracker getTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(0);
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.app_tracker);
            SharedPreferences settings = getSharedPreferences("dm_preferences", MODE_PRIVATE);
            String uuid = settings.getString("google_analytics_userid", "");
            if (uuid != null && uuid.length() > 0) {
                tracker.set("&uid", uuid);
            }
        }
        return tracker;
    }

    public boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by the fully qualified class name string, so this check must be kept in step if
        // DownloadService is renamed or moved.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zalnorio.download.DownloadService".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isStorageInternal() {
        SharedPreferences prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
        // 0 = internal storage, 1 = external storage (default)
        int storageOption = prefs.getInt("storage_option", 1);

        return (storageOption == 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since the static helpers read preferences through this handle.
        application = this;

        Fabric.with(this, new Crashlytics());

        SharedPreferences prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
        String uuid = prefs.getString("google_analytics_userid", "");
        // Only fetches the advertising ID when none is stored yet, so the lookup runs once per
        // install until it succeeds.
        if (uuid.length() == 0) {
            Thread thread = new Thread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    try {
                        String id_str = getIdThread();
                        // An empty result means the lookup failed, and nothing is saved, so the
                        // next launch tries again.
                        if (id_str != null && id_str.length() > 0) {
                            SharedPreferences prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("google_analytics_userid", id_str);
                            ed.commit();
                        }
                        Log.i("advertisingID", "advertisingID: "+id_str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        // Fills the static screen fields that the margin and thumbnail helpers depend on.
        setScreen();

        this.fileManagerIndex = new InvertedIndex();

    }
}
