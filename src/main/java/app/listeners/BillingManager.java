/*
 * Wraps a Google Play BillingClient, the app's default shared preferences and a DialogListener
 * that is told what to unlock. The constructor builds the client with a DispatchingCallback as its
 * purchases listener. Once setup succeeds, billingListener queries owned one-time (inapp) products
 * through another DispatchingCallback. handlePurchase acknowledges a purchased item when needed,
 * then maps its product ids to onSelected codes or stored booleans. purchaseCallback brings
 * acknowledgement results back to this manager.
 */
package app.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.core.DialogListener;
import app.dispatch.DispatchingCallback;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

public final class BillingManager {

    /**
     * Default shared preferences of the given context. handlePurchase sets the custom buzz flags
     * here, and CallbackAdapter clears them.
     */
    public final SharedPreferences prefs;
    public final Context context;
    public final DialogListener unlockListener;
    public final BillingClient billingClient;

    // Once connected, queries the in-app purchases already owned
    public final BillingClientStateListener billingListener = new BillingClientStateListener() {
        @Override
        public final void onBillingSetupFinished(BillingResult result) {
            // Only response code 0 leads to the query. Any other setup result leaves owned
            // purchases unqueried, and the empty disconnect handler neither reconnects nor
            // retries.
            if (result.getResponseCode() == 0) {
                BillingClient client = BillingManager.this.billingClient;
                QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
                queryBuilder.setProductType("inapp");
                client.queryPurchasesAsync(queryBuilder.build(), new DispatchingCallback(BillingManager.this, 2));
            }
        }

        @Override
        public final void onBillingServiceDisconnected() {}
    };
    /**
     * Its onAcknowledgePurchaseResponse casts the target back to this manager and posts the result
     * to the main looper.
     */
    public CallbackAdapter purchaseCallback = new CallbackAdapter(this, 0);

    /**
     * Returns true only for the remove-ads or premium product. Custom buzz products, and anything
     * not in the PURCHASED state, return false. Pending purchases are neither acknowledged nor
     * unlocked here.
     */
    public final boolean handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SharedPreferences.Editor preferencesEditor = prefs.edit();
            // The acknowledgement is sent before the unlock and is not waited for, so the unlock
            // below happens even if acknowledging later fails.
            if (!purchase.isAcknowledged()) {
                String purchaseToken = purchase.getPurchaseToken();
                if (purchaseToken == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                AcknowledgePurchaseParams.Builder acknowledgeRequest = AcknowledgePurchaseParams.newBuilder();
                acknowledgeRequest.setPurchaseToken(purchaseToken);
                BillingClient billingClient = BillingManager.this.billingClient;
                CallbackAdapter callback = this.purchaseCallback;
                // The result, failed or not, is posted to the callback.
                billingClient.acknowledgePurchase(acknowledgeRequest.build(), callback);
            }
            // Order matters: a purchase listing both remove-ads and premium triggers only
            // onSelected(2) and returns, and no custom buzz flag is then stored.
            if (purchase.getProducts().contains("ezbuzzer_remove_ads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                unlockListener.onSelected(2);
                return true;
            }
            if (purchase.getProducts().contains("ezbuzzer_pro_premium") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                unlockListener.onSelected(4);
                return true;
            }
            // The two custom buzz checks do not return, so a purchase listing both saves both
            // flags and calls onSelected(0) twice.
            if (purchase.getProducts().contains("ezbuzzer_custom_buzz_1") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                preferencesEditor.putBoolean("ezbuzzer_custom_buzz_1", true).apply();
                unlockListener.onSelected(0);
            }
            if (purchase.getProducts().contains("ezbuzzer_custom_buzz_2") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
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
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        this.billingClient = BillingClient.newBuilder(context).setListener(purchasesListener).enablePendingPurchases().build();
    }
}
