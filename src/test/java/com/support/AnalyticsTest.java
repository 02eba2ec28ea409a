/*
 * Checks that analytics calls made through TrackerManager and Tracker end up as AppsFlyer events
 * with the expected names and values. Events are read back from AppsFlyer's debug log.
 * Waits.appsFlyerEvent polls Robolectric's captured log, idling the main looper between tries, and
 * parses the latest "data: " line carrying that eventName. The last test instead replaces
 * AppsFlyerLib.getInstance with a Mockito mock, to capture the conversion listener that
 * Tracker.init registers.
 */
package com.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.support.appsflyer.Tracker;
import com.support.google.SdkConfig;
import com.support.google.analytics.TrackerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppsFlyer shows the requests it builds in its debug log
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    /**
     * The event's "eventValue" field is itself a JSON string, so it is parsed a second time into
     * an object.
     */
    private static JSONObject values(String event) throws Exception {
        return new JSONObject(Waits.appsFlyerEvent(event).getString("eventValue"));
    }

    @Test
    public void appStartJoinsTrackerWithManifestKey() throws Exception {
        // Robolectric builds the application class named in the manifest, and the AppsFlyer dev
        // key in effect must equal the manifest's appsflyer_dev_key meta-data, so app start has
        // already joined the tracker.
        assertTrue(app instanceof AppApplication);
        String key = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("appsflyer_dev_key");
        assertEquals(key, AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));

        // The first argument becomes the event name and the rest land under action, label and
        // value; e.g. 3 comes back as the int value.
        TrackerManager.getInstance().trackAction("level_up", "game", "boss", 3);
        JSONObject action = values("level_up");
        assertEquals("game", action.getString("action"));
        assertEquals("boss", action.getString("label"));
        assertEquals(3, action.getInt("value"));
    }

    @Test
    public void trackerManagerCallsReachAppsFlyer() throws Exception {
        Map<String, Object> custom = new HashMap<>();
        custom.put("stage", "2");
        TrackerManager.getInstance().trackEventValues("stage_clear", custom);
        // The boolean true is expected back as the int 1 under "valid", and 1.5f as af_revenue 1.5
        // within 0.001, since it passes through a float.
        TrackerManager.getInstance().trackCheckout("EUR", true, 1.5f, "coins");
        TrackerManager.getInstance().trackPurchase("coins", 1.5f, "EUR");
        // The order id, not the sku "vip", is expected as the subscription's af_content_id.
        TrackerManager.getInstance().trackSubscription("vip", "order-1", "EUR", 4.5f);

        assertEquals("2", values("stage_clear").getString("stage"));
        JSONObject checkout = values("af_initiated_checkout");
        assertEquals("coins", checkout.getString("af_content_id"));
        assertEquals(1, checkout.getInt("valid"));
        assertEquals("EUR", checkout.getString("af_currency"));
        JSONObject purchase = values("af_purchase");
        assertEquals("coins", purchase.getString("af_content_id"));
        assertEquals("EUR", purchase.getString("af_currency"));
        assertEquals(1.5, purchase.getDouble("af_revenue"), 0.001);
        assertEquals("order-1", values("af_subscribe").getString("af_content_id"));
    }

    @Test
    public void trackerOwnCallsReachAppsFlyer() throws Exception {
        SdkConfig.TrackerConfig config = new SdkConfig.TrackerConfig();
        config.appKey = "key";
        Tracker tracker = new Tracker();
        tracker.init(app, config);
        // Debug logging is switched on again after init and before the events the test reads from
        // the log.
        AppsFlyerLib.getInstance().setDebugLog(true);
        tracker.trackEvent("opened_shop");
        tracker.trackAchievement("first_win");
        tracker.trackLevel("7");
        tracker.trackRating(4f);
        tracker.trackTutorial("intro");
        tracker.trackAdClick(SdkConfig.AdType.REWARDED, "p1", "admob", "0");
        // This takes an int code rather than an AdType; for 99 the view is expected with ad type
        // "unknown".
        tracker.trackAdView(99, "p2", "unity", "0");

        // An event sent without values still carries eventValue, as the literal "{}".
        assertEquals("{}", Waits.appsFlyerEvent("opened_shop").getString("eventValue"));
        assertEquals("first_win", values("af_achievement_unlocked").getString("af_description"));
        assertEquals("7", values("af_level_achieved").getString("af_level"));
        assertEquals(4.0, values("af_rate").getDouble("af_rating_value"), 0.001);
        assertTrue(values("af_tutorial_completion").getBoolean("af_success"));
        JSONObject click = values("af_ad_click");
        assertEquals("rewarded", click.getString("af_adrev_ad_type"));
        assertEquals("admob", click.getString("af_adrev_network_name"));
        JSONObject view = values("af_ad_view");
        assertEquals("unknown", view.getString("af_adrev_ad_type"));
        assertEquals("p2", view.getString("af_adrev_placement_id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void conversionDataBecomesReferrerEvent() {
        AppsFlyerLib lib = mock(AppsFlyerLib.class);
        // The static mock lasts only inside this try block, so later tests get the real
        // AppsFlyerLib back.
        try (MockedStatic<AppsFlyerLib> statics = mockStatic(AppsFlyerLib.class)) {
            statics.when(AppsFlyerLib::getInstance).thenReturn(lib);
            new Tracker().init(app, new SdkConfig.TrackerConfig());
            ArgumentCaptor<AppsFlyerConversionListener> listener = ArgumentCaptor.forClass(AppsFlyerConversionListener.class);
            // Init must pass the listener and the app to AppsFlyerLib.init, and the captor keeps
            // that listener so the test can call it directly.
            verify(lib).init(any(), listener.capture(), eq(app));

            Map<String, String> data = new HashMap<>();
            // Of these two entries only media_source, 71 characters, is expected in the
            // af_referrer values, unchanged; click_url, at 72 characters, must not be there.
            data.put("media_source", "x".repeat(71));
            data.put("click_url", "x".repeat(72));
            listener.getValue().onInstallConversionDataLoaded(data);

            ArgumentCaptor<Map<String, Object>> sent = ArgumentCaptor.forClass(Map.class);
            // With atLeastOnce, sent.getValue returns the values of the last af_referrer call.
            verify(lib, atLeastOnce()).trackEvent(any(), eq("af_referrer"), sent.capture());
            assertEquals(1, sent.getValue().size());
            assertEquals("x".repeat(71), sent.getValue().get("media_source"));
        }
    }
}
