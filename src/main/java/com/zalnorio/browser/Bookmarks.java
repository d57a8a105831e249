/*
 * Keeps the bookmark list in memory. The list is loaded once as JSON from "browser_preferences"
 * and rewritten in full by each add or remove. Bookmarks match by URL alone.
 */
package com.zalnorio.browser;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The bookmarked pages, one a URL, kept in the preferences.
 */
public class Bookmarks {

    private final SharedPreferences prefs;
    private final ArrayList<BookmarkItem> items;

    public static class BookmarkItem extends WebPageItem {
        public BookmarkItem(String title, String url) {
            super(title, url);
        }
    }

    Bookmarks(Context context) {
        prefs = context.getSharedPreferences("browser_preferences", Context.MODE_PRIVATE);
        ArrayList<BookmarkItem> saved = new Gson().fromJson(prefs.getString("bookmarks", "[]"),
                new TypeToken<ArrayList<BookmarkItem>>() {
                }.getType());
        // Gson returns null when the stored text is the JSON literal null, so the list starts
        // empty in that case.
        items = saved == null ? new ArrayList<BookmarkItem>() : saved;
    }

    /** The new bookmark, or null when the URL is bookmarked already. */
    public BookmarkItem add(String title, String url) {
        BookmarkItem item = new BookmarkItem(title, url);
        // The match is on URL only, so re-adding a bookmarked page under a new title returns null
        // and keeps the old title.
        if (items.contains(item)) {
            return null;
        }
        items.add(item);
        save();
        return item;
    }

    public boolean remove(String url) {
        // A null title is enough for the lookup, because equality ignores it.
        boolean removed = items.remove(new BookmarkItem(null, url));
        save();
        return removed;
    }

    public ArrayList<BookmarkItem> getItems() {
        return items;
    }

    private void save() {
        prefs.edit().putString("bookmarks", new Gson().toJson(items)).commit();
    }
}
