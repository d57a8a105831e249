/*
 * Drives the browser page of Home under Robolectric: the URL bar and its suggestions, the
 * refresh/stop button, page history, the start page of a new tab, visit history, bookmarks, and
 * the long-press and download hooks of the web view. Each test launches a fresh Home through
 * AppHost and feeds events to the current tab's WebView through its shadow, by calling client
 * callbacks, setting hit-test results or calling the download listener. Results are read back from
 * the shadow's last loaded URL, toasts, dialogs or view state. Settings are written straight into
 * the dm_preferences file before the action they should affect.
 */
package com.zalnorio.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.AppHost;
import com.zalnorio.R;
import com.zalnorio.homepage.Homepage;
import com.zalnorio.views.HistoryActivity;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.lastToast;
import static com.zalnorio.AppHost.menu;
import static com.zalnorio.AppHost.pageLoaded;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * The shadow records each loadUrl call without fetching anything, so this is what the current
     * tab last asked to load.
     */
    private static String lastUrl(Home home) {
        return shadowOf(webView(home)).getLastLoadedUrl();
    }

    /**
     * Returns null once the start page has been removed from the browser layout, and tests use
     * that null to tell that the page has left.
     */
    private static Homepage homepage(Home home) {
        ViewGroup page = (ViewGroup) home.findViewById(R.id.web_browser_layout);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Homepage) {
                return (Homepage) page.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void goLoadsAnAddressOrASearchAndTheBarFollowsLoading() {
        Home home = AppHost.launch();
        EditText url = (EditText) home.findViewById(R.id.edit_url);
        url.setText("example.com");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com", lastUrl(home));

        // Search engine index 1 is stored before the next submit, so the multi-word text is sent
        // to that engine as a query, with spaces encoded as plus signs.
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putInt("search_engine_name", 1).commit();
        url.setText("cats and dogs");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bing.com/search?q=cats+and+dogs", lastUrl(home));

        WebView web = webView(home);
        View progress = home.findViewById(R.id.page_progress);
        // Calling the client's onPageStarted by hand stands for a navigation, after which the bar
        // must show the started URL and the progress indicator must appear.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("http://example.com/", url.getText().toString());
        // The same button stops while a page loads and reloads afterwards: the first click hides
        // the progress, and the second counts as one reload.
        home.findViewById(R.id.refreshstop).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        home.findViewById(R.id.refreshstop).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void previousAndNextFollowThePageHistoryAndBackAsksToQuit() {
        Home home = AppHost.launch();
        ShadowWebView web = shadowOf(webView(home));
        // With no back history, previous and next each answer with a toast instead of navigating.
        web.setCanGoBack(false);
        menu(home, R.id.previous);
        assertEquals(home.getString(R.string.history_no_previous), lastToast());
        menu(home, R.id.next);
        assertEquals(home.getString(R.string.history_no_next), lastToast());

        web.setCanGoBack(true);
        menu(home, R.id.previous);
        assertEquals(1, web.getGoBackInvocations());

        // Back on the first page of a tab does not leave at once; it shows a confirmation dialog.
        web.setCanGoBack(false);
        home.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homepageSearchLoadsTheQueryAndLeaves() {
        Home home = AppHost.launch();
        // idleFor lets the work scheduled for the new tab run before the start page is looked up
        // among the layout's children.
        menu(home, R.id.menu_addtab);
        AppHost.idleFor(1000);
        Homepage homepage = homepage(home);
        homepage.findViewById(R.id.imageViewLoupe).performClick();
        assertTrue(homepage(home) != null);

        EditText search = (EditText) homepage.findViewById(R.id.editTextSearch);
        search.setText("kittens");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Submitting the start page's search removes that page and loads the query with the
        // default engine.
        assertNull(homepage(home));
        assertEquals("https://www.google.com/search?q=kittens", lastUrl(home));
    }

    @Test
    public void typingSuggestsMatchingPagesAndATapLoadsOne() {
        Home home = AppHost.launch();
        // The two visited pages are what typed text is matched against, and cats matches only the
        // first of them.
        pageLoaded(home, "http://cats.example/pictures");
        pageLoaded(home, "http://dogs.example/");
        EditText url = (EditText) home.findViewById(R.id.edit_url);
        ListView suggestions = (ListView) home.findViewById(R.id.autocomplete_listview);
        url.requestFocus();
        url.setText("cats");
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());

        suggestions.performItemClick(null, 0, 0);
        assertEquals("http://cats.example/pictures", lastUrl(home));
        assertEquals(View.GONE, suggestions.getVisibility());

        url.requestFocus();
        url.setText("dogs");
        // Clearing the text hides the list again, even though dogs alone would have matched one
        // page.
        url.setText("");
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    @Test
    public void visitedPagesAreListedInHistoryUnlessPrivate() {
        // The controller is kept so that the intent the history screen starts can later be
        // delivered to this same Home.
        ActivityController<Home> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        Home home = controller.get();
        pageLoaded(home, "http://visited.example/");
        // Private mode is switched on between the two loads, so only the first visit is recorded.
        home.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putBoolean("privateMode", true).commit();
        pageLoaded(home, "http://secret.example/");
        assertEquals(1, Browser.getHistory().getItems().size());

        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        // The history screen's list is the first child of its content view, and text2 of each row
        // holds the URL.
        ListView list = (ListView) ((ViewGroup) history.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://visited.example/", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(android.R.id.text2)).getText().toString());
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Delivering the ACTION_VIEW intent back to the running Home must load the chosen page in
        // it.
        controller.newIntent(open);
        assertEquals("http://visited.example/", lastUrl(home));
    }

    @Test
    public void aPageFinishingInABackgroundTabIsRecorded() {
        Home home = AppHost.launch();
        WebView first = webView(home);
        menu(home, R.id.menu_addtab);
        AppHost.idleFor(1000);
        // After a new tab is added the first tab is in the background, yet a finish reported by
        // its client still becomes the first history item.
        shadowOf(first).getWebViewClient().onPageFinished(first, "http://background.example/");
        assertEquals("http://background.example/", Browser.getHistory().getItems().get(0).getUrl());
    }

    @Test
    public void theFaviconBookmarksThePageOnceAndALongPressRemovesIt() {
        Home home = AppHost.launch();
        pageLoaded(home, "http://news.example/");
        ImageView favicon = (ImageView) home.findViewById(R.id.imageView1);
        // A bookmark is added only once: the second tap reports that it exists and the count stays
        // at one, and a long press removes it.
        favicon.performClick();
        assertEquals(home.getString(R.string.web_browser_bookmark_added), lastToast());
        favicon.performClick();
        assertEquals(home.getString(R.string.web_browser_bookmark_exists), lastToast());
        assertEquals(1, Browser.getBookmarks().getItems().size());
        favicon.performLongClick();
        assertEquals(home.getString(R.string.web_browser_bookmark_removed), lastToast());
        assertTrue(Browser.getBookmarks().getItems().isEmpty());
    }

    @Test
    public void longPressOnALinkOffersToOpenItAndOnAnImageToSaveIt() {
        Home home = AppHost.launch();
        WebView web = webView(home);
        // The long-press listener reads this hit-test result to choose between the link menu and
        // the image popup; item 0 of the link menu loads the link in the current tab.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "http://link.example/"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        assertEquals("http://link.example/", lastUrl(home));

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "http://img.example/cat.png"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        TextView title = (TextView) home.findViewById(R.id.titlePopup);
        assertEquals("Image found", title.getText().toString());
    }

    @Test
    public void aDownloadOfferedByAPageOpensTheFileFoundPopup() {
        Home home = AppHost.launch();
        // The listener gets an audio MIME type and a 4000-byte length, so the media popup must
        // name the type and show its download button.
        shadowOf(webView(home)).getDownloadListener().onDownloadStart("http://files.example/song.mp3",
                "agent", "attachment", "audio/mpeg", 4000);
        assertEquals("Audio found", ((TextView) home.findViewById(R.id.titlePopup)).getText().toString());
        assertFalse(home.findViewById(R.id.media_popup_download).getVisibility() != View.VISIBLE);
    }
}
