/* Stand-in for Google Play billing. The Play Store is not rebuilt: billing answers supported,
 * nothing is owned and a purchase flow ends without a purchase. Only a test's own call to
 * setOwned may make an item owned. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class PlayBilling {
    private static final Set<String> owned = new HashSet<String>();

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    public PlayBilling(Context context) {
    }

    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    public boolean isBillingSupported() {
        return true;
    }

    public boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, owned.contains(sku));
            }
        });
    }
}
