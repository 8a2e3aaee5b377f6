// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api): one per product id a query asks for, titled from the id; the store sells nothing here.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String title;

    ProductDetails(String productId, String title) {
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
