package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.core.DialogListener;
import app.dispatch.DispatchingCallback;

import billing.AcknowledgeRequest;
import billing.AcknowledgeTask;
import billing.AcknowledgeTimeout;
import billing.BillingStateListener;
import billing.PurchaseQuery;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzb;

import logging.BillingLogger;

import player.ListenerCallback;

/**
 * This class owns the billing client and turns owned purchases into unlock calls on the listener.
 */
public final class BillingManager {

    public final SharedPreferences prefs;
    public final Context context;
    public final DialogListener unlockListener;
    public final com.android.billingclient.api.a_2 billingClient;

    // Once connected, queries the in-app purchases already owned
    public final BillingStateListener billingListener = new BillingStateListener() {
        @Override
        public final void onSetupFinished(com.android.billingclient.api.c_2 result) {
            // A nonzero setup result skips the query, and onDisconnected does nothing, so nothing
            // is retried here.
            if (result.a == 0) {
                com.android.billingclient.api.a_2 client = BillingManager.this.billingClient;
                PurchaseQuery.Builder queryBuilder = new PurchaseQuery.Builder();
                queryBuilder.productType = "inapp";
                client.y(new PurchaseQuery(queryBuilder), new ListenerCallback(this, 0));
            }
        }

        @Override
        public final void onDisconnected() {}
    };
    public CallbackAdapter purchaseCallback = new CallbackAdapter(this, 0);

    public final boolean handlePurchase(Purchase purchase) {
        // Only purchases in PURCHASED state are handled. Any other state returns false without an
        // acknowledge.
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            // A missing acknowledged field counts as acknowledged, so no acknowledge request is
            // made for it.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                AcknowledgeRequest acknowledgeRequest = new AcknowledgeRequest();
                acknowledgeRequest.purchaseToken = purchaseToken;
                com.android.billingclient.api.a_2 billingClient = BillingManager.this.billingClient;
                CallbackAdapter callback = this.purchaseCallback;
                // Each failed path logs its own code and still posts the result to the callback.
                if (!billingClient.w()) {
                    BillingLogger logger = billingClient.f;
                    com.android.billingclient.api.c_2 disconnectedResult = com.android.billingclient.api.f_2.k;
                    logger.log(androidx.activity.n_2.D(2, 3, disconnectedResult));
                    callback.postBillingResult(disconnectedResult);
                } else {
                    if (TextUtils.isEmpty(acknowledgeRequest.purchaseToken)) {
                        zzb.zzj("BillingClient", "Please provide a valid purchase token.");
                        BillingLogger logger = billingClient.f;
                        com.android.billingclient.api.c_2 invalidTokenResult = com.android.billingclient.api.f_2.h;
                        logger.log(androidx.activity.n_2.D(26, 3, invalidTokenResult));
                        callback.postBillingResult(invalidTokenResult);
                    } else {
                        if (!billingClient.l) {
                            BillingLogger logger = billingClient.f;
                            com.android.billingclient.api.c_2 unsupportedResult = com.android.billingclient.api.f_2.b;
                            logger.log(androidx.activity.n_2.D(27, 3, unsupportedResult));
                            callback.postBillingResult(unsupportedResult);
                        } else {
                            // The acknowledge gets a 30000 ms (30 s) timeout. A null return means
                            // it was not scheduled.
                            if (billingClient.E(new AcknowledgeTask(billingClient, acknowledgeRequest, callback), 30000L, new AcknowledgeTimeout(billingClient, callback, 0), billingClient.A()) == null) {
                                com.android.billingclient.api.c_2 result = billingClient.C();
                                billingClient.f.log(androidx.activity.n_2.D(25, 3, result));
                                callback.postBillingResult(result);
                            }
                        }
                    }
                }
            }
            // These two products return true at once, so later checks are skipped for that
            // purchase.
            if (purchase.a().contains("ezbuzzer_remove_ads") && purchase.b() == Purchase.PurchaseState.PURCHASED) {
                unlockListener.onSelected(2);
                return true;
            }
            if (purchase.a().contains("ezbuzzer_pro_premium") && purchase.b() == Purchase.PurchaseState.PURCHASED) {
                unlockListener.onSelected(4);
                return true;
            }
            // The custom buzz products set their flag and notify 0, but the method still returns
            // false.
            if (purchase.a().contains("ezbuzzer_custom_buzz_1") && purchase.b() == Purchase.PurchaseState.PURCHASED) {
                preferencesEditor.putBoolean("ezbuzzer_custom_buzz_1", true).apply();
                unlockListener.onSelected(0);
            }
            if (purchase.a().contains("ezbuzzer_custom_buzz_2") && purchase.b() == Purchase.PurchaseState.PURCHASED) {
                preferencesEditor.putBoolean("ezbuzzer_custom_buzz_2", true).apply();
                unlockListener.onSelected(0);
            }
        }
        return false;
    }

    public BillingManager(Context context, DialogListener listener) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        unlockListener = listener;
        DispatchingCallback purchasesListener = new DispatchingCallback(this, 2);
        // The context must not be null. It is also cast to Activity when a purchase flow is
        // launched.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        this.billingClient = new com.android.billingclient.api.a_2(context, purchasesListener);
    }
}
