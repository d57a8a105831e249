package com.zalnorio.browser;

import android.content.Context;
import android.webkit.WebView;

/**
 * A tab's WebView: pinch zoom without the zoom buttons.
 */
public class NoZoomControllWebView extends WebView {

    private boolean hasHomepage;
    /** Whether a page is loading in it, shown by the URL bar while it is the current tab. */
    boolean loading;

    public NoZoomControllWebView(Context context) {
        super(context);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
    }

    public boolean getHasHomepage() {
        return hasHomepage;
    }

    public void setHasHomepage(boolean hasHomepage) {
        this.hasHomepage = hasHomepage;
    }
}
