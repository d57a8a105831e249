package com.zalnorio.browser;

import android.content.Context;
import android.util.Patterns;

import com.zalnorio.utils.GTMUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns what is typed in a search box into the page to load: the text itself when it is an
 * address, else a search with the engine chosen in the settings.
 */
public class UrlChecker {

    /** In the order of search_engines_names: Mirmay, Google, Bing, Yahoo, Baidu, Yandex. */
    private static final String[] SEARCH_URLS = {
            "http://search.mirmay.example/search?q=",
            "https://www.google.com/search?q=",
            "https://www.bing.com/search?q=",
            "https://search.yahoo.com/search?p=",
            "https://www.baidu.com/s?wd=",
            "https://yandex.com/search/?text="};

    private final Context context;
    private final String text;

    public UrlChecker(Context context, String text) {
        this.context = context;
        this.text = text.trim();
    }

    public String getValidOrSearchUrl() {
        if (text.matches("(?i)^(https?|ftp|file|about|javascript|data):.*")) {
            return text;
        }
        if (!text.contains(" ") && Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        int engine = context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE)
                .getInt("search_engine_name", 0);
        // Settings lists Mirmay first only when Tag Manager turns it on
        if (!GTMUtils.getBooleanValueFromKey("Mirmay_SearchEngine_isActive")) {
            engine++;
        }
        try {
            return SEARCH_URLS[Math.min(engine, SEARCH_URLS.length - 1)] + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
