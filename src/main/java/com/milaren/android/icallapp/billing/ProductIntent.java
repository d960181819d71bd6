/*
 * Builds and reads intents that open ProductActivity, carrying the product ID as a string extra
 * under one key shared by sender and receiver.
 */
package com.milaren.android.icallapp.billing;

import android.content.Context;
import android.content.Intent;

import com.milaren.android.common.IntentWrapper;

public class ProductIntent extends IntentWrapper {
    private static final String EXTRA_PRODUCT_ID = "iCall.ProductIntent.extra.PRODUCT_ID";

    public ProductIntent(final Context context) {
        super(context, ProductActivity.class);
    }

    /**
     * Wraps an existing intent, such as the one ProductActivity was started with, so getProductId
     * can read it.
     */
    public ProductIntent(final Context context, final Intent intent) {
        super(context, ProductActivity.class, intent);
    }

    public ProductIntent(final Context context, final String productId) {
        super(context, ProductActivity.class);

        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
    }

    public String getProductId() {
        // Null when the extra is absent, as with intents made by the context-only constructor.
        final String productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        return productId;
    }
}
