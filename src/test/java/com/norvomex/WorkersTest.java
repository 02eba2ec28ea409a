/*
 * Runs workers through a test WorkManager with a synchronous executor under Robolectric, and
 * checks each one's final state. GridSyncWorker is pointed at a local MockWebServer through the
 * "url" input. The tests then check what lands in jsonResponse.sync.data in the app's files dir
 * and how many requests the server saw. The server is started before each test and shut down after
 * it.
 */
package com.norvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norvomex.fcm.AOEFirebaseWorker;
import com.norvomex.networks.grid.GridSyncWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With SynchronousExecutor the worker runs on the enqueuing thread, so once enqueue's
        // result future returns the work is finished and run can read a final state straight away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Port 0 lets the system pick a free port on the loopback address, and server.url then
        // carries that port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Enqueues one request with the given input and returns its state after the synchronous run,
     * e.g. SUCCEEDED.
     */
    private WorkInfo.State run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void gridSyncWritesOnlyA200Body() throws Exception {
        File file = new File(app.getFilesDir(), "jsonResponse.sync.data");
        Data input = new Data.Builder().putString("url", server.url("/grid").toString()).build();

        server.enqueue(new MockResponse().setBody("{\"grid\":1}"));
        assertEquals(WorkInfo.State.SUCCEEDED, run(GridSyncWorker.class, input));
        assertEquals("{\"grid\":1}", new String(Files.readAllBytes(file.toPath())));

        // A 404 still leaves the work SUCCEEDED, but the file must keep the first body. The
        // request count of 2 shows the worker did fetch the second time.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertEquals(WorkInfo.State.SUCCEEDED, run(GridSyncWorker.class, input));
        assertEquals("{\"grid\":1}", new String(Files.readAllBytes(file.toPath())));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void gridSyncWithoutUrlDoesNothing() throws Exception {
        // Without a "url" key the work still succeeds, yet no file appears and the server gets no
        // request.
        assertEquals(WorkInfo.State.SUCCEEDED, run(GridSyncWorker.class, Data.EMPTY));
        assertFalse(new File(app.getFilesDir(), "jsonResponse.sync.data").exists());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void firebaseWorkerSucceeds() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run(AOEFirebaseWorker.class, Data.EMPTY));
    }
}
