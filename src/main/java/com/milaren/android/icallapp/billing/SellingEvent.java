package com.milaren.android.icallapp.billing;

/**
 * What SellingService tells its listeners: a purchase ended, or the product list loaded.
 */
public class SellingEvent {
    public enum Type {
        SUCCESS,
        FAILURE,
        PRODUCT_LIST_LOADED
    }

    /**
     * Fixed at construction; an event carries only its type, with no product or purchase data.
     */
    private final Type type;

    public SellingEvent(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
