package com.sylavik.wallzyPro;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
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
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The titles a list shows on screen, top to bottom.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }
}
