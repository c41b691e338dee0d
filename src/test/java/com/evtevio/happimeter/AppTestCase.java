package com.evtevio.happimeter;

import com.evtevio.core.api.HMConnection;
import com.loopj.android.http.AsyncHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's tests: frames are drawn only as the looper's clock moves, so the app's endless
 * loading animations do not keep the looper busy for ever.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();

    @Before
    public void drawFramesAsTimePasses() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * android-async-http shares one HttpContext among the requests it runs at once, and a request
     * can then read another's closed connection from it ("Connection has been shut down"). The
     * app's async client sends its requests one at a time here, so that no test fails by chance.
     */
    @Before
    public void sendRequestsOneAtATime() throws Exception {
        Field field = HMConnection.class.getDeclaredField("asyncClient");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        if (client != null) {
            client.setThreadPool(REQUESTS);
        }
    }
}
