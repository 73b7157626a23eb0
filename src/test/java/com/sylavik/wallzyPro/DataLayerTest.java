/*
 * Exercises the data layer against the local test server. It covers ApiRequest callbacks for a
 * success and a 404, the Wallpaper JSON round trip and its parse failure, and DataStore favorites
 * being read back from storage. Callbacks arrive later on other work, so results are collected
 * into lists or one-element arrays and polled with waitFor.
 */
package com.sylavik.wallzyPro;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void apiRequestDeliversParsedWallpapersAndErrors() throws Exception {
        TestSupport.useServer();
        List<Wallpaper> walls = new ArrayList<>();
        // The lambda form supplies only onSuccess; each element of "items" becomes one Wallpaper.
        new ApiRequest("/getCategory.php?name=City", json -> {
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) walls.add(Wallpaper.parse(items.optJSONObject(i)));
        }).withCache().execute();
        waitFor(() -> !walls.isEmpty());
        assertEquals("City", walls.get(0).category);
        // The image URL starts with the loopback address, showing that URLs follow the configured
        // base URL.
        assertTrue(walls.get(0).imageUrl.startsWith("http://127.0.0.1"));

        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be effectively final.
        Response[] error = new Response[1];
        // The full ApiCallback is needed to receive onError; an unknown category name makes the
        // server answer 404.
        new ApiRequest("/getCategory.php?name=Nowhere", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(Response response) {
                error[0] = response;
            }
        }).execute();
        waitFor(() -> error[0] != null);
        assertEquals(404, error[0].code());
    }

    @Test
    public void wallpaperSurvivesToJsonAndParse() throws Exception {
        TestSupport.useServer();
        JSONObject[] got = new JSONObject[1];
        new ApiRequest("/getWall.php?id=103", json -> got[0] = json).execute();
        waitFor(() -> got[0] != null);
        Wallpaper original = Wallpaper.parse(got[0]);
        // Round trip through toJson and then the String overload of parse; the asserts compare
        // title, color, size, premium flag and text style.
        Wallpaper copy = Wallpaper.parse(original.toJson().toString());
        assertEquals("Neon Street", copy.title);
        assertEquals(original.getColor(), copy.getColor());
        assertEquals(original.size, copy.size);
        assertTrue(copy.premium);
        assertEquals(original.textStyle.text, copy.textStyle.text);
        assertEquals(original.textStyle.color, copy.textStyle.color);
        // getFilePath places the file under a "wallpapers" directory, named by the wallpaper's
        // fileName.
        assertTrue(copy.getFilePath(RuntimeEnvironment.getApplication()).endsWith("/wallpapers/" + original.fileName));
        // Invalid JSON yields null from parse instead of an exception.
        assertNull(Wallpaper.parse("not json"));
    }

    @Test
    public void favoritesSurviveANewStore() {
        DataStore store = DataStore.getInstance(RuntimeEnvironment.getApplication());
        Wallpaper a = Wallpaper.parse("{\"id\":\"1\",\"title\":\"A\"}");
        Wallpaper b = Wallpaper.parse("{\"id\":\"2\",\"title\":\"B\"}");
        store.add(a);
        store.add(b);
        // b is flagged as downloaded before a is removed, so the stored list must keep both the
        // removal and the flag.
        store.markDownloaded(b);
        store.remove(a);

        // getAll reads favorites back from storage, and getInstance is asked again, instead of
        // trusting the in-memory store.
        List<Wallpaper> again = Wallpaper.getAll(RuntimeEnvironment.getApplication());
        assertEquals(1, again.size());
        assertEquals("B", again.get(0).title);
        assertTrue(again.get(0).toJson().optBoolean("downloaded"));
        assertTrue(DataStore.getInstance(RuntimeEnvironment.getApplication()).contains(b));
    }
}
