/*
 * Tests two Muzei art sources and their settings screen. MuzeiSource publishes DataStore favorites
 * one per start command, using a content URI for a saved file and the remote URL otherwise.
 * MuzeiRandomSource fetches a wallpaper through the API and schedules its next update from the
 * "muzeiRotationTime" preference, even after a failed request. MuzeiSettingsActivity writes that
 * preference and shows it again.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.widget.RadioButton;

import com.google.android.apps.muzei.api.Artwork;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.ApiServer;

import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MuzeiTest {
    /**
     * Milliseconds, the unit of the stored interval and of the scheduled update time.
     */
    private static final int TWO_HOURS = 2 * 60 * 60 * 1000;

    @Test
    public void favoritesArePublishedInTurnThenAFreshRoundStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Three favorites with distinct ids and image URLs, all with uploader "U", which becomes
        // the byline.
        for (int i = 1; i <= 3; i++) {
            DataStore.getInstance(app).add(Wallpaper.parse("{\"id\":\"m" + i + "\",\"title\":\"W" + i + "\",\"uploader\":\"U\",\"imageUrl\":\"http://images.example/" + i + ".png\"}"));
        }
        // Only the second favorite gets a saved file, so the next round can show both URI kinds.
        File saved = new File(Wallpaper.getAll(app).get(1).getFilePath(app));
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());

        ServiceController<MuzeiSource> controller = Robolectric.buildService(MuzeiSource.class).create();
        MuzeiSource source = controller.get();
        for (int i = 1; i <= 3; i++) {
            // Each start command publishes the next favorite: W1, then W2, then W3.
            controller.startCommand(0, i);
            assertEquals("W" + i, source.getCurrentArtwork().getTitle());
            assertEquals("U", source.getCurrentArtwork().getByline());
        }
        // The command after the last favorite ends the round, and the scheduled time reads 0.
        controller.startCommand(0, 4);
        assertEquals(0, source.getScheduledUpdateTimeMillis());
        // The fifth command starts a new round at W1; W1 has no file, so its remote URL is used.
        controller.startCommand(0, 5);
        assertEquals("W1", source.getCurrentArtwork().getTitle());
        assertEquals("http://images.example/1.png", source.getCurrentArtwork().getImageUri().toString());
        // W2's file exists, so the image URI is the app's provider path under /wallpapers/ with
        // the file's name.
        controller.startCommand(0, 6);
        assertEquals("content://com.sylavik.wallzyPro.provider/wallpapers/" + saved.getName(), source.getCurrentArtwork().getImageUri().toString());
    }

    @Test
    public void randomSourcePublishesAnApiWallpaperAndSchedulesByTheStoredInterval() throws Exception {
        ApiServer server = TestSupport.useServer();
        PreferenceStore.getInstance().putInt("muzeiRotationTime", TWO_HOURS);
        // Taken before the service starts, so the measured delay includes any time the request
        // took.
        long start = System.currentTimeMillis();
        MuzeiRandomSource source = Robolectric.buildService(MuzeiRandomSource.class).create().startCommand(0, 0).get();
        waitFor(() -> source.getCurrentArtwork() != null);

        Artwork art = source.getCurrentArtwork();
        // Reads the server's data file to find the wallpaper whose title matches the published
        // one, then compares its uploader and link.
        JSONArray walls = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), "UTF-8")).getJSONArray("wallpapers");
        JSONObject wall = null;
        for (int i = 0; i < walls.length(); i++) {
            if (walls.getJSONObject(i).getString("title").equals(art.getTitle())) wall = walls.getJSONObject(i);
        }
        assertEquals(wall.getString("uploader"), art.getByline());
        assertEquals(wall.getString("link"), art.getViewIntent().getDataString());
        assertTrue(art.getImageUri().toString().startsWith(server.baseUrl()));
        long due = source.getScheduledUpdateTimeMillis() - start;
        // The due time must fall in [2 h, 2 h + 60 s), leaving up to a minute for the request.
        assertTrue(due >= TWO_HOURS && due < TWO_HOURS + 60 * 1000);
    }

    @Test
    public void randomSourceSchedulesAfterAFailedRequest() throws Exception {
        ApiServer server = TestSupport.useServer();
        // A base URL with an extra path makes the request fail; the source still schedules a
        // future update and publishes no artwork.
        PreferenceStore.getInstance().putString(ApiRequest.KEY_BASE_URL, server.baseUrl() + "/missing");
        MuzeiRandomSource source = Robolectric.buildService(MuzeiRandomSource.class).create().startCommand(0, 0).get();
        waitFor(() -> source.getScheduledUpdateTimeMillis() > System.currentTimeMillis());
        assertNull(source.getCurrentArtwork());
    }

    @Test
    public void settingsStoreTheTappedIntervalAndCheckItOnReopening() {
        MuzeiSettingsActivity activity = Robolectric.setupActivity(MuzeiSettingsActivity.class);
        // Tapping the two-hour option stores 2 * 60 * 60 * 1000 ms.
        activity.findViewById(R.id.time_option_2hours).performClick();
        assertEquals(TWO_HOURS, PreferenceStore.getInstance().getInt("muzeiRotationTime"));

        // A new activity reads the stored value: only the two-hour button is checked.
        MuzeiSettingsActivity again = Robolectric.setupActivity(MuzeiSettingsActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.time_option_2hours)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.time_option_1hour)).isChecked());
    }
}
