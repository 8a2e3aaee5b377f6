package app.listeners;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callbacks.ProductDetailsCallback;
import callbacks.SkuDetailsCallback;

/**
 * Billing setup listener that, once connected, queries the details of the
 * two in-app products. Product details are queried when supported, SKU
 * details otherwise; the results go to callbacks of {@link BillingManager}.
 */
public final class ProductDetailsListener implements BillingClientStateListener {

    public final BillingManager client;
    /**
     * Passed unchanged to whichever details callback is created below.
     */
    public final boolean forceRefresh;

    public ProductDetailsListener(@NonNull BillingManager client, boolean forceRefresh) {
        this.client = client;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult result) {
        // A failed setup does nothing, and onBillingServiceDisconnected() ignores disconnection as well.
        if (result.getResponseCode() == 0) {
            // Check whether product details queries are supported
            BillingClient billingClient = client.billingClient;
            BillingResult supportResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);

            // A support code of 0 queries product details. Any other code falls back to the
            // SKU-details query.
            if (supportResult.getResponseCode() == 0) {
                // Query product details of both in-app products
                BillingManager manager = client;
                boolean hasForceRefresh = forceRefresh;

                QueryProductDetailsParams.Product.Builder premiumBuilder = QueryProductDetailsParams.Product.newBuilder();
                premiumBuilder.setProductId("ezbuzzer_remove_ads");
                premiumBuilder.setProductType("inapp");
                QueryProductDetailsParams.Product premiumProduct = premiumBuilder.build();
                QueryProductDetailsParams.Product.Builder proBuilder = QueryProductDetailsParams.Product.newBuilder();
                proBuilder.setProductId("ezbuzzer_pro_premium");
                proBuilder.setProductType("inapp");
                // Both products use type "inapp". Adding one of another type would trip the
                // same-type check of setProductList.
                List<QueryProductDetailsParams.Product> productList = Arrays.asList(premiumProduct, proBuilder.build());

                QueryProductDetailsParams.Builder quickParams = QueryProductDetailsParams.newBuilder();
                // An empty list or mixed types throw IllegalArgumentException before any query is
                // sent.
                quickParams.setProductList(productList);
                QueryProductDetailsParams params = quickParams.build();

                BillingClient billingClient_2 = manager.billingClient;
                // A refusal still hands the callback an empty list, so it is not left waiting.
                ProductDetailsCallback productDetailsListener = new ProductDetailsCallback(2, manager, hasForceRefresh);
                billingClient_2.queryProductDetailsAsync(params, productDetailsListener);
            } else {
                // Product details are not supported: query SKU details instead
                BillingManager manager = client;
                boolean hasForceRefresh = forceRefresh;

                // The fallback uses the same two ids, passed as a copy. Refusals here report null
                // rather than an empty list, so SkuDetailsCallback has to accept null.
                ArrayList skuList = new ArrayList<>();

                skuList.add("ezbuzzer_remove_ads");
                skuList.add("ezbuzzer_pro_premium");

                SkuDetailsParams.Builder inappSkuDetailsList = SkuDetailsParams.newBuilder();
                inappSkuDetailsList.setSkusList(skuList).setType("inapp");
                BillingClient billingClient_2 = manager.billingClient;
                SkuDetailsCallback skuDetailsListener = new SkuDetailsCallback(2, manager, hasForceRefresh);
                billingClient_2.querySkuDetailsAsync(inappSkuDetailsList.build(), skuDetailsListener);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {}

}
