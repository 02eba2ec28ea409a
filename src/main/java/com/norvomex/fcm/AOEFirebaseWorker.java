/*
 * Background worker whose doWork does nothing and reports success on every run.
 */
package com.norvomex.fcm;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AOEFirebaseWorker extends Worker {

    public AOEFirebaseWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Do nothing
        return Result.success();
    }
}
