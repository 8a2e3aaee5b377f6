package app.listeners;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Billing setup listener: once the billing client connects successfully,
 * queries the in-app purchases.
 */
public final class BillingSetupListener implements BillingClientStateListener {

    public final BillingManager client;

    public BillingSetupListener(@NonNull BillingManager client) {
        this.client = client;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billing_respond) {
        // Only response code 0 starts the query. Any other code, and a disconnect reported through
        // onBillingServiceDisconnected(), does nothing.
        if (billing_respond.getResponseCode() == 0) {
            // Play Store billing service is responding and we can proceed
            BillingClient house_wine = client.billingClient;
            QueryPurchasesParams.Builder query_product = QueryPurchasesParams.newBuilder();
            query_product.setProductType("inapp");

            // CallbackAdapter receives this listener and kind 1 for the "inapp" query set above.
            house_wine.queryPurchasesAsync(query_product.build(), new CallbackAdapter(this, 1));
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Do nothing
    }

}
