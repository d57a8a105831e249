/* Stand-in for MoPub's FacebookAdRenderer: with no ad to render, it fills no views. */
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {
    public FacebookAdRenderer(ViewBinder binder) {
    }
}
