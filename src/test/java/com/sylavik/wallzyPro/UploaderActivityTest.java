/*
 * Tests UploaderActivity's sign-in flow against the local test server. The signIn helper opens the
 * screen, confirms the sign-in view is shown and no toast yet, clicks sign in, and returns
 * RESULT_OK with the given intent as the started activity's result. The "id" extra decides the
 * outcome: "test-user" lists uploads, "unknown-user" ends in the error view, and no id fails the
 * sign-in. Later checks show the account stays signed in across a stop/restart and into a new
 * activity.
 */
package com.sylavik.wallzyPro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.sylavik.wallzyPro.TestSupport.titles;
import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploaderActivityTest {

    /**
     * Opens the screen, taps sign in and hands back the sign-in activity's result.
     */
    private ActivityController<UploaderActivity> signIn(Intent result) {
        // The server URL is set before setup, since the activity may load at creation.
        TestSupport.useServer();
        ActivityController<UploaderActivity> controller = Robolectric.buildActivity(UploaderActivity.class).setup();
        UploaderActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.signInView.getVisibility());
        // No toast exists yet, so the toast asserted later belongs to this sign-in.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The result is delivered for the intent the click started, so it reaches the matching
        // request code.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, result);
        return controller;
    }

    @Test
    public void signedInUserSeesTheirUploadsUnderTheHeader() throws Exception {
        ActivityController<UploaderActivity> controller = signIn(new Intent().putExtra("id", "test-user"));
        UploaderActivity activity = controller.get();
        // Three rows: the "Wallpapers" header, then the account's two uploads.
        waitFor(() -> titles(activity.recyclerView).size() == 3);
        assertEquals(Arrays.asList("Wallpapers", "Alpine Lake", "Red Planet"), titles(activity.recyclerView));
        assertEquals(View.VISIBLE, activity.signedInView.getVisibility());
        assertEquals(View.GONE, activity.signInView.getVisibility());

        // left and come back to: still signed in
        controller.pause().stop().restart().start().resume();
        assertEquals(View.GONE, activity.signInView.getVisibility());
        waitFor(() -> titles(activity.recyclerView).size() == 3);
        assertEquals(View.VISIBLE, activity.signedInView.getVisibility());

        // opened again: the kept account's uploads replace the loading view
        UploaderActivity again = Robolectric.buildActivity(UploaderActivity.class).setup().get();
        waitFor(() -> titles(again.recyclerView).size() == 3);
        assertEquals(View.VISIBLE, again.signedInView.getVisibility());
        assertEquals(View.GONE, again.loadingView.getVisibility());
    }

    @Test
    public void failedSignInShowsTheSignInViewAgain() {
        // An empty result intent has no "id", so a toast asks to sign in again and the sign-in
        // view returns.
        UploaderActivity activity = signIn(new Intent()).get();
        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.signInView.getVisibility());
        assertEquals(View.GONE, activity.signedInView.getVisibility());
    }

    @Test
    public void serverErrorShowsTheErrorViewUntilALoadSucceeds() throws Exception {
        UploaderActivity activity = signIn(new Intent().putExtra("id", "unknown-user")).get();
        waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.signInView.getVisibility());
        assertEquals(View.GONE, activity.signedInView.getVisibility());

        // Calls onActivityResult directly with the activity's own request code and a good id; a
        // successful load hides the error view.
        activity.onActivityResult(activity.rcSignIn, Activity.RESULT_OK, new Intent().putExtra("id", "test-user"));
        waitFor(() -> activity.signedInView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }
}
