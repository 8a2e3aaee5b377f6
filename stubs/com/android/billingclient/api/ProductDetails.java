// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api): never handed out, the store sells nothing here.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String title;

    private ProductDetails(String productId, String title) {
        this.productId = productId;
        this.title = title;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }
}
