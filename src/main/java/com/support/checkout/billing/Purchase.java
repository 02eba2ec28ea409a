package com.support.checkout.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the billing service's purchase data after its signature is verified.
 */
public class Purchase {
    private final String itemType;
    private final JSONObject json;

    public Purchase(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = new JSONObject(json);
    }

    /**
     * IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS.
     */
    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getToken() {
        return json.optString("purchaseToken");
    }
}
