/*
 * A single process-wide fan-out: each forwarding method loops over the registered trackers in the
 * order they were added and passes the same arguments to each. With no tracker registered, every
 * call does nothing. A tracker added twice receives each call twice, and an exception from one
 * tracker ends the loop before the trackers after it.
 */
package com.support.google.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each analytics call on to every tracker it holds.
 */
public class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    /**
     * Copy-on-write lets addTracker run on one thread while another thread is looping over the
     * trackers; each loop sees the list as it stood when the loop began.
     */
    private final List<AnalyticsTracker> trackers = new CopyOnWriteArrayList<>();

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public void addTracker(AnalyticsTracker tracker) {
        trackers.add(tracker);
    }

    public void setProperty(String tag, String value) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.setProperty(tag, value);
        }
    }

    public void trackEventValues(String eventName, Map<String, Object> eventValue) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackEventValues(eventName, eventValue);
        }
    }

    public void trackAction(String type, String category, String label, long value) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackAction(type, category, label, value);
        }
    }

    public void trackCheckout(String currency, boolean valid, float revenue, String sku) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackCheckout(currency, valid, revenue, sku);
        }
    }

    public void trackPurchase(String sku, float revenue, String currency) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackPurchase(sku, revenue, currency);
        }
    }

    public void trackSubscription(String sku, String orderId, String currency, float revenue) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackSubscription(sku, orderId, currency, revenue);
        }
    }
}
