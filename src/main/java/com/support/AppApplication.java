/*
 * Application subclass with multidex support that calls AndroidSdk.makeValid with itself once
 * super.onCreate has run.
 */
package com.support;

import android.support.multidex.MultiDexApplication;

import com.android.client.AndroidSdk;

public class AppApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidSdk.makeValid(this);
    }
}
