/* Stand-in for MoPub's MoPubStaticNativeAdRenderer: it holds the binder of the views an ad would fill. */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder binder;

    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
        this.binder = binder;
    }
}
