/* Stand-in for the AdMob mediation request that the mediation host hands to a custom event. */
package com.google.ads.mediation;

public class MediationAdRequest {
}
