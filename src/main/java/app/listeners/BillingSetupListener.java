package app.listeners;

import androidx.annotation.NonNull;

/**
 * Billing setup listener: once the billing client connects successfully,
 * queries the in-app purchases.
 */
public final class BillingSetupListener implements i2.d_2 {

    public final BillingManager client;

    public BillingSetupListener(@NonNull BillingManager client) {
        this.client = client;
    }

    @Override
    public void a(@NonNull com.android.billingclient.api.c_2 billing_respond) {
        // Only response code 0 starts the query. Any other code, and a disconnect reported through
        // b(), does nothing.
        if (billing_respond.a == 0) {
            // Play Store billing service is responding and we can proceed
            com.android.billingclient.api.a_2 house_wine = client.billingClient;
            i2.h_2.a_2 query_product = new i2.h_2.a_2();
            query_product.a = "inapp";

            // CallbackAdapter receives this listener and kind 1 for the "inapp" query set above.
            house_wine.y(new i2.h_2(query_product), new CallbackAdapter(this, 1));
        }
    }

    @Override
    public void b() {
        // Do nothing
    }

}
