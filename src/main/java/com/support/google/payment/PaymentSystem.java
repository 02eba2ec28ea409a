package com.support.google.payment;

import android.app.Activity;
import android.content.Intent;

import com.support.google.SdkConfig;

/**
 * The game's billing. A bill id is the integer key of PaymentConfig.bills.
 */
public interface PaymentSystem {
    void init(Activity activity, SdkConfig.PaymentConfig iapConfig, PaymentListener listener);

    /**
     * To be called from the Activity's own onActivityResult.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void dispose();

    void checkout(int billId, PaymentListener listener);

    /**
     * billId -1 checks every bill.
     */
    void queryPurchases(int billId, PaymentListener listener);

    void setActivity(Activity activity);

    String getBillPrices();

    boolean isReady();

    BillInfo getBillInfo(int billId);

    /**
     * The store's details of one bill.
     */
    interface BillInfo {
        String getId();

        String getType();

        String getPrice();

        long getPriceAmountMicros();

        String getCurrency();

        String getTitle();

        String getDescription();

        String toJson();
    }
}
