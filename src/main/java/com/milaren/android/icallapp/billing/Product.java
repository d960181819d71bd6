/*
 * Mutable bean for one sellable item, filled through setters and cached in ApiClient under its ID.
 */
package com.milaren.android.icallapp.billing;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An in-app product for sale.
 */
public class Product {
    public enum Type {
        IN_APP,
        SUBSCRIPTION
    }

    /**
     * ApiClient.setProduct stores the product under this key, so set it before caching the
     * product.
     */
    private String id;
    private String title;
    private String description;
    /**
     * Unless setType is called, a product is a one-time in-app item.
     */
    private Type type = Type.IN_APP;
    /**
     * Boxed so that a product whose price was never set reads as null rather than 0.
     */
    private Float price;
    private Bitmap image;
    private String brochure;

    public Product(final Context context) {
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        this.type = type;
    }
    public Float getPrice() {
        return price;
    }
    /**
     * Takes a primitive, so once a price is set it can't be cleared back to null.
     */
    public void setPrice(float price) {
        this.price = price;
    }
    public Bitmap getImage() {
        return image;
    }
    public void setImage(Bitmap image) {
        this.image = image;
    }
    public String getBrochure() {
        return brochure;
    }
    public void setBrochure(String brochure) {
        this.brochure = brochure;
    }

    // The product list row shows this.
    @Override
    public String toString() {
        // Null while no title has been set.
        return title;
    }
}
