/*
 * Lists the purchasable products and opens the detail screen for the one tapped. Each start binds
 * an adapter to the shared ProductList and registers with the billing binder. Because the adapter
 * wraps that same list object, a product-list-loaded event only needs notifyDataSetChanged to show
 * products the service added in the background. Purchase results are ignored on this screen.
 */
package com.milaren.android.icallapp.billing;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.milaren.android.R;
import com.milaren.android.icallapp.BaseListActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.utils.Log;

public class PurchaseActivity extends BaseListActivity implements SellingService.SellingServiceListener {
    private static final String logTag = "iCall.PurchaseActivity";

    private ProductAdapter prodAdapter;

    private SellingService.SellingServiceBinder billingService;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (Log.isLoggable(logTag, android.util.Log.INFO)) {
            Log.i(logTag, "PurchaseActivity onCreate");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing_product_list_pane);

        final ViewGroup productListPane = (ViewGroup) findViewById(R.id.billingProductListPane);
        initNavBar(productListPane, R.id.navExtras);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter is set before registering, so a load event that arrives right after
        // registration finds prodAdapter non-null.
        populateProductList();

        final ICallApplication iCallApp = (ICallApplication) getApplication();
        billingService = iCallApp.getBillingService();
        billingService.addSellingServiceListener(this);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        billingService.removeSellingServiceListener(this);

        super.onStop();
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long selectedId) {
        Object item = getListAdapter().getItem(position);

        if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
            Log.d(logTag,"onListItemClick: item = " + item);
        }

        // The cast holds because the adapter is built over Product items only.
        Product product = (Product) item;

        // Only the product ID travels in the intent; ProductActivity looks the product up again in
        // the shared list.
        navBar.getActivityManager().startActivity(new ProductIntent(iCallApp, product.getId()));
    }

    public void populateProductList() {
        final ICallApplication iCallApp = (ICallApplication) getApplication();

        final ProductList prodList = ProductList.getInstance(iCallApp.getSettings());
        // ArrayAdapter writes each Product's string form into the productTitle view of every row.
        prodAdapter = new ProductAdapter(this, R.layout.billing_product_list_row, R.id.productTitle, prodList);
        setListAdapter(prodAdapter);
    }

    @Override
    public void onPurchaseComplete(SellingEvent event) {
        // We don't care about this
    }

    @Override
    public void onProductListLoaded(SellingEvent event) {
        // The list changed in place, so the ListView only needs to redraw from the adapter.
        prodAdapter.notifyDataSetChanged();
    }
}
