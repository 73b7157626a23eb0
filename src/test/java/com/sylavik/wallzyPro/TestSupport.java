package com.sylavik.wallzyPro;

import android.os.Looper;

import java.util.concurrent.Callable;

import stubs.server.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web API stand-in, shared by the tests, and waiting for work that ends on the main thread.
 */
class TestSupport {
    private static ApiServer server;

    /**
     * Starts the stand-in once and points the app's API setting at it.
     */
    static ApiServer useServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, server.baseUrl());
        return server;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
