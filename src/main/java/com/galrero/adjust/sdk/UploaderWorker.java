/*
 * Runs one batch upload on each periodic run through PackageHandler.batchUpload, and cancels its
 * own periodic schedule once that call returns true. Each run reports success to WorkManager
 * whatever the outcome.
 */
package com.galrero.adjust.sdk;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

public class UploaderWorker extends Worker {

    public static final String WORKER_NAME = "galrero_event_uploader";

    public UploaderWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Log.d("Parf", "start upload worker, begin");
        if(PackageHandler.batchUpload(getApplicationContext())) {
            try {
                Log.w("Parf", "cancel the upload worker");
                // Cancelling by this worker's own id ends the periodic request that
                // EventWorkManager enqueued, so no later runs happen until start is called again.
                WorkManager.getInstance(getApplicationContext()).cancelWorkById(getId());
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
        Log.d("Parf", "start upload worker, end");
        return Result.success();
    }
}
