/*
 * Launches Home through AppHost as a device start would and checks the first screen in one pass.
 * The application object is DMApplication, and the pager holds two pages and starts on the
 * browser. The downloads fragment is in place, the URL bar is visible, the tab counter reads 1,
 * and the first tab's NoZoomControllWebView sits in the browser layout. Premium is off on a fresh
 * start, and the closing println only reports what the screen shows.
 */
package com.zalnorio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnorio.browser.NoZoomControllWebView;
import com.zalnorio.views.FragmentBrowser;
import com.zalnorio.views.FragmentDownloads;
import com.zalnorio.views.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The README's start command: Home launched with DMApplication from the manifest, as a device would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchShowsTheBrowserPage() {
        Home home = AppHost.launch();

        assertTrue(home.getApplication() instanceof DMApplication);
        assertEquals(Home.WEB_BROWSER, home.getViewPager().getCurrentItem());
        assertEquals(2, home.getViewPager().getAdapter().getCount());
        assertTrue(home.getFragDownloads() instanceof FragmentDownloads);
        FragmentBrowser browser = home.getFragBrowser();
        assertNotNull(browser.getBrowser());
        View urlBar = home.findViewById(R.id.edit_url);
        assertEquals(View.VISIBLE, urlBar.getVisibility());
        assertEquals("1", ((TextView) home.findViewById(R.id.tabsCounter)).getText().toString());
        ViewGroup page = (ViewGroup) home.findViewById(R.id.web_browser_layout);
        assertTrue(browser.getWebView() instanceof NoZoomControllWebView);
        // Comparing parents proves the web view was added to the page layout itself rather than
        // inside another container.
        assertEquals(page, browser.getWebView().getParent());
        assertFalse(DMApplication.isPremium());
        System.out.println("First screen: URL bar hint \"" + ((TextView) urlBar).getHint() + "\", tabs "
                + ((TextView) home.findViewById(R.id.tabsCounter)).getText() + ", tab page "
                + browser.getWebView().getUrl() + ", pages: browser, downloads");
    }
}
