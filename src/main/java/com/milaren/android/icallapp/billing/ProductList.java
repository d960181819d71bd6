/*
 * One process-wide list of purchasable products, shared by the billing service that fills it and
 * the screens that display and look up products.
 */
package com.milaren.android.icallapp.billing;

import com.milaren.android.icallapp.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProductList extends ArrayList<Product> {
    private static final long serialVersionUID = 1L;

    private static ProductList instance;

    private Settings settings;

    private List<String> availableProductIds = new ArrayList<String>();

    private ProductList(final Settings settings) {
        this.settings = settings;
    }

    /**
     * Only the settings passed on the first call are kept; later calls return the same instance
     * and ignore their argument.
     */
    public static ProductList getInstance(final Settings settings) {
        if (instance == null) {
            instance = new ProductList(settings);
        }

        return instance;
    }

    @Override
    public boolean add(final Product product) {
        // The reserved test product is left out of production builds
        if (settings.isProductionBuild() && product.getId().equals("android.test.purchased")) {
            // Returning false follows the List.add convention for a list left unchanged.
            return false;
        } else {
            return super.add(product);
        }
    }

    /**
     * Linear search by ID that returns the first match, or null when nothing matches, including
     * when the list is empty.
     */
    public Product get(final String productId) {
        Product prod = null;

        Iterator<Product> iterator = iterator();
        while (iterator.hasNext()) {
            prod = iterator.next();

            if (prod.getId().equals(productId)) {
                break;
            } else {
                prod = null;
            }
        }
        return prod;
    }
}
