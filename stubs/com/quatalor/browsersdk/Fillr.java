/* Stand-in for the Fillr autofill SDK. The Fillr app and service are not rebuilt: this keeps
 * the SDK's state, wraps tracked WebViews in the app's FillrWebView and hands a form result
 * (the "mappings" and "formData" extras) to FillrWebView.populateWithMappings. */
package com.quatalor.browsersdk;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.browsersdk.model.FillrWebView;

public class Fillr {
    private static Fillr instance;
    private boolean enabled;
    private FillrWebView trackedWebView;

    public enum BROWSER_TYPE {
        WEB_KIT
    }

    public static class JSNativeInterface {
    }

    public static synchronized Fillr getInstance() {
        if (instance == null) {
            instance = new Fillr();
        }
        return instance;
    }

    public void initialise(String devKey, Activity activity, BROWSER_TYPE browserType,
                           FillrBrowserProperties properties) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void trackWebView(WebView webView) {
        if (enabled && webView != null) {
            trackedWebView = new FillrWebView(webView, BROWSER_TYPE.WEB_KIT);
            trackedWebView.setJSInterface(new JSNativeInterface());
        }
    }

    public void processForm(Intent data) {
        if (trackedWebView != null && data != null) {
            trackedWebView.populateWithMappings(data.getStringExtra("mappings"), data.getStringExtra("formData"));
        }
    }

    public void onResume() {
    }
}
