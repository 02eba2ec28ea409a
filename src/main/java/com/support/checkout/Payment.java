/*
 * Implements PaymentSystem on top of IabHelper for Google Play in-app billing. init must come
 * first: it indexes the configured bills by sku and by consumable or not, then runs IabHelper
 * setup asynchronously. Once setup succeeds it queries sku details, caches them by numeric bill
 * id, builds the prices JSON and reports through the listener. checkout records analytics and
 * launches a purchase flow on the weakly held Activity, and onActivityResult must be forwarded so
 * IabHelper can finish that flow. queryPurchases restores owned items and consumes consumable
 * ones, while getBillInfo, getBillPrices and isReady read the state that init's inventory query
 * fills.
 */
package com.support.checkout;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.android.common.SdkLog;
import com.support.checkout.billing.IabHelper;
import com.support.checkout.billing.IabResult;
import com.support.checkout.billing.Inventory;
import com.support.checkout.billing.Purchase;
import com.support.checkout.billing.SkuDetails;
import com.support.google.SdkConfig;
import com.support.google.analytics.TrackerManager;
import com.support.google.payment.PaymentListener;
import com.support.google.payment.PaymentSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Payment implements
        PaymentSystem {
    /**
     * Held weakly so this object does not keep an Activity alive. checkout fails if it was
     * collected or never set.
     */
    private WeakReference<Activity> activityRef;
    /**
     * gp api client
     */
    private IabHelper checkoutClient;
    /**
     * payment config
     */
    private SdkConfig.PaymentConfig config;
    /**
     * bills prices info json string
     */
    private String billPricesJson = "{}";
    /**
     * bill prices ready
     */
    private boolean inventoryLoaded;

    /**
     * Filled only by init's inventory query and keyed by the bill id parsed from the config key.
     * An id whose sku returned no details has no entry here.
     */
    private SparseArray<SkuDetails> skuDetailsById = new SparseArray<>();

    /**
     * Reverse of config.bills, mapping sku to bill id. If two bills share a sku, the entry
     * iterated last wins.
     */
    private HashMap<String, Integer> idBySku = new HashMap<>();
    /**
     * Sku lists built once in init. A check-all in queryPurchases reuses them as they are.
     */
    private ArrayList<String> consumableSkus = new ArrayList<>();
    private ArrayList<String> nonConsumableSkus = new ArrayList<>();

    @Override
    public void init(Activity activity, SdkConfig.PaymentConfig iapConfig, final PaymentListener listener) {
        // Throws before any state is set, so nothing is initialised without a listener.
        if (listener == null) {
            throw new RuntimeException("pay listener is empty");
        }
        activityRef = new WeakReference<>(activity);
        config = iapConfig;
        for (Map.Entry<String, SdkConfig.PaymentConfig.Bill> entry : config.bills.entrySet()) {
            SdkConfig.PaymentConfig.Bill bill = entry.getValue();
            // Bill keys must be decimal integers. A key of "3" maps to bill id 3, while a
            // non-numeric key throws NumberFormatException out of init.
            idBySku.put(bill.sku, Integer.parseInt(entry.getKey()));
            if (bill.consumable) {
                consumableSkus.add(bill.sku);
            } else {
                nonConsumableSkus.add(bill.sku);
            }
        }

        // The application Context is passed so the billing client does not hold the Activity.
        checkoutClient = new IabHelper(activity.getApplicationContext(), config.publicKey);
        checkoutClient.enableDebugLogging(SdkLog.debug());

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        checkoutClient.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // true here and false in queryPurchases. Only this query reads sku details
                        // from its result.
                        checkoutClient.queryInventoryAsync(true,
                                consumableSkus,
                                nonConsumableSkus, new IabHelper.OnQueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result,
                                                        Inventory inventory) {

                                        if (result.isSuccess()) {
                                            // Set before the loop, so isReady becomes true even if
                                            // no sku returned details.
                                            inventoryLoaded = true;
                                            StringBuffer prices = new StringBuffer("{");
                                            for (Map.Entry<String, SdkConfig.PaymentConfig.Bill> entry : config.bills.entrySet()) {
                                                SdkConfig.PaymentConfig.Bill bill = entry.getValue();

                                                // A failure for one bill is only logged, so the
                                                // other bills still get price entries.
                                                try {
                                                    SkuDetails details = inventory.getSkuDetails(bill.sku);
                                                    if (details != null) {
                                                        // Each entry is "<billId>":<BillInfo JSON> followed
                                                        // by a comma.
                                                        prices.append("\"").append(entry.getKey()).append("\":");
                                                        prices.append(toPriceInfo(details).toJson()).append(",");
                                                        skuDetailsById.put(Integer.parseInt(entry.getKey()), details);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Strips the trailing comma, so {"1":{...}, becomes
                                            // {"1":{...}. If no bill had details the buffer is
                                            // just "{", where lastIndexOf returns -1 rather than
                                            // 0, so nothing is removed and the result is "{}".
                                            int indexOfComma = prices.length() - 1;
                                            if (prices.lastIndexOf(",") == indexOfComma) {
                                                prices.deleteCharAt(indexOfComma);
                                            }
                                            prices.append("}");
                                            billPricesJson = prices.toString();
                                            // The listener hears onPaymentSystemValid before
                                            // onReceiveBillPrices.
                                            listener.onPaymentSystemValid();
                                            listener.onReceiveBillPrices(billPricesJson);
                                        } else {
                                            listener.onPaymentSystemError(result.getResponse(), result.getMessage());
                                        }
                                    }
                                });
                    } catch (Exception | Error e) {
                        // Errors are caught as well. With no billing response code available, the
                        // exception's hashCode is passed as the error code.
                        e.printStackTrace();
                        listener.onPaymentSystemError(e.hashCode(), e.getMessage());
                    }
                } else {
                    listener.onPaymentSystemError(result.getResponse(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Must be forwarded for a flow started by launchPurchase to deliver its result. A
            // failure here is reported as a "payment-fails?" analytics action and is not rethrown.
            checkoutClient.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            TrackerManager.getInstance().trackAction("payment-fails?", "requestCode " + requestCode + " resultCode " + resultCode, e.getMessage(), 0);
        }
    }

    @Override
    public void dispose() {
        try {
            // Any exception, including one raised before init has created the client, is only
            // logged.
            checkoutClient.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkout(int billId, final PaymentListener listener) {
        try {
            // Bills are looked up by the decimal string of the id, matching the config keys parsed
            // in init. An unknown id leaves bill null; the analytics step swallows the resulting
            // exception, but launchPurchase throws and the catch below reports onPaymentFail.
            final SdkConfig.PaymentConfig.Bill bill = config.bills.get(String.valueOf(billId));

            // add to analytics
            try {
                SkuDetails details = skuDetailsById.get(billId);

                if (details != null) {
                    String priceStr = details.getPrice();
                    // Extracts the number from a formatted price: "$1.99" yields "1.99". Because
                    // .* is greedy and \d* may be empty, the match runs from the first digit to
                    // the end of the string. Any parse failure only skips this analytics call.
                    Matcher m = Pattern.compile("(\\d+.*\\d*)").matcher(priceStr);
                    if (m.find()) {
                        priceStr = m.group();
                    }
                    TrackerManager.getInstance().trackCheckout(details.getPriceCurrencyCode(), true, Float.parseFloat(priceStr), bill.sku);
                } else {
                    // With no cached details, the configured price is sent in USD with valid set
                    // to false.
                    TrackerManager.getInstance().trackCheckout("USD", false, bill.price, bill.sku);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            // Runs even when the analytics step above failed.
            launchPurchase(activityRef.get(), billId, bill, listener);
        } catch (final Exception e) {
            e.printStackTrace();
            SdkLog.log("Payment#checkout error: " + e.getMessage() + " \n" + "bill: " + billId);
            if (listener != null) {
                listener.onPaymentFail(billId);
            }
        }
    }

    @Override
    public void queryPurchases(int billId, final PaymentListener listener) {
        // -1 means check every configured sku; any other id checks only that bill.
        boolean doCheckAll = billId == -1;
        try {
            final ArrayList<String> cons;
            final ArrayList<String> non_cons;
            if (doCheckAll) {
                cons = consumableSkus;
                non_cons = nonConsumableSkus;
            } else {
                cons = new ArrayList<>();
                non_cons = new ArrayList<>();
                // An unknown id makes bill null. The resulting exception is caught below and
                // reported through onPaymentFail.
                final SdkConfig.PaymentConfig.Bill bill = config.bills.get(String.valueOf(billId));
                if (bill.consumable) {
                    cons.add(bill.sku);
                } else {
                    non_cons.add(bill.sku);
                }
            }

            this.checkoutClient.queryInventoryAsync(false, cons, non_cons,
                    new IabHelper.OnQueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                            boolean hasPurchases = false;

                            if (result.isSuccess()) {
                                ArrayList<Purchase> consumePurchases = new ArrayList<>();

                                // For a single bill, each sku reports either success or fail. In
                                // check-all mode only owned skus report, plus one
                                // onPaymentFail(-1) if none is owned.
                                for (String cid : cons) {
                                    // Unboxing requires every queried sku to be in idBySku, which
                                    // holds for skus taken from config.bills.
                                    int skuBillId = idBySku.get(cid);
                                    if (inventory.hasPurchase(cid)) {
                                        hasPurchases = true;
                                        consumePurchases.add(inventory.getPurchase(cid));
                                        listener.onPaymentSuccess(skuBillId);
                                    } else {
                                        if (!doCheckAll) {
                                            listener.onPaymentFail(skuBillId);
                                        }
                                    }
                                }

                                try {
                                    // Owned consumables have already been reported as successful,
                                    // and no listener is passed, so nothing waits for the consume
                                    // to finish.
                                    checkoutClient.consumeAll(consumePurchases, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                for (String cid : non_cons) {
                                    int skuBillId = idBySku.get(cid);
                                    if (inventory.hasPurchase(cid)) {
                                        hasPurchases = true;
                                        listener.onPaymentSuccess(skuBillId);
                                    } else {
                                        if (!doCheckAll) {
                                            listener.onPaymentFail(skuBillId);
                                        }
                                    }
                                }

                                // For example, with two configured bills and neither owned, the
                                // listener gets exactly one onPaymentFail(-1).
                                if (doCheckAll && !hasPurchases) {
                                    listener.onPaymentFail(billId);
                                }

                            } else {
                                // A failed query reports a single failure with the requested id,
                                // which is -1 in check-all mode.
                                listener.onPaymentFail(billId);
                            }
                        }
                    });


        } catch (Exception e) {
            // An exception while setting up the query is reported as a failure on the calling
            // thread.
            listener.onPaymentFail(billId);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        // Replaces the Activity that later checkouts launch their flows on.
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public String getBillPrices() {
        return billPricesJson;
    }

    @Override
    public boolean isReady() {
        // True only after init's inventory query succeeded. Stays false if setup or the query
        // failed.
        return inventoryLoaded;
    }

    @Override
    public BillInfo getBillInfo(int billId) {

        try {
            // Null when init's query returned no details for this id or has not finished yet.
            final SkuDetails details = skuDetailsById.get(billId);
            if (details == null) {
                return null;
            }
            return toPriceInfo(details);
        } catch (Exception | Error e) {
            return null;
        }
    }

    @NonNull
    private BillInfo toPriceInfo(final SkuDetails details) {
        return new BillInfo() {
            @Override
            public String getId() {
                return details.getSku();
            }

            @Override
            public String getType() {
                return details.getType();
            }

            @Override
            public String getPrice() {
                return details.getPrice();
            }

            @Override
            public long getPriceAmountMicros() {
                return details.getPriceAmountMicros();
            }

            @Override
            public String getCurrency() {
                return details.getPriceCurrencyCode();
            }

            @Override
            public String getTitle() {
                return details.getTitle().trim();
            }

            @Override
            public String getDescription() {
                return details.getDescription().trim();
            }

            @Override
            public String toJson() {
                // price_amount converts micros to units; for example, 1990000 micros gives 1.99.
                return "{\"id\":\"" +
                        getId() +
                        "\", \"type\":\"" +
                        getType() +
                        "\", \"price\":\"" +
                        getPrice() +
                        "\", \"price_amount\":" +
                        getPriceAmountMicros() / 1000000f +
                        ", \"currency\":\"" +
                        getCurrency() +
                        "\", \"title\":\"" +
                        getTitle() +
                        "\", \"desc\":\"" +
                        getDescription() +
                        "\"}";
            }
        };
    }

    private void launchPurchase(Activity activity, final int billId, final SdkConfig.PaymentConfig.Bill bill, final PaymentListener buyListener) throws Exception {
        // Throwing here sends checkout to its catch, which reports onPaymentFail.
        if (activity == null) {
            throw new RuntimeException("activity is null");
        }

        SdkLog.log("Payment#checkout launch... " + billId);
        IabHelper.OnPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result,
                                Purchase purchase) {

                // Success is reported before consuming, so the caller hears it even if the consume
                // fails.
                if (result.isSuccess()) {
                    // success
                    buyListener.onPaymentSuccess(billId);

                    // consume
                    if (bill.consumable) {
                        try {
                            // Only consumable bills are consumed so they can be bought again.
                            // Non-consumable bills, bought through the subscription flow, stay
                            // owned.
                            checkoutClient.consume(purchase, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // add to analytics
                    try {
                        // details is null if init's query lacked this bill. The resulting
                        // exception is caught and only skips analytics.
                        hideLoading();
                        SkuDetails details = skuDetailsById.get(billId);
                        String priceStr = details.getPrice();
                        Matcher m = Pattern.compile("(\\d+.*\\d*)").matcher(priceStr);
                        if (m.find()) {
                            priceStr = m.group();
                        }
                        TrackerManager.getInstance().trackPurchase(bill.sku, Float.parseFloat(priceStr), details.getPriceCurrencyCode());

                        // Subscription purchases are tracked a second time as a subscription, with
                        // their order id.
                        if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
                            TrackerManager.getInstance().trackSubscription(bill.sku, purchase.getOrderId(), details.getPriceCurrencyCode(), Float.parseFloat(priceStr));
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                } else {
                    // fail
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        // user canceled
                        buyListener.onPaymentCanceled(billId);
                    } else if (result.getResponse() == 7) {
                        // For a consumable with no purchase object, queryPurchases resolves
                        // ownership and reports on its own. Otherwise a consumable is consumed,
                        // and success is reported in both cases.
                        hideLoading();
                        // item already owned
                        if (bill.consumable) {
                            if (purchase == null) {
                                // Returns here so success is not reported a second time.
                                queryPurchases(billId, buyListener);
                                return;
                            }
                            try {
                                checkoutClient.consume(purchase, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        buyListener.onPaymentSuccess(billId);
                    } else {
                        // Any other non-success response is reported as a plain failure.
                        buyListener.onPaymentFail(billId);
                    }
                }
            }
        };

        if (bill.consumable) {
            // Consumable bills use the one-time purchase flow and all others use the subscription
            // flow, each with its own request code.
            checkoutClient.launchPurchaseFlow(activity, bill.sku, 44975, onIabPurchaseFinishedListener);
        } else {
            checkoutClient.launchSubscriptionPurchaseFlow(activity, bill.sku, 44976, onIabPurchaseFinishedListener);
        }
    }

    private void hideLoading() {
        // SdkConfig may have no loadingView, in which case hiding is skipped.
        if (SdkConfig.getInstance().loadingView != null) {
            SdkConfig.getInstance().loadingView.hide();
        }
    }
}
