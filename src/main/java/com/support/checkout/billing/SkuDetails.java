/*
 * Parses the JSON once in the constructor, which is the only place malformed input throws. Each
 * getter then reads its field through an opt call, so a missing field gives an empty string or 0.
 */
package com.support.checkout.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one sku, read from the billing service's JSON.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    /**
     * The price in millionths of the currency unit, so 0.99 reads as 990000.
     */
    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }
}
