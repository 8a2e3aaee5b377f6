package app.listeners;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzfa;
import com.google.android.gms.internal.play_billing.zzfb;
import com.google.android.gms.internal.play_billing.zzfe;
import com.google.android.gms.internal.play_billing.zzff;
import com.google.android.gms.internal.play_billing.zzfh;
import com.google.android.gms.internal.play_billing.zzfj;
import com.google.android.gms.internal.play_billing.zzfu;
import com.google.android.gms.internal.play_billing.zzfw;
import com.google.android.gms.internal.play_billing.zzu;

import java.util.ArrayList;
import java.util.HashSet;

import callbacks.ProductDetailsCallback;
import callbacks.SkuDetailsCallback;

/**
 * Billing setup listener that, once connected, queries the details of the
 * two in-app products. Product details are queried when supported, SKU
 * details otherwise; the results go to callbacks of {@link BillingManager}.
 */
public final class ProductDetailsListener implements i2.d_2 {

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
    public void a(@NonNull com.android.billingclient.api.c_2 result) {
        // A failed setup does nothing, and b() ignores disconnection as well.
        if (result.a == 0) {
            // Check whether product details queries are supported and log the outcome
            com.android.billingclient.api.a_2 billingClient = client.billingClient;
            com.android.billingclient.api.c_2 supportResult;
            // When w() is false, f_2.k becomes the support result and is logged under 5.
            if (!billingClient.w()) {
                supportResult = com.android.billingclient.api.f_2.k;
                if (supportResult.a != 0) {
                    billingClient.f.b(androidx.activity.n_2.D(2, 5, supportResult));
                } else {
                    billingClient.f.c(androidx.activity.n_2.E(5));
                }
            } else {
                com.android.billingclient.api.c_2 okResult = com.android.billingclient.api.f_2.a;
                // The same q flag gates the product-details query below, so both checks agree on
                // which query path is supported.
                if (billingClient.q) {
                    supportResult = com.android.billingclient.api.f_2.j;
                } else {
                    supportResult = com.android.billingclient.api.f_2.p;
                }
                // Both outcomes are logged with 5 and feature 10. Only the failure record also
                // carries the result code, the message and 20.
                if (supportResult.a != 0) {
                    h2.n_2 logger = billingClient.f;
                    zzfa failure = zzfb.zzv();
                    zzfh details = zzfj.zzv();
                    details.zzj(supportResult.a);
                    details.zzi(supportResult.b);
                    details.zzk(20);
                    failure.zzi(details);
                    failure.zzk(5);
                    zzfu feature = zzfw.zzv();
                    feature.zzi(10);
                    failure.zzj((zzfw) feature.zzc());
                    logger.b((zzfb) failure.zzc());
                } else {
                    h2.n_2 logger = billingClient.f;
                    zzfe success = zzff.zzv();
                    success.zzj(5);
                    zzfu feature = zzfw.zzv();
                    feature.zzi(10);
                    success.zzi((zzfw) feature.zzc());
                    logger.c((zzff) success.zzc());
                }
            }

            // A support code of 0 queries product details. Any other code falls back to the
            // SKU-details query.
            if (supportResult.a == 0) {
                // Query product details of both in-app products
                BillingManager manager = client;
                boolean hasForceRefresh = forceRefresh;

                com.android.billingclient.api.e.b_2.a_2 premiumBuilder = new com.android.billingclient.api.e.b_2.a_2();
                premiumBuilder.a = "ezbuzzer_remove_ads";
                premiumBuilder.b = "inapp";
                com.android.billingclient.api.e.b_2 premiumProduct = premiumBuilder.a();
                com.android.billingclient.api.e.b_2.a_2 proBuilder = new com.android.billingclient.api.e.b_2.a_2();
                proBuilder.a = "ezbuzzer_pro_premium";
                proBuilder.b = "inapp";
                // Both products use type "inapp". Adding one of another type would trip the
                // same-type check below.
                l6.c0 productList = l6.o_2.i(premiumProduct, proBuilder.a());

                com.android.billingclient.api.e.a_2 quickParams = new com.android.billingclient.api.e.a_2();
                // An empty list or mixed types throw IllegalArgumentException before any query is
                // sent.
                if (productList == null || productList.isEmpty()) {
                    throw new IllegalArgumentException("Product list cannot be empty.");
                }
                HashSet productTypes = new HashSet<>();
                l6.a_2 iterator = productList.listIterator(0);
                while (iterator.hasNext()) {
                    com.android.billingclient.api.e.b_2 product = (com.android.billingclient.api.e.b_2) iterator.next();
                    // "play_pass_subs" is left out of the type count, so it can sit beside one
                    // other type.
                    if (!"play_pass_subs".equals(product.b)) {
                        productTypes.add(product.b);
                    }
                }
                if (productTypes.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }
                quickParams.a = zzu.zzj(productList);
                com.android.billingclient.api.e params = new com.android.billingclient.api.e(quickParams);

                com.android.billingclient.api.a_2 billingClient_2 = manager.billingClient;
                // Each refusal below still hands the callback an empty list, so it is not left
                // waiting.
                ProductDetailsCallback productDetailsListener = new ProductDetailsCallback(2, manager, hasForceRefresh);

                if (!billingClient_2.w()) {
                    billingClient_2.f.b(androidx.activity.n_2.D(2, 7, com.android.billingclient.api.f_2.k));
                    productDetailsListener.b(new ArrayList<>());
                } else if (!billingClient_2.q) {
                    zzb.zzj("BillingClient", "Querying product details is not supported.");
                    billingClient_2.f.b(androidx.activity.n_2.D(20, 7, com.android.billingclient.api.f_2.p));
                    productDetailsListener.b(new ArrayList<>());
                } else if (billingClient_2.E(new i2.w_2(billingClient_2, params, productDetailsListener, 1), 30000L,
                        new i2.p_2(0, billingClient_2, productDetailsListener), billingClient_2.A()) == null) {
                    // Reached when E returns null. C() supplies the result to log, and the
                    // callback still gets an empty list.
                    com.android.billingclient.api.c_2 failure = billingClient_2.C();
                    billingClient_2.f.b(androidx.activity.n_2.D(25, 7, failure));
                    productDetailsListener.b(new ArrayList<>());
                }
            } else {
                // Product details are not supported: query SKU details instead
                BillingManager manager = client;
                boolean hasForceRefresh = forceRefresh;

                // The fallback uses the same two ids, passed as a copy. Refusals here report null
                // rather than an empty list, so SkuDetailsCallback has to accept null.
                ArrayList skuList = new ArrayList<>();

                skuList.add("ezbuzzer_remove_ads");
                skuList.add("ezbuzzer_pro_premium");

                ArrayList inappSkuDetailsList = new ArrayList<>(skuList);
                com.android.billingclient.api.a_2 billingClient_2 = manager.billingClient;
                SkuDetailsCallback skuDetailsListener = new SkuDetailsCallback(2, manager, hasForceRefresh);

                if (!billingClient_2.w()) {
                    billingClient_2.f.b(androidx.activity.n_2.D(2, 8, com.android.billingclient.api.f_2.k));
                    skuDetailsListener.b(null);
                } else if (TextUtils.isEmpty("inapp")) {
                    zzb.zzj("BillingClient", "Please fix the input params. SKU type can't be empty.");
                    billingClient_2.f.b(androidx.activity.n_2.D(49, 8, com.android.billingclient.api.f_2.e));
                    skuDetailsListener.b(null);
                } else if (billingClient_2.E(new i2.o_2(billingClient_2, "inapp", inappSkuDetailsList, skuDetailsListener), 30000L,
                        new i2.u_2(billingClient_2, skuDetailsListener, 0), billingClient_2.A()) == null) {
                    com.android.billingclient.api.c_2 failure = billingClient_2.C();
                    billingClient_2.f.b(androidx.activity.n_2.D(25, 8, failure));
                    skuDetailsListener.b(null);
                }
            }
        }
    }

    @Override
    public void b() {}

}
