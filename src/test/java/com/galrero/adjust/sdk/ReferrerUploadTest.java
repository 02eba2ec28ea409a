/*
 * Robolectric tests of the install-referrer path. A broadcast of the Play referrer action must
 * save the referrer, queue unique upload work and reach a second receiver's store. The uploader
 * must post the whole queue in one JSON request and keep it after a server error. setUp installs a
 * test WorkManager with a synchronous executor, so work runs inside the driver calls, and points
 * the attribution_endpoint meta-data at a local MockWebServer.
 */
package com.galrero.adjust.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ReferrerUploadTest {
    private Application app;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Port 0 picks a free port, so the endpoint URL is read from the server after it starts.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // the endpoint setting, pointed at this test's server
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("attribution_endpoint", server.url("/attribution").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Idling the main looper runs the receivers before the assertions. A null referrer sends the
     * action with no extra.
     */
    private void broadcast(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts exactly one work item under the unique name, so repeated broadcasts must not add a
     * second.
     */
    private WorkInfo uploader() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploaderWorker.WORKER_NAME).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /**
     * Marking the constraints and the initial delay as met makes the synchronous executor run the
     * worker at once.
     */
    private void runUploader() throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(uploader().getId());
        driver.setInitialDelayMet(uploader().getId());
    }

    @Test
    public void referrerBroadcastIsStoredQueuedAndForwarded() throws Exception {
        broadcast("utm_source=ads");
        assertEquals("utm_source=ads", app.getSharedPreferences("install_referrer", 0).getString("referrer", null));
        assertEquals(WorkInfo.State.ENQUEUED, uploader().getState());
        // the receiver named in the manifest's meta-data got it: AppsFlyer's own store
        assertEquals("utm_source=ads", app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));
    }

    @Test
    public void broadcastWithoutReferrerDoesNothing() throws Exception {
        // Without the extra, neither store is written and no work is queued.
        broadcast(null);
        assertNull(app.getSharedPreferences("install_referrer", 0).getString("referrer", null));
        assertNull(app.getSharedPreferences("appsflyer-data", 0).getString("referrer", null));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploaderWorker.WORKER_NAME).get().isEmpty());
    }

    @Test
    public void uploaderSendsQueueInOneRequestThenCancels() throws Exception {
        broadcast("one");
        broadcast("two");
        // The first upload gets a 500, so batchUpload returns false, both packages stay queued and
        // the work stays ENQUEUED.
        server.enqueue(new MockResponse().setResponseCode(500));
        runUploader();
        assertEquals(1, server.getRequestCount());
        assertEquals(WorkInfo.State.ENQUEUED, uploader().getState());

        server.enqueue(new MockResponse());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(uploader().getId());
        // The next period's run sends the same two packages again, and this time the server
        // answers with success.
        driver.setPeriodDelayMet(uploader().getId());
        // Skips the failed first request so that the second request's body is read.
        server.takeRequest();
        JSONArray sent = new JSONArray(server.takeRequest().getBody().readUtf8());
        assertEquals(2, sent.length());
        assertEquals("one", sent.getJSONObject(0).getString("referrer"));
        assertEquals("two", sent.getJSONObject(1).getString("referrer"));
        // With the queue empty, the work is expected to end cancelled.
        assertEquals(WorkInfo.State.CANCELLED, uploader().getState());
    }
}
