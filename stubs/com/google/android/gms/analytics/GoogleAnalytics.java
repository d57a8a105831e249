/* Stand-in for Google Analytics (Play services): trackers only log their hits. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Ignores the config resource, which the real method reads tracker settings from.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public static class Logger {
        public void setLogLevel(int level) {
        }
    }
}
