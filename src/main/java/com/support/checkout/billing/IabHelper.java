/*
 * Binds once to the Play billing service through startSetup and then keeps that binding for
 * queries, purchases and consumes, each of which throws IllegalStateException until setup succeeds
 * and again after dispose. Inventory queries and consumes each start a new thread and post their
 * listener calls through mainHandler. The purchase flow runs through an activity result instead:
 * launch saves the request code, item type and listener, and the Activity must pass its
 * onActivityResult arguments to handleActivityResult to finish it. On both paths, purchase data is
 * kept only when its signature verifies against the public key given to the constructor.
 */
package com.support.checkout.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of Google Play's in-app billing service, version 3. Queries and consumes run off the main
 * thread; every listener is called on the main thread.
 */
public class IabHelper {
    /**
     * These are codes the billing service itself returns; the helper compares responses only
     * against OK and passes any other value on unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also uses this code when binding fails or yields no service.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * These codes are the helper's own failures; they are negative, unlike the service's codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * These item types are passed to service calls and stored on each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * Holds the application context, so the binding is not tied to the Activity that created the
     * helper and the helper does not keep that Activity.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Carries the results of the worker threads to listeners on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Set only when setup succeeds and cleared by dispose and on disconnect; always read through
     * service().
     */
    private IInAppBillingService service;
    /**
     * Kept so that dispose can unbind; it stays null when binding failed.
     */
    private ServiceConnection serviceConn;
    /**
     * Written when the service connects; while it is false, the inventory query skips both
     * subscription steps.
     */
    private boolean subscriptionsSupported;

