/*
 * AndroidSdk calls init on a tracker before registering it with TrackerManager, which then
 * forwards its own track and property calls to each implementation.
 */
package com.support.google.analytics;

import android.content.Context;

import com.support.google.SdkConfig;

import java.util.Map;

/**
 * One analytics backend that TrackerManager hands every call to.
 */
public interface AnalyticsTracker {
    void init(Context context, SdkConfig.TrackerConfig config);

    void attach(Context context);

    void trackAction(String type, String category, String label, long value);

    void trackEvent(String eventName);

    void trackEventValues(String eventName, Map<String, Object> eventValue);

    void trackPurchase(String sku, float revenue, String currency);

    /**
     * Takes currency before revenue, the reverse of trackPurchase's order.
     */
    void trackSubscription(String sku, String orderId, String currency, float revenue);

    void trackAchievement(String description);

    void trackLevel(String levelId);

    void trackRating(float rating);

    /**
     * valid carries whether the checkout counts as a good purchase.
     */
    void trackCheckout(String currency, boolean valid, float revenue, String sku);

    void trackTutorial(String actId);

    void setProperty(String tag, String value);
}
