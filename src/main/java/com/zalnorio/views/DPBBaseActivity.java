/*
 * Premium state lives in DMApplication: it is set on create from ownership of either product and
 * set true by a completed purchase. Each purchase result is also sent as an analytics event
 * labelled with the stored purchase source.
 */
package com.zalnorio.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;
import com.google.android.gms.analytics.HitBuilders;
import com.zalnorio.DMApplication;
import com.zalnorio.R;
import com.zalnorio.utils.SessionActivity;

/**
 * Where billing meets the app: on start it asks billing whether it is supported and what is
 * owned, and the buy and subscribe buttons run its purchase flows.
 */
public class DPBBaseActivity extends SessionActivity {

    public static final String PREMIUM_SKU = "premium_upgrade";
    public static final String SUBSCRIPTION_SKU = "premium_subscription";

    private PlayBilling billing;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("dm_preferences", MODE_PRIVATE);
        billing = new PlayBilling(this);
        boolean supported = billing.isBillingSupported();
        DMApplication.setBillingSupported(supported);
        // Premium needs billing support plus ownership of the one-time upgrade or the
        // subscription; with billing unsupported it is false whatever ownership reports.
        DMApplication.setPremium(supported && (billing.isOwned(PREMIUM_SKU) || billing.isOwned(SUBSCRIPTION_SKU)));
        prefs.edit().putString("product_name", getString(R.string.product_type_upgrade))
                .putString("subscription_name_prefs_name", getString(R.string.product_type_subscribe))
                .commit();
    }

    /**
     * Both handlers take a View so they can serve as click handlers, and differ only in product
     * and request code.
     */
    public void onUpgradeAppButtonClicked(View view) {
        purchase(PREMIUM_SKU, Home.BUY_PREMIUM_REQ_CODE);
    }

    public void onInfiniteGasButtonClicked(View view) {
        purchase(SUBSCRIPTION_SKU, Home.SUBSCRIBE_TO_PREMIUM_REQ_CODE);
    }

    private void purchase(String sku, int requestCode) {
        // Read before the flow starts, so the analytics label is the source stored at purchase
        // time even if it changes meanwhile.
        final String source = prefs.getString("purchase_source", "");
        lock = false;
        billing.launchPurchaseFlow(this, sku, requestCode, new PlayBilling.OnPurchaseFinishedListener() {
            // Example: a completed premium_upgrade logs action "premium_upgrade", an unfinished
            // one "premium_upgrade_not_completed".
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                ((DMApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("purchase")
                        .setAction(purchased ? sku : sku + "_not_completed")
                        .setLabel(source)
                        .build());
                // A purchase not completed leaves the premium flag as it was; it never clears it.
                if (purchased) {
                    DMApplication.setPremium(true);
                }
                Toast.makeText(DPBBaseActivity.this, purchased ? R.string.purchase_completed
                        : R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
