/*
 * Callbacks through which Browser reports page starts and finishes, new history and bookmark
 * entries, downloads, long presses on links and images, typed URL-bar text and new-window requests
 * to the screen hosting it.
 */
package com.zalnorio.browser;

import android.os.Message;

/**
 * What the browser reports to its screen.
 */
public interface IBrowserEvents {

    void addHomePage();

    void removeHomePage();

    void onBookmarkItemCreated(Bookmarks.BookmarkItem bookmarkItem);

    void onDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    void onHistoryItemCreated(History.HistoryItem historyItem);

    void onSaveImageAs(String url, String mimetype, long size);

    void onTextChanged(String searched);

    void onLongClickOverLink(String url);

    void showAppsBanner(String packagename, String text, String color);

    void onPageStarted(String url);

    /**
     * Called only for the view that is current when its page finishes.
     */
    void onPageFinished(String url, Browser browser);

    void openNewTabFromBrowser(Message resultMsg);
}
