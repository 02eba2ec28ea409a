package com.galrero.adjust.sdk;

import android.content.Context;

/**
 * The attribution SDK's entry point, one instance per process.
 */
public class Adjust {
    private static final Adjust DEFAULT = new Adjust();

    public static Adjust getDefaultInstance() {
        return DEFAULT;
    }

    /**
     * Queues the referrer as an attribution package and makes sure the uploader runs.
     */
    public void sendReferrer(String referrer, Context context) {
        PackageHandler.addReferrer(context, referrer);
        EventWorkManager.start(context);
    }
}
