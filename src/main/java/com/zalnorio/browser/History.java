/*
 * Keeps visited pages in memory, newest first, loaded as JSON from "browser_preferences". Every
 * change rewrites the whole list under the "history" key, separate from bookmarks.
 */
package com.zalnorio.browser;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The visited pages, newest first, kept in the preferences.
 */
public class History {

    private final SharedPreferences prefs;
    private final ArrayList<HistoryItem> items;

    public static class HistoryItem extends WebPageItem {
        public HistoryItem(String title, String url) {
            super(title, url);
        }
    }

    History(Context context) {
        prefs = context.getSharedPreferences("browser_preferences", Context.MODE_PRIVATE);
        ArrayList<HistoryItem> saved = new Gson().fromJson(prefs.getString("history", "[]"),
                new TypeToken<ArrayList<HistoryItem>>() {
                }.getType());
        items = saved == null ? new ArrayList<HistoryItem>() : saved;
    }

    public HistoryItem add(String title, String url) {
        HistoryItem item = new HistoryItem(title, url);
        // Pages match by URL, so a revisit moves the entry to the front with the latest title; for
        // example, visiting a in [b, a] gives [a, b].
        items.remove(item);
        items.add(0, item);
        save();
        return item;
    }

    public ArrayList<HistoryItem> getItems() {
        // The live list is returned; changes made through it are saved only by the next add or
        // clear.
        return items;
    }

    public void clear() {
        items.clear();
        save();
    }

    private void save() {
        prefs.edit().putString("history", new Gson().toJson(items)).commit();
    }
}
