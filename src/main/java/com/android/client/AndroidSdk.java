/*
 * Reads the tracker key from the manifest meta-data, initialises a Tracker with it and registers
 * that tracker with TrackerManager, so later analytics calls reach it. Any exception is caught and
 * logged through SdkLog, including the one from a null metaData when the app has none, and then no
 * tracker is registered.
 */
package com.android.client;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.common.SdkLog;
import com.support.appsflyer.Tracker;
import com.support.google.SdkConfig;
import com.support.google.analytics.TrackerManager;

public class AndroidSdk {

    /**
     * Joins the AppsFlyer tracker to TrackerManager, with the dev key from the manifest's
     * appsflyer_dev_key meta-data.
     */
    public static void makeValid(Context context) {
        try {
            SdkConfig.TrackerConfig config = new SdkConfig.TrackerConfig();
            config.appKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("appsflyer_dev_key");
            Tracker tracker = new Tracker();
            tracker.init(context, config);
            TrackerManager.getInstance().addTracker(tracker);
        } catch (Exception e) {
            SdkLog.log("AndroidSdk#makeValid error: " + e);
        }
    }
}
