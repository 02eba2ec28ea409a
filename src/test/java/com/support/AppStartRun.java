package com.support;

import android.app.Application;

import com.appsflyer.AppsFlyerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would (README): Robolectric creates AppApplication from the manifest,
 * and its onCreate runs AndroidSdk.makeValid. Prints what that set going.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started " + app.getClass().getName() + " for " + app.getPackageName());
        System.out.println("AppsFlyer tracker joined, dev key " + AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
    }
}
