package com.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads, running the main looper meanwhile. */
public class Waits {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The request that AppsFlyer built for its latest event of that name (from its debug log). */
    public static JSONObject appsFlyerEvent(String name) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        until(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.startsWith("data: ") && item.msg.contains("\"eventName\":\"" + name + "\"")) {
                    try {
                        found[0] = new JSONObject(item.msg.substring(6));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
