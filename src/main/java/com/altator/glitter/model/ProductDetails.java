/*
 * Describes a purchasable product with id, title, description, formatted and numeric price and
 * currency, and can hold a SkuDetails from the billing library. Java serialization runs through
 * the custom writeObject and readObject pair, which write and read the same six values in one
 * fixed order; the SkuDetails is not among them.
 */
package com.altator.glitter.model;

import com.android.billingclient.api.SkuDetails;

import java.io.IOException;
import java.io.Serializable;

public class ProductDetails implements Serializable {

    public String productId;
    public String title;
    public String description;
    public String productPriceFormatted;
    /**
     * Package-private and set by neither constructor, so it stays null until setSkuDetails is
     * called, and is null on any deserialized copy.
     */
    SkuDetails skuDetails;
    public String currencyCode;
    public double priceAmount;

    /**
     * Starts every string as empty and the price at 0, so a fresh instance returns no null string.
     */
    public ProductDetails(){
        productId = "";
        title = "";
        description = "";
        productPriceFormatted = "";
        currencyCode = "";
        priceAmount = 0;
    }

    public ProductDetails(String productId, String title, String description, String productPriceFormatted, String currencyCode, double priceAmount) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.productPriceFormatted = productPriceFormatted;
        this.currencyCode = currencyCode;
        this.priceAmount = priceAmount;
    }


    /**
     * Reads five strings and then one double in the order writeObject wrote them; a field added to
     * one method must go into the other at the same position, or the stream is misread.
     */
    private void readObject(java.io.ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        productId = (String) in.readObject();
        title = (String) in.readObject();
        description = (String) in.readObject();
        productPriceFormatted = (String) in.readObject();
        currencyCode = (String) in.readObject();
        priceAmount = in.readDouble();
    }

    private void writeObject(java.io.ObjectOutputStream out)
            throws IOException {
        out.writeObject(productId);
        out.writeObject(title);
        out.writeObject(description);
        out.writeObject(productPriceFormatted);
        out.writeObject(currencyCode);
        out.writeDouble(priceAmount);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductPriceFormatted() {
        return productPriceFormatted;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getTitle() {
        return title;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPriceAmount(double priceAmount) {
        this.priceAmount = priceAmount;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductPriceFormatted(String productPriceFormatted) {
        this.productPriceFormatted = productPriceFormatted;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Joins id, title and price with tabs and ends with a tab, e.g. id gold, title Gold pack
        // and price 1.99 give gold<tab>Gold pack<tab>1.99<tab>.
        return productId + "\t" + title + "\t" + priceAmount + "\t";
    }
}
