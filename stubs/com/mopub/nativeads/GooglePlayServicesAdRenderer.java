/* Stand-in for MoPub's GooglePlayServicesAdRenderer: it holds the binder of the views an ad would fill. */
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    private final ViewBinder binder;

    public GooglePlayServicesAdRenderer(ViewBinder binder) {
        this.binder = binder;
    }
}
