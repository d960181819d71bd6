/*
 * Builds each row of the product list. The base ArrayAdapter inflates the row layout and writes
 * the item's string form into the title view, then the description, dollar price and optional icon
 * are filled in from the same Product.
 */
package com.milaren.android.icallapp.billing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.icallapp.BaseListActivity;

import java.util.List;

class ProductAdapter extends ArrayAdapter<Product> {
    public ProductAdapter(final BaseListActivity ctx, final int resource, final int textViewResourceId, final List<Product> objects) {
        super(ctx, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // super.getView reuses convertView when one is given, so every field below is set on each
        // call to replace values left by a previously shown product.
        ViewGroup viewGroup = (ViewGroup) super.getView(position, convertView, parent);

        Product product = getItem(position);

        TextView descView = (TextView) viewGroup.findViewById(R.id.productDesc);
        descView.setText(product.getDescription() != null ? product.getDescription() : "");

        TextView priceView = (TextView) viewGroup.findViewById(R.id.productPrice);
        final String priceStr = "$" + product.getPrice().toString();
        priceView.setText(priceStr);

        // Product icon
        final ImageView iconView = (ImageView) viewGroup.findViewById(R.id.productIcon);

        if (product.getImage() != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(product.getImage());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not a product has an image; visibility is set in both branches because rows are
            // recycled.
            iconView.setVisibility(View.INVISIBLE);
        }

        return viewGroup;
    }
}