    /**
     * These three fields hold the state of one pending purchase flow, and a second launch before
     * the first result overwrites all three.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey the app's RSA public key (base64 X.509), which every purchase's
     *                        signature must verify against
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // ServiceConnection callbacks arrive on the main thread, so the setup listener is called
        // there.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    if (connected == null) {
                        // Stub.asInterface returns null for a null binder.
                        result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service.");
                    } else {
                        String packageName = context.getPackageName();
                        // Only the in-app check decides the setup result. The subscriptions check
                        // just sets subscriptionsSupported, so a device without subscriptions
                        // still sets up.
                        result = new IabResult(connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP),
                                "Billing v3 support.");
                        subscriptionsSupported = connected.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                                == BILLING_RESPONSE_RESULT_OK;
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup failed: " + e);
                }
                // After a failed check, service stays null and every later call throws through
                // service().
                service = result.isSuccess() ? connected : null;
                log("Setup finished: " + result.getMessage());
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls throw until the service connects again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package makes the intent explicit, so only the Play Store app can take the
        // binding.
        intent.setPackage("com.android.vending");
        // When the bind fails, the listener is called at once on the caller's thread, and
        // serviceConn is cleared so that dispose does not unbind a connection that never formed.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinds only when a bind happened. Clearing purchaseListener makes a late activity
        // result return false from handleActivityResult.
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Reads owned purchases of both types and, when querySkuDetails is set, the details of the
     * given skus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> inappSkus,
                                    final List<String> subsSkus, final OnQueryInventoryFinishedListener listener) {
        // Read on the calling thread, so a helper that is not set up throws here rather than
        // inside the worker thread.
        final IInAppBillingService billing = service();
        new Thread(() -> {
            final Inventory inventory = new Inventory();
            IabResult result;
            try {
                // Each step runs only while the previous one returned OK, so the first non-OK code
                // becomes the result and the inventory keeps what the earlier steps added. For
                // example, a non-zero code from the subscription purchase query skips both detail
                // queries, and that code is reported.
                int response = queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                    response = queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                }
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, inappSkus);
                }
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && subscriptionsSupported) {
                    response = querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, subsSkus);
                }
                result = new IabResult(response, "Inventory refresh.");
            } catch (RemoteException | JSONException e) {
                // Malformed purchase or detail JSON is reported with the remote-exception code,
                // the same as a failed service call.
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
            }
            // Copied to a final local so that the posted lambda can capture it.
            final IabResult done = result;
            // The listener gets the inventory even on failure, possibly partly filled.
            mainHandler.post(() -> listener.onQueryInventoryFinished(done, inventory));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener) throws RemoteException, IntentSender.SendIntentException {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnPurchaseFinishedListener listener) throws RemoteException, IntentSender.SendIntentException {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launch(Activity activity, String sku, String itemType, int requestCode,
                        OnPurchaseFinishedListener listener) throws RemoteException, IntentSender.SendIntentException {
        // The empty string is the developer payload. A non-OK answer reaches the listener
        // synchronously and leaves the pending flow state untouched.
        Bundle buy = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
        int response = responseCode(buy);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
            return;
        }
        PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
        // Saved before the intent starts so that handleActivityResult can match the request code
        // and tag the purchase with its type.
        this.requestCode = requestCode;
        purchasingItemType = itemType;
        purchaseListener = listener;
        // The outcome arrives in the Activity's onActivityResult, not in this helper.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * Finishes the purchase flow that requestCode belongs to. Returns false for other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and results that arrive after dispose or after this flow already
        // reported, are left to the caller.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each flow reports once, and a listener that starts
        // a new purchase keeps its new listener set.
        purchaseListener = null;
        // A missing data intent gets OK here only as a placeholder; the branches below report it
        // as an unknown response unless the user cancelled.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : responseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // Cancellation is checked first, so it wins even when the data carries an error code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Data that fails verification never becomes a Purchase; the listener gets a null
            // purchase and the verification code.
            if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchasingItemType, purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        log("Purchase finished: " + result.getMessage());
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    public void consume(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Adapts the single listener to the batch one; with one purchase, results.get(0) is its
        // result. A null listener means no callback at all.
        consumeAll(Collections.singletonList(purchase), listener == null ? null
                : (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    /**
     * Consumes each purchase by its token, so that it can be bought again.
     */
    public void consumeAll(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Read before the thread starts, so a missing setup throws on the caller.
        final IInAppBillingService billing = service();
        new Thread(() -> {
            final List<IabResult> results = new ArrayList<>();
            // Adds one result per purchase in list order, so results[i] belongs to purchases[i]. A
            // remote error on one purchase is recorded and the loop goes on.
            for (Purchase purchase : purchases) {
                try {
                    // The token comes from the purchase JSON through optString, so an absent token
                    // is sent as an empty string.
                    results.add(new IabResult(billing.consumePurchase(API_VERSION, context.getPackageName(),
                            purchase.getToken()), "Consume " + purchase.getSku() + "."));
                } catch (RemoteException e) {
                    results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed: " + e));
                }
                log(results.get(results.size() - 1).getMessage());
            }
            if (listener != null) {
                mainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
            }
        }).start();
    }

    private int queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // Results come in pages: a null token asks for the first page, and each returned token
        // fetches the next one until none is given.
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, with entry i signing entry i. A purchase
            // that fails verification is logged and left out without failing the query.
            for (int i = 0; i < dataList.size(); i++) {
                if (verify(dataList.get(i), signatureList.get(i))) {
                    // Inventory is keyed by sku, so a later purchase of the same sku replaces the
                    // earlier one.
                    inventory.addPurchase(new Purchase(itemType, dataList.get(i)));
                } else {
                    log("Purchase signature verification failed, skipped: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // With no skus, no service call is made and the result is OK.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // The Bundle takes only an ArrayList, so any List is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = responseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Checks the purchase data's SHA1withRSA signature against the app's public key.
     */
    private boolean verify(String purchaseData, String signature) {
        // An empty key, data or signature fails verification without trying.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call; a malformed key or signature throws here and is
            // logged as a failed check.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            log("Signature check failed: " + e);
            return false;
        }
    }

    private IInAppBillingService service() {
        if (service == null) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        return service;
    }

    private static int responseCode(Bundle bundle) {
        // A null bundle, or one without RESPONSE_CODE, counts as OK. The Number check accepts the
        // code whether it is stored as an Integer or a Long.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void log(String msg) {
        // Messages are dropped unless enableDebugLogging(true) was called.
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * results holds one entry per purchase, in the same order.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
