/*
 * Keeps the favorite wallpapers as one JSON array string in the "favorites" SharedPreferences
 * file. Each store loads that array when it is built, changes its own list in memory, and rewrites
 * the whole array after every add, remove or mark. getInstance builds a new store on each call, so
 * a store built earlier does not see changes made through a later one.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorite wallpapers, kept across starts in the order they were added, each with a mark
 * telling whether it was downloaded.
 */
public class DataStore {
    private final SharedPreferences preferences;
    private final List<Wallpaper> favorites = new ArrayList<>();

    private DataStore(Context context) {
        preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        try {
            // When nothing was saved, this reads as an empty array. A malformed entry stops the
            // loop, and the favorites read before it are kept.
            JSONArray array = new JSONArray(preferences.getString("favorites", "[]"));
            for (int i = 0; i < array.length(); i++) {
                favorites.add(Wallpaper.parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A store read afresh from what was last saved.
     */
    public static DataStore getInstance(Context context) {
        // Uses the application context so the store holds no activity.
        return new DataStore(context.getApplicationContext());
    }

    public List<Wallpaper> getAll() {
        // Returns a copy, so callers can change it without touching the stored order.
        return new ArrayList<>(favorites);
    }

    public boolean contains(Wallpaper wallpaper) {
        // Matches by id, through Wallpaper.equals.
        return favorites.contains(wallpaper);
    }

    public void add(Wallpaper wallpaper) {
        // Removing first keeps one entry per id and moves a re-added wallpaper to the end; for
        // example, [a, b] plus a becomes [b, a].
        favorites.remove(wallpaper);
        favorites.add(wallpaper);
        save();
    }

    public void remove(Wallpaper wallpaper) {
        favorites.remove(wallpaper);
        save();
    }

    public void markDownloaded(Wallpaper wallpaper) {
        mark(wallpaper, true);
    }

    public void markNotDownloaded(Wallpaper wallpaper) {
        mark(wallpaper, false);
    }

    private void mark(Wallpaper wallpaper, boolean downloaded) {
        int index = favorites.indexOf(wallpaper);
        // A wallpaper that is not among the favorites is ignored, and nothing is saved.
        if (index >= 0) {
            try {
                // Writes the flag into the stored wallpaper's own JSON object, which save then
                // writes out together with every other field.
                favorites.get(index).toJson().put("downloaded", downloaded);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            save();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (Wallpaper w : favorites) {
            array.put(w.toJson());
        }
        // apply writes in the background, so this returns before the write finishes.
        preferences.edit().putString("favorites", array.toString()).apply();
    }
}
