/*
 * Keeps the open tabs in one static list shared by the whole process and stores each tab's preview
 * as a PNG in the app's files directory. getTabs hands out the live list, so callers such as
 * TabsActivity change it directly. saveTabsToPreferences writes the list as JSON under TabsArray
 * in the dm_preferences SharedPreferences, deleteAllTabs removes it there, and setTabs puts a list
 * back.
 */
package com.zalnorio.tabs;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The open tabs; one of them is the current one. Previews are kept in the internal storage.
 */
public class TabsManager {

    private static ArrayList<Tab> tabs = new ArrayList<Tab>();

    public static ArrayList<Tab> getTabs() {
        return tabs;
    }

    public static void setTabs(ArrayList<Tab> tabs) {
        TabsManager.tabs = tabs == null ? new ArrayList<Tab>() : tabs;
    }

    public static void addTab(Context context, String title, String url, boolean isCurrent, Bitmap preview,
                              int webViewId) {
        // The tab starts not current and is then flagged through setCurrentTab, which clears the
        // flag on all the others.
        Tab tab = new Tab(title, savePreview(context, preview, webViewId), url, false, webViewId);
        tabs.add(tab);
        if (isCurrent) {
            setCurrentTab(tab);
        }
    }

    /** Updates the tab of the given WebView; a null value keeps the old one. */
    public static void updateTabContent(Context context, String title, String url, Bitmap preview, int webViewId) {
        // Every tab with this WebView id is updated; a new preview overwrites the same
        // tab_<id>.png file.
        for (Tab tab : tabs) {
            if (tab.getWebViewId() == webViewId) {
                if (title != null) {
                    tab.setTitle(title);
                }
                if (url != null) {
                    tab.setUrl(url);
                }
                if (preview != null) {
                    tab.setPreviewImagePath(savePreview(context, preview, webViewId));
                }
            }
        }
    }

    public static void setCurrentTab(Tab current) {
        setCurrentTabFromId(current.getWebViewId());
    }

    public static void setCurrentTabFromId(int webViewId) {
        for (Tab tab : tabs) {
            // Sets the flag on every tab, so the match becomes current and all the others lose the
            // flag; an unknown id leaves no tab current.
            tab.setCurrent(tab.getWebViewId() == webViewId);
        }
    }

    public static Tab getCurrentTab() {
        for (Tab tab : tabs) {
            if (tab.isCurrent()) {
                return tab;
            }
        }
        // With no tab flagged, the last tab stands in; the result is null only when the list is
        // empty.
        return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1);
    }

    public static void deleteImageFromInternalStorage(Context context, String path) {
        if (path != null) {
            // The result of delete is ignored, so a missing file is not an error.
            new File(path).delete();
        }
    }

    public static void deleteAllTabs(Context context) {
        for (Tab tab : tabs) {
            deleteImageFromInternalStorage(context, tab.getPreviewImagePath());
        }
        // A new list rather than clear(), so a list handed out earlier by getTabs keeps its
        // contents.
        tabs = new ArrayList<Tab>();
        // commit writes synchronously on the calling thread.
        context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().remove("TabsArray").commit();
    }

    public static void saveTabsToPreferences(Context context) {
        context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit()
                .putString("TabsArray", new Gson().toJson(tabs)).commit();
    }

    private static String savePreview(Context context, Bitmap preview, int webViewId) {
        if (preview == null) {
            return null;
        }
        // One file per WebView id, e.g. tab_7.png for id 7.
        File file = new File(context.getFilesDir(), "tab_" + webViewId + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                preview.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                // Closed in finally so the stream is released even when compress throws.
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            // Any failure gives null, which the tab keeps as having no preview.
            e.printStackTrace();
            return null;
        }
    }
}
