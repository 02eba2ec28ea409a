/*
 * Downloads the URL passed in the input data under "url" and saves the body to
 * jsonResponse.sync.data in the app's files directory. The constructor gives each worker instance
 * its own OkHttp client with 120-second connect and read timeouts. doWork runs the request
 * synchronously on the worker thread. Only an HTTP 200 response with a body is written, replacing
 * the file's content; any other status leaves the file as it was. Every error is logged and the
 * worker still returns success, so WorkManager never retries it.
 */
package com.norvomex.networks.grid;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class GridSyncWorker extends Worker {

    private OkHttpClient client;

    public GridSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(120, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        client = builder.build();
    }

    @Override
    public Result doWork() {
        try {
            Context ctx = getApplicationContext();
            String url = getInputData().getString("url");
            // With no url in the input data the worker does nothing and reports success.
            if (url != null) {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();
                Response response = client.newCall(request).execute();
                try {
                    int code = response.code();
                    ResponseBody body = response.body();
                    if (code == 200 && body != null) {
                        BufferedSink sink = Okio.buffer(Okio.sink(new File(ctx.getFilesDir(), "jsonResponse.sync.data")));
                        try {
                            sink.writeAll(body.source());
                        } finally {
                            sink.close();
                        }
                    }
                } catch (Throwable th) {
                    // If reading or writing fails, the response is closed here before the error is
                    // rethrown to the outer catch. Errors from closing are ignored so they do not
                    // hide the original one.
                    if (response != null) {
                        try {
                            response.close();
                        } catch (Throwable closeError) {
                        }
                    }
                    throw th;
                }
                // On the normal path the response is closed here, after the body has been fully
                // copied or skipped.
                if (response != null) {
                    response.close();
                }
            }
        } catch (Throwable th) {
            Log.e("Grid", "Sync grid failed", th);
        }
        return Result.success();
    }

}
