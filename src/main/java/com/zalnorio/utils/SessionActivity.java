/*
 * Shows a login screen when the app comes back to the front. The first instance registers
 * lifecycle callbacks on the application, which count started activities in static fields shared
 * by every instance. When that count falls to zero outside a configuration change, the next resume
 * of any instance starts the login activity for a result. A successful result, or a resume with no
 * login activity or with lock off, ends that return and records the session's start time.
 */
package com.zalnorio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Date;

/**
 * An activity of the app's session. When the app comes back to the front (none of its
 * activities was started) with a login activity set, that activity is shown first, unless
 * {@link #lock} was turned off for this return.
 */
public class SessionActivity extends FragmentActivity {

    /**
     * Request code that lets onActivityResult tell the login's result from other results.
     */
    private static final int LOGIN_REQUEST = 0x5e55;

    private static Application trackedApplication;
    /**
     * Activities that were started and not yet stopped; zero means the app is in the background.
     */
    private static int startedActivities;
    private static boolean comingToFront;
    private static Activity loginActivity;

    /**
     * Set back to true at the end of every onResume, so setting it to false skips the login for
     * the next resume only.
     */
    public boolean lock = true;

    public Activity getLoginActivity() {
        return loginActivity;
    }

    public void setLoginActivity(Activity loginActivity) {
        // Static, so a login set through one instance holds for all; only its class is used, to
        // start a new instance.
        SessionActivity.loginActivity = loginActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the callbacks once per application object, so no activity is counted twice.
        if (trackedApplication != getApplication()) {
            trackedApplication = getApplication();
            startedActivities = 0;
            comingToFront = true;
            trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    startedActivities++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // A rotation also brings the count to zero for a moment;
                    // isChangingConfigurations keeps that from counting as leaving the app.
                    if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
                        comingToFront = true;
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (comingToFront && lock && loginActivity != null) {
            // comingToFront stays true here, so if the login is cancelled the next resume shows it
            // again.
            startActivityForResult(new Intent(this, loginActivity.getClass()), LOGIN_REQUEST);
        } else if (comingToFront) {
            comingToFront = false;
            startSession();
        }
        lock = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST && resultCode == RESULT_OK) {
            comingToFront = false;
            startSession();
        }
    }

    private void startSession() {
        getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE).edit()
                .putLong("time_name", new Date().getTime()).commit();
    }
}
