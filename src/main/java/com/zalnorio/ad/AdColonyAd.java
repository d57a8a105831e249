/*
 * Bridges AdColony video ads into Google's custom-event interstitial mediation.
 * requestInterstitialAd keeps the mediation listener, configures AdColony with the app and zone
 * IDs from resources, and registers this object for availability changes. When AdColony reports an
 * ad is available, the zone is stored and the listener is told an ad was received.
 * showInterstitial then plays a video ad in that zone, and destroy unregisters the availability
 * listener.
 */
package com.zalnorio.ad;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.zalnorio.R;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

public class AdColonyAd implements CustomEventInterstitial, AdColonyAdListener, AdColonyAdAvailabilityListener {

	private static final String Tag = "AdColonyInterstitialAdapter";

	private CustomEventInterstitialListener listener;
	/**
	 * Null until AdColony reports availability, so showInterstitial does nothing before an ad is
	 * ready.
	 */
	private String zone;

	@Override
	public void destroy() {
        AdColony.removeAdAvailabilityListener(this);
	}

	@Override
	public void onAdColonyAdAttemptFinished(com.jirbo.adcolony.AdColonyAd ad) {

        // The outcome checks are independent ifs, so an attempt matching several states logs each
        // of them.
        if ( ad.shown() ) Log.d(Tag, "onAdColonyAdAttemptFinished ad.shown()");

        if ( ad.notShown() ) Log.d(Tag,"onAdColonyAdAttemptFinished ad.notShown()");

        if ( ad.skipped() ) Log.d(Tag,"onAdColonyAdAttemptFinished ad.skipped()");

        if ( ad.canceled() ) Log.d(Tag,"onAdColonyAdAttemptFinished ad.canceled()");

        if ( ad.noFill() ) Log.d(Tag,"onAdColonyAdAttemptFinished ad.noFill()");

	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean ad, String arg1) {

        Log.d(Tag,"onAdColonyAdAvailabilityChange " + ad);

        // Only positive changes are forwarded. Losing availability leaves the stored zone and
        // sends no failure callback.
        if ( ad ) {
            zone = arg1;
            // Relies on requestInterstitialAd having stored the listener first; with no prior
            // request this dereferences null.
            listener.onReceivedAd();
        }

	}

	@Override
	public void onAdColonyAdStarted(com.jirbo.adcolony.AdColonyAd arg0) {

        Log.d(Tag,"onAdColonyAdStarted");
	}

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
                                      String serverParameter, MediationAdRequest request, Object customEventExtras) {


        Log.d(Tag,"Ad request received");
        this.listener = listener;
        AdColony.configure(activity,
                "version:" + activity.getPackageName() + ",store:google",
                activity.getResources().getString(R.string.adcolony_app_id),
                activity.getResources().getString(R.string.adcolony_interstitial_zone_id));


        // Set up listener for ad availability changes
        AdColony.addAdAvailabilityListener(this);
        // Locks the requesting activity to portrait on devices AdColony does not classify as
        // tablets.
        if(!AdColony.isTablet())
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void showInterstitial() {

        Log.d(Tag,"showInterstitial");
        if ( zone != null )
            new AdColonyVideoAd( zone ).withListener( this ).show();

	}

}
