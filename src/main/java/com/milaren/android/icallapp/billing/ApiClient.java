package com.milaren.android.icallapp.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the products known so far, by product ID.
 */
public class ApiClient {
    private final Map<String, Product> products = new HashMap<String, Product>();

    public synchronized Product getProduct(final String productId) {
        return products.get(productId);
    }

    public synchronized void setProduct(final Product product) {
        // A product with an ID already stored replaces the old one; a null product throws.
        products.put(product.getId(), product);
    }
}
