/* Stand-in for the AdColony SDK. There is no AdColony server: no zone ever becomes
 * available by itself, and a video ad's attempt finishes not shown. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

public class AdColony {
    private static Activity activity;

    /**
     * Zone ids are ignored here; AdColony registers them at configure.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        Log.d("AdColony", "configured " + appId + " " + clientOptions);
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static boolean isTablet() {
        return activity != null && (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
    }
}
