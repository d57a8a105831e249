/*
 * Robolectric tests drive Home and TabsActivity through the AppHost helpers to check how tabs are
 * created, switched, closed, opened by pages, capped, saved and restored. TabsManager keeps its
 * tab list in static state shared by every activity, so later steps read it straight after UI
 * actions, and some tests reset it with setTabs(null) before counting. Home's on-screen counter
 * and the WebView from webView(home) are checked against TabsManager.getCurrentTab(), so the
 * screen and the model are held to agree.
 */
package com.zalnorio.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.AppHost;
import com.zalnorio.R;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.zalnorio.AppHost.idle;
import static com.zalnorio.AppHost.idleFor;
import static com.zalnorio.AppHost.menu;
import static com.zalnorio.AppHost.pageLoaded;
import static com.zalnorio.AppHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Reads the count as the user sees it, for example "2", instead of the size of TabsManager's
     * list.
     */
    private static String tabsCounter(Home home) {
        return ((TextView) home.findViewById(R.id.tabsCounter)).getText().toString();
    }

    /**
     * Adds a tab through the options menu item, then idles for 1000 so the new tab is in place
     * before the caller reads the counter or the current WebView.
     */
    private static void newTab(Home home) {
        menu(home, R.id.menu_addtab);
        idleFor(1000);
    }

    @Test
    public void aNewTabGetsItsOwnWebViewAndTheHomepage() {
        Home home = AppHost.launch();
        WebView first = webView(home);
        newTab(home);
        // A new tab must swap in a different WebView object. The empty address bar and
        // getHasHomepage() show that it opened on the homepage, not on a copy of the first tab.
        assertNotSame(first, webView(home));
        assertEquals("2", tabsCounter(home));
        assertEquals("", ((EditText) home.findViewById(R.id.edit_url)).getText().toString());
        assertEquals(webView(home).getId(), TabsManager.getCurrentTab().getWebViewId());
        assertTrue(webView(home).getHasHomepage());
    }

    @Test
    public void theTabsScreenSwitchesClosesAndOpensTabs() {
        Home home = AppHost.launch();
        WebView first = webView(home);
        newTab(home);
        home.findViewById(R.id.tabsLayout).performClick();
        // Robolectric only records the intent that the tab counter starts for result, so the test
        // builds TabsActivity from that same intent.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, started).setup();
        ListView list = (ListView) tabs.get().findViewById(R.id.tabs_list);
        assertEquals(2, list.getAdapter().getCount());

        // Picking row 0, the first tab, must finish the screen. Its result is handed back by hand
        // with receiveResult so that Home's result handling runs and makes the first WebView
        // current and visible again.
        list.performItemClick(null, 0, 0);
        assertTrue(tabs.get().isFinishing());
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(tabs.get()).getResultIntent());
        assertSame(first, webView(home));
        assertEquals(View.VISIBLE, first.getVisibility());

        // A second TabsActivity is built because the first one has finished. Closing row 0, which
        // is now the current tab, must leave one tab, switch Home to the other WebView and still
        // mark a tab as current.
        tabs = Robolectric.buildActivity(TabsActivity.class, started).setup();
        list = (ListView) tabs.get().findViewById(R.id.tabs_list);
        // getView with a null convertView inflates a fresh row, so its close button can be clicked
        // without laying out the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tab_close).performClick();
        idle();
        assertEquals("1", tabsCounter(home));
        assertNotSame(first, webView(home));
        assertTrue(TabsManager.getCurrentTab().isCurrent());

        // The new-tab button on the tabs screen adds a tab straight away, taking the count from 1
        // to 2.
        tabs.get().findViewById(R.id.tab_new).performClick();
        idleFor(1000);
        assertEquals("2", tabsCounter(home));
    }

    @Test
    public void closingTheLastTabLeavesANewEmptyOne() {
        Home home = AppHost.launch();
        // Loading a page into the only tab shows that closing it puts in a new empty tab instead
        // of keeping the old page.
        pageLoaded(home, "http://last.example/");
        home.findViewById(R.id.tabsLayout).performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, started).setup().get();
        ListView list = (ListView) tabs.findViewById(R.id.tabs_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tab_close).performClick();
        idleFor(1000);
        // Closing the last tab finishes the tabs screen. The counter stays at 1, the URL is empty,
        // and the replacement WebView is attached to a parent, so it is really on screen.
        assertTrue(tabs.isFinishing());
        assertEquals("1", tabsCounter(home));
        assertEquals("", ((EditText) home.findViewById(R.id.edit_url)).getText().toString());
        assertEquals(webView(home).getId(), TabsManager.getCurrentTab().getWebViewId());
        assertNotNull(webView(home).getParent());
    }

    @Test
    public void aPageOpeningAWindowGetsANewTabHoldingIt() {
        Home home = AppHost.launch();
        WebView opener = webView(home);
        // onCreateWindow gets a WebViewTransport wrapped in a Message whose handler is on the main
        // looper. Home's chrome client must put the WebView of the new tab into the transport, and
        // that must be the WebView now shown.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message);
        idleFor(1000);
        assertEquals("2", tabsCounter(home));
        assertSame(transport.getWebView(), webView(home));
    }

    @Test
    public void theEleventhTabIsRefused() {
        Home home = AppHost.launch();
        // The loop runs for i from 1 to 9, adding nine tabs to the one that launch made, which
        // gives 10. The next request is refused, and the dialog text is tabs_limit followed by "
        // 10".
        for (int i = 1; i < 10; i++) {
            newTab(home);
        }
        assertEquals("10", tabsCounter(home));
        newTab(home);
        assertEquals("10", tabsCounter(home));
        assertEquals(home.getString(R.string.tabs_limit) + " 10",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tabsAreSavedOnStopAndRestoredOrDiscardedInPrivateMode() {
        // Launching with ACTION_MAIN returns the controller, so the test can drive the lifecycle.
        // Stopping must save the tabs as JSON under "TabsArray", including the current tab's
        // "webViewId".
        ActivityController<Home> first = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        newTab(first.get());
        int current = webView(first.get()).getId();
        first.pause().stop();
        assertTrue(first.get().getSharedPreferences("dm_preferences", Context.MODE_PRIVATE)
                .getString("TabsArray", "").contains("\"webViewId\":" + current));
        first.destroy();

        // Clearing the static list makes the next Home restore from preferences: two tabs, with
        // the saved current WebView id shown again.
        TabsManager.setTabs(null);
        Home next = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        assertEquals(2, TabsManager.getTabs().size());
        assertEquals(current, webView(next).getId());

        // With privateMode set, a new Home starts with a single tab instead of the saved ones.
        // Quitting and pressing cancel on the dialog that quit() shows lets the quit go ahead,
        // which leaves TabsManager with no tabs.
        next.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit().putBoolean("privateMode", true).commit();
        Home privateHome = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        assertEquals(1, TabsManager.getTabs().size());
        privateHome.quit();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        idle();
        assertTrue(TabsManager.getTabs().isEmpty());
    }

    @Test
    public void tabsManagerKeepsOneCurrentTabAndRemovesPreviews() {
        // Calls TabsManager directly with the application context, with no activity involved.
        Context context = RuntimeEnvironment.getApplication();
        TabsManager.setTabs(null);
        assertTrue(TabsManager.getTabs().isEmpty());
        // The final argument is the tab's WebView id. Adding tab 2 as current clears the current
        // flag on tab 1, so only one tab is current at a time.
        TabsManager.addTab(context, "One", "http://one.example/", true, null, 1);
        TabsManager.addTab(context, "Two", "http://two.example/", true,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 2);
        assertFalse(TabsManager.getTabs().get(0).isCurrent());
        assertEquals(2, TabsManager.getCurrentTab().getWebViewId());

        // Finds the tab by WebView id 2. The null title keeps "Two", while the URL is replaced.
        TabsManager.updateTabContent(context, null, "http://three.example/", null, 2);
        assertEquals("Two", TabsManager.getCurrentTab().getTitle());
        assertEquals("http://three.example/", TabsManager.getCurrentTab().getUrl());

        // The bitmap given to addTab is written to a file at getPreviewImagePath(). deleteAllTabs
        // must remove that file and leave no current tab.
        File preview = new File(TabsManager.getCurrentTab().getPreviewImagePath());
        assertTrue(preview.exists());
        TabsManager.deleteAllTabs(context);
        assertFalse(preview.exists());
        assertNull(TabsManager.getCurrentTab());
    }
}
