/* Stand-in for the Liquidum (OpenX) native ad listener. */
package com.liquidum.nativeads;

public interface LiquidumNativeAdListener {
    void onAdLoaded(LiquidumNativeAd ad);

    void onAdFailedToLoad(Exception e);
}
