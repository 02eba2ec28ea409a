/*
 * Two sku-keyed maps that IabHelper's inventory query fills and the game then reads. A later entry
 * for the same sku replaces the earlier one, and the getters return null for an unknown sku.
 */
package com.support.checkout.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and sku details, by sku, as one inventory query found them.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
