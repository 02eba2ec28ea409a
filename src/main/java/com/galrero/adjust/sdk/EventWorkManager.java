/*
 * Schedules background uploads through WorkManager. start builds a request for UploaderWorker that
 * runs every 30 minutes once a network connection exists, with the first run after a 15-minute
 * delay, and enqueues it as unique work under UploaderWorker.WORKER_NAME.
 */
package com.galrero.adjust.sdk;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class EventWorkManager {

    public static void start(Context context) {
        try {
            Constraints.Builder builder = new Constraints.Builder();
            builder.setRequiredNetworkType(NetworkType.CONNECTED);
            Constraints constraints =  builder.build();
            PeriodicWorkRequest.Builder builder2 =  new PeriodicWorkRequest.Builder(UploaderWorker.class, 30, TimeUnit.MINUTES);
            builder2.setInitialDelay(15, TimeUnit.MINUTES);
            builder2.setConstraints(constraints);
            PeriodicWorkRequest request = builder2.build();
            // KEEP leaves any request already enqueued under this name in place, so calling start
            // again does not reset the schedule or its initial delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(UploaderWorker.WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch(Throwable th) {
            // Any failure, such as WorkManager not being set up, is only printed, and the caller
            // never sees it.
            th.printStackTrace();
        }
    }
}
