/* Stand-in for a Liquidum (OpenX) native ad. */
package com.liquidum.nativeads;

public interface LiquidumNativeAd {
    String getName();

    String getCallToAction();

    String getIcon();

    String getUri();

    void reportImpressionEvent();

    void reportClickEvent();
}
