package com.galrero.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Queue of attribution packages, kept in the app's preferences so that it survives a restart,
 * and their upload to the endpoint named by the manifest's attribution_endpoint meta-data.
 */
public class PackageHandler {
    private static final String PREFS = "galrero_packages";
    private static final String KEY = "queue";
    private static final OkHttpClient client = new OkHttpClient();

    static synchronized void addReferrer(Context context, String referrer) {
        try {
            JSONArray queue = read(context);
            queue.put(new JSONObject().put("referrer", referrer).put("created_at", System.currentTimeMillis()));
            prefs(context).edit().putString(KEY, queue.toString()).commit();
        } catch (JSONException e) {
            Log.e("Parf", "queue referrer failed", e);
        }
    }

    /**
     * Sends every queued package in one request. Returns true when the queue is empty afterwards;
     * on a network error or a non-2xx answer the packages stay queued and it returns false.
     */
    public static boolean batchUpload(Context context) {
        JSONArray sent;
        synchronized (PackageHandler.class) {
            sent = read(context);
        }
        if (sent.length() == 0) {
            return true;
        }
        try {
            String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("attribution_endpoint");
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.get("application/json"), sent.toString())).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.w("Parf", "upload refused: " + response.code());
                    return false;
                }
            }
        } catch (Exception e) {
            Log.w("Parf", "upload failed", e);
            return false;
        }
        synchronized (PackageHandler.class) {
            // Packages queued while the request ran stay for the next upload.
            JSONArray queue = read(context);
            JSONArray rest = new JSONArray();
            for (int i = sent.length(); i < queue.length(); i++) {
                rest.put(queue.opt(i));
            }
            prefs(context).edit().putString(KEY, rest.toString()).commit();
            return rest.length() == 0;
        }
    }

    private static JSONArray read(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
