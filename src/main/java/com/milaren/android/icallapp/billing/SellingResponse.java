package com.milaren.android.icallapp.billing;

import android.app.PendingIntent;

/**
 * The response to the request to purchase an in-app product.
 * The pending intent must be sent to proceed with the sale.
 * The request ID can be used to correlate the resulting event
 * for this purchase.
 */
public class SellingResponse {
    /**
     * This stays 0 unless set. requestPurchase always sets it, to the invalid ID when no purchase
     * intent is returned.
     */
    private long requestId;
    /**
     * Null unless the market returned a purchase intent.
     */
    private PendingIntent pendingIntent;
    private int responseCode;

    /**
     * The code is compared against Consts.ResponseCode ordinals, for example
     * RESULT_ERROR.ordinal() for a local failure.
     */
    public SellingResponse(final int responseCode) {
        this.responseCode = responseCode;
    }

    public long getRequestId() {
        return requestId;
    }
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }
    public int getResponseCode() {
        return responseCode;
    }
}
