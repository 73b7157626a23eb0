package com.sylavik.wallzyPro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    private UploaderActivity signIn(Intent result) {
        TestSupport.useServer();
        UploaderActivity activity = Robolectric.setupActivity(UploaderActivity.class);
        assertEquals(View.VISIBLE, activity.signInView.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, result);
        return activity;
    }

    @Test
    public void signedInUserSeesTheirUploadsUnderTheHeader() throws Exception {
        UploaderActivity activity = signIn(new Intent().putExtra("id", "test-user"));
        waitFor(() -> titles(activity.recyclerView).size() == 3);
        assertEquals(Arrays.asList("Wallpapers", "Alpine Lake", "Red Planet"), titles(activity.recyclerView));
        assertEquals(View.VISIBLE, activity.signedInView.getVisibility());
        assertEquals(View.GONE, activity.signInView.getVisibility());
    }

    @Test
    public void failedSignInShowsTheSignInViewAgain() {
        UploaderActivity activity = signIn(new Intent());
        assertEquals("Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.signInView.getVisibility());
        assertEquals(View.GONE, activity.signedInView.getVisibility());
    }

    @Test
    public void serverErrorShowsTheErrorView() throws Exception {
        UploaderActivity activity = signIn(new Intent().putExtra("id", "unknown-user"));
        waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.signInView.getVisibility());
        assertEquals(View.GONE, activity.signedInView.getVisibility());
    }
}
