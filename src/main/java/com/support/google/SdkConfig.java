package com.support.google;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings, one instance per process.
 */
public class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    /**
     * Shown by the game while a purchase runs; hidden when the purchase ends. May stay null.
     */
    public Dialog loadingView;

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public static class TrackerConfig {
        public String appKey;
    }

    public static class PaymentConfig {
        /**
         * Keyed by bill id.
         */
        public Map<String, Bill> bills = new HashMap<>();
        /**
         * The app's base64 RSA public key from the Play Console.
         */
        public String publicKey;

        public static class Bill {
            public String sku;
            public boolean consumable;
            /**
             * Price in USD, tracked while the store's details are not loaded.
             */
            public float price;
        }
    }

    public static class AdType {
        public static final int BANNER = 1;
        public static final int INTERSTITIAL = 2;
        public static final int REWARDED = 3;
        public static final int NATIVE = 4;

        public static String nameOf(int adType) {
            switch (adType) {
                case BANNER:
                    return "banner";
                case INTERSTITIAL:
                    return "interstitial";
                case REWARDED:
                    return "rewarded";
                case NATIVE:
                    return "native";
                default:
                    return "unknown";
            }
        }
    }
}
