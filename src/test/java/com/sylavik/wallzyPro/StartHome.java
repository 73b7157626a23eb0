package com.sylavik.wallzyPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.sylavik.wallzyPro.TestSupport.titles;
import static com.sylavik.wallzyPro.TestSupport.waitFor;

/**
 * The start command (README): starts the web API stand-in, points the app at it, launches
 * MainActivity in Robolectric and prints the titles its first tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        System.out.println("Web API stand-in at " + TestSupport.useServer().baseUrl());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> !titles(activity.hotFragment.recyclerView).isEmpty());
        System.out.println(activity.getTitle() + ":");
        for (String title : titles(activity.hotFragment.recyclerView)) {
            System.out.println("  " + title);
        }
    }
}
