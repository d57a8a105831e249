/*
 * Reads configuration values from a JSON object that is loaded once from a raw resource and kept
 * in a static field. Each getter looks the key up in that object and falls back to false, 0 or the
 * empty string when the key is missing or its value cannot be read as that kind.
 */
package com.zalnorio.utils;

import android.util.Log;

import com.zalnorio.DMApplication;
import com.zalnorio.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Values of the Tag Manager container. The app ships its default container
 * (res/raw/gtm_default_container.json) and reads every value from it.
 */
public class GTMUtils {

    private static JSONObject container;

    private static synchronized JSONObject getContainer() {
        // The lock makes concurrent first calls load the resource only once.
        if (container == null) {
            try {
                InputStream in = DMApplication.getApplication().getResources()
                        .openRawResource(R.raw.gtm_default_container);
                // The \A delimiter makes the whole stream one token; an empty resource has no
                // token and yields an empty object.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                container = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                in.close();
            } catch (Exception e) {
                // Unreadable content or invalid JSON leaves an empty object, so every getter
                // returns its default and the load is not tried again.
                Log.e("GTMUtils", "default container not readable", e);
                container = new JSONObject();
            }
        }
        return container;
    }

    public static boolean existValueForKey(String key) {
        return getContainer().has(key);
    }

    public static boolean getBooleanValueFromKey(String key) {
        return getContainer().optBoolean(key, false);
    }

    public static int getIntValueFromKey(String key) {
        return getContainer().optInt(key, 0);
    }

    public static String getStringValueFromKey(String key) {
        return getContainer().optString(key, "");
    }
}
