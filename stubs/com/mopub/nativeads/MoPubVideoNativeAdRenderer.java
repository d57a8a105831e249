/* Stand-in for MoPub's MoPubVideoNativeAdRenderer: it holds the binder of the views an ad would fill. */
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder binder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
        this.binder = binder;
    }
}
