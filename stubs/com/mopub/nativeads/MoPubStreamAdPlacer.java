/* Stand-in for MoPub's stream ad placer. There is no MoPub server: no ad is ever loaded,
 * so nothing is placed and the listener is never called. */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class MoPubStreamAdPlacer {

    public MoPubStreamAdPlacer(Activity activity, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
    }

    public void setItemCount(int itemCount) {
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
    }

    public View getAdView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void placeAdsInRange(int first, int last) {
    }

    public void loadAds(String adUnitId, RequestParameters parameters) {
    }

    public void clearAds() {
    }

    public void destroy() {
    }
}
