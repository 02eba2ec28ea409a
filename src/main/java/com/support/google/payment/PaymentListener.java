/*
 * The callbacks a PaymentSystem reports to; each purchase outcome carries the integer bill id it
 * concerns.
 */
package com.support.google.payment;

public interface PaymentListener {
    void onPaymentSystemValid();

    void onReceiveBillPrices(String pricesJson);

    void onPaymentSystemError(int code, String message);

    void onPaymentSuccess(int billId);

    void onPaymentFail(int billId);

    void onPaymentCanceled(int billId);
}
