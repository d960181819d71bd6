// Stand-in for the Android Market's purchase screen: the buyer leaves it at once, and the
// purchase ends paid or unpaid as MarketBillingService.setPaid says.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class MarketPurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketBillingService.endPurchase(this, getIntent().getLongExtra("request_id", -1));
        finish();
    }
}
