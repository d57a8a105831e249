/* Stand-in for MoPub's stream ad placer. There is no MoPub server: no ad is ever loaded,
 * so nothing is placed and the listener is never called. */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MoPubStreamAdPlacer {
    private final MoPubNativeAdPositioning.MoPubClientPositioning positioning;
    private final List<MoPubAdRenderer> renderers = new ArrayList<MoPubAdRenderer>();
    private MoPubNativeAdLoadedListener listener;
    private int itemCount;

    public MoPubStreamAdPlacer(Activity activity, MoPubNativeAdPositioning.MoPubClientPositioning positioning) {
        this.positioning = positioning;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setAdLoadedListener(MoPubNativeAdLoadedListener listener) {
        this.listener = listener;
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
        listener = null;
        renderers.clear();
    }
}
