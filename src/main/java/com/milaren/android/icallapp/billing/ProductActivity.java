/*
 * Shows one purchasable product and starts its purchase. onStart reads the product ID from the
 * launching intent through ProductIntent and looks the product up in the shared ProductList. It
 * then fills in the title, price, icon and HTML brochure, and registers this screen with the app's
 * billing binder; onStop unregisters it. Tapping the activate button asks the binder for a
 * purchase and sends the pending intent it returns. When the service later reports the outcome, a
 * status heading replaces the brochure and an alert plays a success or failure sound.
 */
package com.milaren.android.icallapp.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.common.alerts.Alert;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.SoundType;
import com.milaren.android.icallapp.BaseActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.utils.Log;

/**
 * An activity which displays the purchase screen for a single in-app
 * product.
 *
 */
public class ProductActivity extends BaseActivity implements View.OnClickListener,
        SellingService.SellingServiceListener {
    private static final String logTag = "iCall.ProductActivity";

    /**
     * Set in onStart and read by onClick, so a click uses the product resolved at the latest
     * start.
     */
    private Product product;
    /**
     * Kept so onPurchaseComplete can overwrite the brochure with the result message.
     */
    private WebView brochureView;
    /**
     * Held from onStart so onStop removes the listener from the same binder it was added to.
     */
    private SellingService.SellingServiceBinder billingService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
            Log.i(logTag, "ProductActivity onCreate");
        }

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.billing_product_pane);

        final ViewGroup productPane = (ViewGroup) findViewById(R.id.billingProductPane);
        initNavBar(productPane, R.id.navExtras);

        // Set the OnClickListener for the purchase button
        Button activateButton = (Button) findViewById(R.id.buttonActivate);
        activateButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final ICallApplication iCallApp = (ICallApplication) getApplication();
        billingService = iCallApp.getBillingService();
        // Registering here and unregistering in onStop limits service events to the time this
        // screen is started.
        billingService.addSellingServiceListener(this);

        final Intent intent = getIntent();
        final ProductIntent productIntentWrap = new ProductIntent(iCallApp, intent);
        final String productId = productIntentWrap.getProductId();

        final ProductList productList = ProductList.getInstance(iCallApp.getSettings());
        // The ID must already be in the shared list, which the service fills on a background
        // thread; get returns null for an ID it does not hold.
        product = productList.get(productId);

        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
            Log.i(logTag, "onStart: product = " + product);
        }

        final ViewGroup productPane = (ViewGroup) findViewById(R.id.billingProductPane);

        TextView titleView = (TextView) productPane.findViewById(R.id.textViewTitle);
        titleView.setText(product.getTitle());

        TextView priceView = (TextView) productPane.findViewById(R.id.textViewPrice);
        // The text is a dollar sign followed by the price value's own toString, with no currency
        // formatting.
        final String priceStr = "$" + product.getPrice().toString();
        priceView.setText(priceStr);

        final Button button = (Button) productPane.findViewById(R.id.buttonActivate);

        final String titleStr = product.getTitle();
        button.setText("Activate " + titleStr);

        final Drawable sendDrawable = button.getBackground();
        // In ARGB the 0x88 alpha makes the green roughly half transparent, and SRC_ATOP draws the
        // tint only over the background's non-transparent pixels, so the button keeps its shape.
        int color = 0x8800FF00; // semi-transparent green
        sendDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Without an image, the icon view keeps whatever the layout gives it.
        if (product.getImage() != null) {
            final ImageView iconView = (ImageView) productPane.findViewById(R.id.imageViewProductIcon);
            iconView.setImageBitmap(product.getImage());
        }

        String brochure = product.getBrochure();
        // A missing brochure becomes an empty string, so loadData always receives a string.
        if (brochure == null) {
            brochure = "";
        }
        brochureView = (WebView) productPane.findViewById(R.id.textViewBrochure);
        brochureView.loadData(brochure, "text/html", null);
    }

    @Override
    protected void onStop() {
        // Mirrors the registration in onStart; without it the service would keep calling back into
        // a stopped activity.
        billingService.removeSellingServiceListener(this);

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Clicking the app icon in the action bar goes back up to the product list.
            navBar.getActivityManager().startActivity(PurchaseActivity.class);

            // Finishing here keeps the product screen from staying in the back stack underneath
            // the list.
            finish();

            retVal = true;
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return retVal;
    }

    /**
     * Builds the purchase request from the product resolved in onStart; the result of the sale
     * comes back later through onPurchaseComplete, not here.
     */
    @Override
    public void onClick(final View v) {
        final ICallApplication iCallApp = (ICallApplication) getApplication();
        final SellingService.SellingServiceBinder billingService = iCallApp.getBillingService();
        // The response carries a pending intent only when the market returned one for this
        // product.
        final SellingResponse resp = billingService.requestPurchase(product.getId());

        try {
            // Sending the pending intent hands control to the store's purchase screen.
            resp.getPendingIntent().send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent is only logged, and the user sees nothing.
            Log.w(logTag, "ProductActivity.onClick - CanceledException", e);
        }
    };

    /**
     * Called from the service's broadcast for SUCCESS and FAILURE events; any type other than
     * SUCCESS is shown as unsuccessful.
     */
    @Override
    public void onPurchaseComplete(final SellingEvent event) {
        String s;

        if (event.getType() == SellingEvent.Type.SUCCESS) {
            // product has been purchased successfully
            s = "Purchase has been completed";
        } else {
            // handle problems with the purchase request
            s = "Purchase unsuccessful";
        }

        final String html = "<html><body><h2>" + s + "</h2></body></html>";
        brochureView.loadData(html, "text/html", null);

        // Final copy so the anonymous Runnable can capture the message.
        final String msg = s;
        // The broadcast can arrive on the service's worker thread, so the alert is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertManager alertMgr = AlertManager.getInstance(ProductActivity.this);

                final SoundType type = event.getType() == SellingEvent.Type.SUCCESS ? SoundType.SOUND_SUCCESS : SoundType.SOUND_FAILURE;
                final Alert alert = alertMgr.createAlert(msg, type);
                alert.present();
            }
        });
    }

    @Override
    public void onProductListLoaded(SellingEvent event) {
        // We don't care here
    }
}
