/* Stand-in for MoPub's GooglePlayServicesAdRenderer: with no ad to render, it fills no views. */
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    public GooglePlayServicesAdRenderer(ViewBinder binder) {
    }
}
