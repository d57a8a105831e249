/* Stand-in for the Liquidum (OpenX) native ads loader. There is no ad server: every load
 * ends in onAdFailedToLoad (no fill), posted on the main looper. */
package com.liquidum.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LiquidumNativeAdsLoader {
    private int zoneId;
    private LiquidumNativeAdListener listener;

    public static LiquidumNativeAdsLoader with(Context context) {
        return new LiquidumNativeAdsLoader();
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public void setListener(LiquidumNativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(new Exception("no fill for zone " + zoneId));
                }
            }
        });
    }
}
