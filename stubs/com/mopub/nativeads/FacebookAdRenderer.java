/* Stand-in for MoPub's FacebookAdRenderer: it holds the binder of the views an ad would fill. */
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {
    private final ViewBinder binder;

    public FacebookAdRenderer(ViewBinder binder) {
        this.binder = binder;
    }
}
