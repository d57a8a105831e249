package com.zalnorio.views;

import android.app.Activity;
import android.os.Bundle;

import com.zalnorio.browser.Browser;

/**
 * The bookmarked pages; a tap opens the page in the browser.
 */
public class BookmarksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HistoryActivity.showPages(this, Browser.getBookmarks().getItems());
    }
}
