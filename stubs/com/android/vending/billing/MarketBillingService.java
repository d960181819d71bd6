// Stand-in for the Android Market's in-app billing service (version 2), in memory.
// Purchases end unpaid unless a test calls setPaid(true).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers billing requests from static state: a purchase records its item under a new request ID
 * and returns a PendingIntent for the purchase screen, whose endPurchase broadcasts the result by
 * setPaid; purchase information is broadcast only for recorded items among the IDs asked, and
 * confirmed IDs are dropped.
 */
public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static boolean paid = false;
    private static long lastRequestId = 0;

    // Item IDs of purchases under way and of paid ones not yet confirmed, by request ID (= notification ID)
    private static final Map<Long, String> items = new HashMap<Long, String>();

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Bundle answer(Bundle request) {
        final String method = request.getString("BILLING_REQUEST");
        final long requestId = ++lastRequestId;
        final Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);

        if ("REQUEST_PURCHASE".equals(method)) {
            items.put(requestId, request.getString("ITEM_ID"));
            final Intent screen = new Intent(this, MarketPurchaseActivity.class);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            screen.putExtra("request_id", requestId);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, (int) requestId, screen,
                    PendingIntent.FLAG_IMMUTABLE));
        } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
            sendPurchaseState(request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
                items.remove(Long.valueOf(notifyId));
            }
        }
        return response;
    }

    private void sendPurchaseState(long nonce, String[] notifyIds) {
        final JSONObject data = new JSONObject();
        try {
            final JSONArray orders = new JSONArray();
            for (String notifyId : notifyIds) {
                final String itemId = items.get(Long.valueOf(notifyId));
                if (itemId != null) {
                    // Each recorded item is reported as purchased (state 0), never canceled or
                    // refunded, with its notification ID reused as order ID.
                    orders.put(new JSONObject().put("notificationId", notifyId).put("orderId", notifyId)
                            .put("packageName", getPackageName()).put("productId", itemId)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
                }
            }
            data.put("nonce", nonce).put("orders", orders);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        final Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.putExtra("inapp_signed_data", data.toString());
        intent.putExtra("inapp_signature", ""); // the stand-in holds no Market key to sign with
        broadcast(this, intent);
    }

    // The purchase screen has ended: answers the request, and for a paid one notifies the purchase.
    static void endPurchase(Context ctx, long requestId) {
        final Intent response = new Intent("com.android.vending.billing.RESPONSE_CODE");
        response.putExtra("request_id", requestId);
        response.putExtra("response_code", paid ? RESULT_OK : RESULT_USER_CANCELED);
        broadcast(ctx, response);

        if (paid) {
            final Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
            notify.putExtra("notification_id", String.valueOf(requestId));
            broadcast(ctx, notify);
        } else {
            items.remove(requestId);
        }
    }

    private static void broadcast(Context ctx, Intent intent) {
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }
}
