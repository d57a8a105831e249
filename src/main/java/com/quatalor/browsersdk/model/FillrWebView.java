package com.quatalor.browsersdk.model;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;

import com.quatalor.browsersdk.Fillr;

import org.json.JSONObject;

public class FillrWebView {
    private View mWebView;

    private Fillr.BROWSER_TYPE browserType;

    /**
     * A generic object representing an embedded web browser.
     *
     * @param webView The webview to encapsulate.
     * @param browserType Type of the embedded web browser.
     */
    public FillrWebView(final View webView, final Fillr.BROWSER_TYPE browserType) {
        mWebView = webView;
        this.browserType = browserType;
        // Runs in the constructor so JavaScript is enabled before any script is loaded.
        initializeWebViewSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebViewSettings() {
        if (mWebView instanceof WebView) {
            ((WebView) mWebView).getSettings().setJavaScriptEnabled(true);
        }
    }

    public int getScrollX() {
        return mWebView.getScrollX();
    }

    public int getScrollY() {
        return mWebView.getScrollY();
    }

    public int getVisibility() {
        return mWebView.getVisibility();
    }

    public boolean hasFocus() {
        return mWebView.hasFocus();
    }

    /**
     * Executes a string of javascript directly on the embedded web browser.
     *
     * @param jsString The javascript to execute.
     */
    public void loadJavascript(String jsString) {
        // Only a WebView can run scripts; for any other View this call does nothing.
        if (mWebView instanceof WebView) {
            ((WebView) mWebView).loadUrl("javascript: " + jsString);
        }
    }

    /**
     * Calls PopWidgetInterface.populateWithMappings(mappings, formData) on the embedded web browser.
     * Does nothing if either argument is null.
     *
     * @param mappings JSON passed as the first argument.
     * @param formData JSON passed as the second argument.
     */
    public void populateWithMappings(final String mappings, final String formData) {
        if (formData != null && mappings != null) {
            // JSONObject.quote turns each string into a quoted, escaped JavaScript string literal,
            // so JSON.parse receives the text unchanged even when it contains quotes or
            // backslashes.
            loadJavascript("PopWidgetInterface.populateWithMappings(JSON.parse(" + JSONObject.quote(mappings) +
                    "), JSON.parse(" + JSONObject.quote(formData) + "));");
        }
    }

    public void scrollTo(int x, int y) {
        mWebView.scrollTo(x, y);
    }

    public void setJSInterface(Fillr.JSNativeInterface JSInterface) {
        // Page scripts reach the interface under the global name androidInterface; other View
        // types get no interface.
        if (mWebView instanceof WebView) {
            ((WebView) mWebView).addJavascriptInterface(JSInterface, "androidInterface");
        }
    }
}
