/*
 * Adapts the AnalyticsTracker calls to the AppsFlyer SDK. init should run first: it stores the
 * Context that every track method passes to AppsFlyerLib.trackEvent, registers a conversion
 * listener and starts AppsFlyer tracking with the configured app key. Each fixed-purpose track
 * method builds a fresh value map and sends it under its own event name, while trackEvent and
 * trackEventValues pass the caller's name through. Install conversion data flows the other way:
 * the listener copies short values into TrackerManager properties and sends them on as an
 * "af_referrer" event.
 */
package com.support.appsflyer;

import android.app.Application;
import android.content.Context;

import com.android.common.SdkLog;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.support.google.SdkConfig;
import com.support.google.analytics.AnalyticsTracker;
import com.support.google.analytics.TrackerManager;

import java.util.HashMap;
import java.util.Map;

public class Tracker implements
        AnalyticsTracker {
    /**
     * Set only by init. The track methods pass it to AppsFlyerLib.trackEvent, so before init they
     * pass null.
     */
    private Context context;

    @Override
    public void init(Context context, SdkConfig.TrackerConfig config) {
        this.context = context;

        // AppsFlyer debug logging follows the SDK-wide SdkLog.debug flag.
        AppsFlyerLib.getInstance().setDebugLog(SdkLog.debug());

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                Map<String, Object> referrer = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                    String value = entry.getValue();
                    // Values of 72 characters or more are left out of both the properties and the
                    // af_referrer event. For example, a 40-character campaign name is kept, while
                    // a 100-character one is skipped.
                    if (value.length() < 72) {
                        referrer.put(entry.getKey(), value);
                        TrackerManager.getInstance().setProperty(entry.getKey(), value);
                    }
                }
                // Sent even when every value was filtered out, in which case the map is empty.
                TrackerManager.getInstance().trackEventValues("af_referrer", referrer);
            }

            // The remaining listener callbacks ignore their arguments, so failures and app-open
            // attribution produce no event.
            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };

        // The listener is registered before tracking starts. startTracking needs an Application,
        // so any other Context type makes the cast throw ClassCastException.
        AppsFlyerLib.getInstance().init(config.appKey, conversionDataListener, context);
        AppsFlyerLib.getInstance().startTracking((Application) context);
    }

    @Override
    public void trackAction(String type, String category, String label, long value) {
        // type becomes the event name and category is sent under the key "action". value is boxed
        // to a Long.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("action", category);
        eventValue.put("label", label);
        eventValue.put("value", value);
        AppsFlyerLib.getInstance().trackEvent(context, type, eventValue);
    }

    @Override
    public void trackEvent(String eventName) {
        // A null value map sends an event that carries only its name.
        AppsFlyerLib.getInstance().trackEvent(context, eventName, null);
    }

    @Override
    public void trackEventValues(String eventName, Map<String, Object> eventValue) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValue);
    }

    @Override
    public void trackPurchase(String sku, float revenue, String currency) {
        Map<String, Object> vals = new HashMap<>();
        // The sku fills both the content type and the content id. revenue is boxed to a Float.
        vals.put("af_revenue", revenue);
        vals.put("af_content_type", sku);
        vals.put("af_content_id", sku);
        vals.put("af_currency", currency);
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", vals);
    }

    @Override
    public void trackSubscription(String sku, String orderId, String currency, float revenue) {
        Map<String, Object> eventValue = new HashMap<String, Object>();

        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", sku);
        // Unlike trackPurchase, the content id here is the order id rather than the sku.
        eventValue.put("af_content_id", orderId);
        eventValue.put("af_currency", currency);

        AppsFlyerLib.getInstance().trackEvent(context, "af_subscribe", eventValue);
    }

    /**
     * Does nothing; the Context used by the track methods comes only from init.
     */
    @Override
    public void attach(Context context) {
    }

    @Override
    public void trackAchievement(String description) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_description", description);
        AppsFlyerLib.getInstance().trackEvent(context, "af_achievement_unlocked", eventValue);
    }

    @Override
    public void trackLevel(String levelId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", levelId);
        AppsFlyerLib.getInstance().trackEvent(context, "af_level_achieved", eventValue);
    }

    @Override
    public void trackRating(float rating) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_rating_value", rating);
        eventValue.put("af_max_rating_value", rating);
        AppsFlyerLib.getInstance().trackEvent(context, "af_rate", eventValue);
    }

    /**
     * Not an interface override. The int ad type is turned into a name by SdkConfig.AdType.nameOf
     * before it is sent.
     */
    public void trackAdClick(int adType, String placementId, String networkName, String rate) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_adrev_ad_type", SdkConfig.AdType.nameOf(adType));
        eventValue.put("af_adrev_placement_id", placementId);
        eventValue.put("af_adrev_network_name", networkName);
        AppsFlyerLib.getInstance().trackEvent(context, "af_ad_click", eventValue);
    }

    /**
     * Sends the same values as trackAdClick, under the event name "af_ad_view".
     */
    public void trackAdView(int adType, String placementId, String networkName, String rate) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_adrev_ad_type", SdkConfig.AdType.nameOf(adType));
        eventValue.put("af_adrev_placement_id", placementId);
        eventValue.put("af_adrev_network_name", networkName);
        AppsFlyerLib.getInstance().trackEvent(context, "af_ad_view", eventValue);
    }

    @Override
    public void trackCheckout(String currency, boolean valid, float revenue, String sku) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_id", sku);
        eventValue.put("af_content_type", "product");
        eventValue.put("af_price", revenue);
        eventValue.put("af_revenue", revenue);
        // valid is sent as the integer 1 or 0. revenue fills both af_price and af_revenue, and the
        // content type is always "product".
        eventValue.put("valid", valid ? 1 : 0);
        eventValue.put("af_currency", currency);
        AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", eventValue);
    }

    @Override
    public void trackTutorial(String actId) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_tutorial_id", actId);
        eventValue.put("af_content_id", actId);
        // af_success is always true. The act id fills both the tutorial id and the content id.
        eventValue.put("af_success", true);
        AppsFlyerLib.getInstance().trackEvent(context, "af_tutorial_completion", eventValue);
    }


    /**
     * Does nothing here. The install listener sets properties on TrackerManager directly instead.
     */
    @Override
    public void setProperty(String tag, String value) {

    }
}
