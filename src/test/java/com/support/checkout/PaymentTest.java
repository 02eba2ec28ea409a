/*
 * Drives Payment against LocalBillingService, which Robolectric hands out for the in-app billing
 * bind, and checks the callbacks and the purchases left in the store. The listener turns each
 * callback into a short string in calls, and tests wait for those strings with Waits.until. Each
 * test gets a fresh RSA key pair: the store signs purchases with the private half and the config
 * carries the public half. Bill 1 is the consumable inapp sku coins, and bill 2 the non-consumable
 * subs sku vip.
 */
package com.support.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.LocalBillingService;
import com.appsflyer.AppsFlyerLib;
import com.support.Waits;
import com.support.google.SdkConfig;
import com.support.google.payment.PaymentListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Application app;
    private Activity activity;
    private LocalBillingService store;
    private SdkConfig.PaymentConfig config;
    private final Payment payment = new Payment();
    /**
     * Synchronized because callbacks may be added from other threads while the test thread polls
     * the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final PaymentListener listener = new PaymentListener() {
        public void onPaymentSystemValid() {
            calls.add("valid");
        }

        public void onReceiveBillPrices(String pricesJson) {
            calls.add("prices " + pricesJson);
        }

        public void onPaymentSystemError(int code, String message) {
            calls.add("error " + code);
        }

        public void onPaymentSuccess(int billId) {
            calls.add("success " + billId);
        }

        public void onPaymentFail(int billId) {
            calls.add("fail " + billId);
        }

        public void onPaymentCanceled(int billId) {
            calls.add("canceled " + billId);
        }
    };

    /**
     * Every bill gets the price 0.99, yet the checkout test expects revenue 1.99, the store's
     * price, not this one.
     */
    private static SdkConfig.PaymentConfig.Bill bill(String sku, boolean consumable) {
        SdkConfig.PaymentConfig.Bill bill = new SdkConfig.PaymentConfig.Bill();
        bill.sku = sku;
        bill.consumable = consumable;
        bill.price = 0.99f;
        return bill;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppsFlyerLib.getInstance().setDebugLog(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        store = new LocalBillingService(app);
        store.setSigningKey(keys.getPrivate());
        store.addSku("inapp", "coins", "$1.99", 1990000, "USD", "Coins");
        // Micros are millionths, so 4990000 is expected back as price_amount 4.99, and the title's
        // trailing space is expected to be gone from getTitle.
        store.addSku("subs", "vip", "4,99 €", 4990000, "EUR", "VIP ");
        config = new SdkConfig.PaymentConfig();
        config.publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        config.bills.put("1", bill("coins", true));
        config.bills.put("2", bill("vip", false));
    }

    private void startStore() throws Exception {
        // The service must be registered for this bind intent before init, or the bind finds
        // nothing, as in setupWithoutBillingServiceFails.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), store);
        payment.init(activity, config, listener);
        await("valid");
    }

    private void await(String call) throws InterruptedException {
        Waits.until(() -> calls.contains(call));
    }

    /**
     * Request code of the last startIntentSenderForResult made on the activity.
     */
    private int lastRequestCode() {
        return shadowOf(activity).getLastIntentSenderRequest().requestCode;
    }

    /**
     * True when the store holds any purchase of that type; consuming a purchase removes it from
     * that list.
     */
    private boolean owns(String type) {
        return !store.getPurchases(3, app.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
    }

    @Test
    public void setupReportsValidThenPrices() throws Exception {
        startStore();
        // The prices callback must carry exactly what getBillPrices returns, and "valid" must come
        // first.
        await("prices " + payment.getBillPrices());
        assertEquals("valid", calls.get(0));
        JSONObject prices = new JSONObject(payment.getBillPrices());
        assertEquals(2, prices.length());
        assertEquals("$1.99", prices.getJSONObject("1").getString("price"));
        assertEquals(4.99, prices.getJSONObject("2").getDouble("price_amount"), 0.001);
        assertEquals("VIP", payment.getBillInfo(2).getTitle());
        assertEquals("subs", payment.getBillInfo(2).getType());
        assertTrue(payment.isReady());
    }

    @Test
    public void setupWithoutBillingServiceFails() throws Exception {
        payment.init(activity, config, listener);
        // No service is registered for the bind, so exactly one callback, an error, is expected.
        Waits.until(() -> calls.size() == 1);
        assertTrue(calls.get(0).startsWith("error "));
        assertFalse(payment.isReady());
        assertNull(payment.getBillInfo(1));
    }

    @Test
    public void checkoutFlows() throws Exception {
        startStore();
        payment.checkout(1, listener);
        // Checkout of bill 1 is expected to launch with request code 44975 and bill 2 with 44976,
        // and results are fed back under those codes.
        assertEquals(44975, lastRequestCode());
        JSONObject checkout = new JSONObject(Waits.appsFlyerEvent("af_initiated_checkout").getString("eventValue"));
        assertEquals("coins", checkout.getString("af_content_id"));
        assertEquals(1.99, checkout.getDouble("af_revenue"), 0.001);
        payment.onActivityResult(44975, Activity.RESULT_CANCELED, null);
        assertTrue(calls.contains("canceled 1"));

        payment.checkout(2, listener);
        assertEquals(44976, lastRequestCode());

        // addPurchase makes coins owned and returns the result intent. After success the
        // consumable must be consumed, so the store's inapp list empties.
        Intent bought = store.addPurchase("inapp", "coins");
        payment.checkout(1, listener);
        payment.onActivityResult(44975, Activity.RESULT_OK, bought);
        assertTrue(calls.contains("success 1"));
        Waits.until(() -> !owns("inapp"));
        assertEquals("coins", new JSONObject(Waits.appsFlyerEvent("af_purchase").getString("eventValue")).getString("af_content_id"));

        // An unknown bill id fails at once, with no wait.
        payment.checkout(99, listener);
        assertTrue(calls.contains("fail 99"));
    }

    @Test
    public void restoreOneBillAndAll() throws Exception {
        startStore();
        // -1 queries all bills; with nothing owned, both this query and the one for bill 1 report
        // fail with the id they were given.
        payment.queryPurchases(-1, listener);
        await("fail -1");
        payment.queryPurchases(1, listener);
        await("fail 1");

        store.addPurchase("inapp", "coins");
        store.addPurchase("subs", "vip");
        payment.queryPurchases(-1, listener);
        await("success 1");
        await("success 2");
        // Only the consumable coins is consumed, and the vip subscription stays owned.
        Waits.until(() -> !owns("inapp"));
        assertTrue(owns("subs"));
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        startStore();
        // From here the store signs with a key whose public half is not in config, so this
        // purchase's signature does not verify and it is reported as fail.
        store.setSigningKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        Intent forged = store.addPurchase("inapp", "coins");
        payment.checkout(1, listener);
        payment.onActivityResult(44975, Activity.RESULT_OK, forged);
        assertEquals("fail 1", calls.get(calls.size() - 1));

        payment.queryPurchases(1, listener);
        // The fourth call, after valid, prices and the checkout's fail, must be the query's fail,
        // so an owned purchase with a bad signature is refused too.
        Waits.until(() -> calls.size() == 4);
        assertEquals("fail 1", calls.get(3));
    }

    @Test
    public void alreadyOwnedReportsSuccess() throws Exception {
        startStore();
        store.addPurchase("inapp", "coins");
        payment.checkout(1, listener);
        // 7 is the billing response code for an item already owned. With coins owned in the store,
        // success for bill 1 is expected though the intent carries no purchase data.
        payment.onActivityResult(44975, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        await("success 1");
    }
}
