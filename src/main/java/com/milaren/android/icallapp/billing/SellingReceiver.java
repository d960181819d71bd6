/*
 * Relays each billing broadcast to SellingService as a started-service intent that carries the
 * broadcast's extras.
 */
package com.milaren.android.icallapp.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milaren.android.utils.Log;

/**
 * Hands the Market's billing broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED) to SellingService.
 */
public class SellingReceiver extends BroadcastReceiver {
    private static final String logTag = "iCall.SellingReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag, "onReceive: action = " + action);
        }

        final Intent serviceIntent = new Intent(context, SellingService.class);
        // Only IN_APP_NOTIFY is renamed, to the action under which the service asks for purchase
        // details; RESPONSE_CODE and PURCHASE_STATE_CHANGED keep their own actions.
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            serviceIntent.setAction("com.example.subscriptions.GET_PURCHASE_INFORMATION");
        } else {
            serviceIntent.setAction(action);
        }
        // All extras are copied, so the service sees the Market's fields unchanged.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
