/* Stand-in for the AdMob mediation host's listener of a custom event. */
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onReceivedAd();
}
