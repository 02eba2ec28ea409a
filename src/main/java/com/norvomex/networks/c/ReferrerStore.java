/*
 * Saves the install referrer under one fixed key in a private preferences file, so each save
 * replaces the last one, and apply writes it to disk asynchronously.
 */
package com.norvomex.networks.c;

import android.content.Context;

/**
 * Keeps the install referrer in the app's preferences.
 */
public class ReferrerStore {
    public static final String PREFS = "install_referrer";
    public static final String KEY = "referrer";

    public static void save(Context context, String referrer) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, referrer).apply();
    }
}
