package com.zalnorio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;



import com.zalnorio.browser.NoZoomControllWebView;
import com.zalnorio.download.DownloadService;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.views.Home;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as a device would: the system's part (binding DownloadService
 * for the activities) is done here, since Robolectric does not bind services by itself.
 */
public final class AppHost {

    public static DownloadService service;

    private AppHost() {
    }

    public static ActivityController<Home> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        TabsManager.setTabs(null);
        // The service is set up and registered for bindService before Home is built, because
        // Robolectric answers a bind only for a component registered this way.
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, intent).setup();
        // Runs the work posted during setup, so the first screen is complete when it is returned.
        idle();
        return controller;
    }

    public static Home launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets animations and delayed work of the given length run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static NoZoomControllWebView webView(Home home) {
        return home.getFragBrowser().getWebView();
    }

    /** The page loads in the current tab, as the WebView reports it. */
    public static void pageLoaded(Home home, String url) {
        NoZoomControllWebView webView = webView(home);
        webView.loadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Start and finish are called by hand because Robolectric's WebView loads nothing and
        // calls no client.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        idle();
    }

    /** Opens the browser menu and taps one of its items. */
    public static void menu(Home home, int item) {
        home.findViewById(R.id.showMenu).performClick();
        // The menu is the latest PopupWindow the app showed.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(item).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since idling the looper alone does not finish work on other
        // threads, such as server requests.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // The sleep gives background threads time to post their results to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
