/* Stand-in for MoPub's MoPubStaticNativeAdRenderer: with no ad to render, it fills no views. */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
    }
}
