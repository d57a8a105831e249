/* Stand-in for MoPub's MoPubVideoNativeAdRenderer: with no ad to render, it fills no views. */
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
    }
}
