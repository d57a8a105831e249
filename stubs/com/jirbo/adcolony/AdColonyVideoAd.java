/* Stand-in for an AdColony video ad: with no AdColony server the attempt finishes not shown (no fill). */
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    private AdColonyAdListener listener;

    public AdColonyVideoAd(String zoneId) {
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        if (listener != null) {
            listener.onAdColonyAdAttemptFinished(new AdColonyAd(false, true));
        }
    }
}
