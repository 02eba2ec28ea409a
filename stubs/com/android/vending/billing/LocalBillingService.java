/*
 * STAND-IN for Google Play's billing service itself (not rebuilt): a local Binder that answers as
 * a store where nothing is bought. It owns nothing and its buy intent leads to no purchase; only a
 * test's own calls give it catalogue entries, owned purchases or a signing key. Hand it to the
 * bind as a device would (under Robolectric: ShadowApplication's
 * setComponentNameAndServiceForBindServiceForIntent).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBillingService extends IInAppBillingService.Stub {
    private final Context context;
    /** sku to {type, details JSON} */
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();
    /** purchase token to {type, sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey signingKey;

    public LocalBillingService(Context context) {
        this.context = context;
    }

    public synchronized void addSku(String type, String sku, String price, long micros, String currency, String title)
            throws JSONException {
        catalogue.put(sku, new String[]{type, new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", currency)
                .put("title", title).put("description", title).toString()});
    }

    public synchronized void setSigningKey(PrivateKey key) {
        signingKey = key;
    }

    /**
     * Makes sku owned, signed with the signing key (unsigned without one), and returns the result
     * data that Play's purchase screen would hand back for it.
     */
    public synchronized Intent addPurchase(String type, String sku) throws JSONException, GeneralSecurityException {
        String token = sku + "." + System.nanoTime();
        String data = new JSONObject().put("orderId", "order." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        String signature = "";
        if (signingKey != null) {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }
        owned.put(token, new String[]{type, sku, data, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] entry = catalogue.get(sku);
            if (entry != null && entry[0].equals(type)) {
                details.add(entry[1]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        // 4: item unavailable
        answer.putInt("RESPONSE_CODE", catalogue.containsKey(sku) ? 0 : 4);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                skus.add(purchase[1]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8: item not owned
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
