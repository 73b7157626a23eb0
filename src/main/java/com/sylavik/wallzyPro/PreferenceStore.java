/*
 * Wraps the "wallzy" SharedPreferences file in one shared instance built from the application
 * context. Getters read with a default, setters write one value with apply, and track keeps a
 * count for each event beside the id it last happened to. The published set lives only in memory
 * and is not saved.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's own settings and counters, kept in SharedPreferences.
 */
public class PreferenceStore {
    public static final String KEY_WALLPAPER_ID = "wallpaperId";
    public static final String LAST_COLLECTION = "lastCollection";
    public static final String WALLPAPER_SET = "wallpapersSet";
    public static final String WALLPAPER_SHARED = "wallpapersShared";
    public static final String WALLPAPER_VIEWED = "wallpapersViewed";
    public static final String FAVORITE_ADDED = "favoritesAdded";
    public static final String FAVORITE_REMOVED = "favoritesRemoved";

    private static PreferenceStore instance;
    private final SharedPreferences preferences;

    /**
     * The wallpapers a Muzei source has published in its current round.
     */
    public final Set<Wallpaper> published = new HashSet<>();

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("wallzy", Context.MODE_PRIVATE);
    }

    /**
     * Created on first use from WallzyApplication's context; synchronized so only one instance is
     * made.
     */
    public static synchronized PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore(WallzyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Counts the event under its own key and keeps the id it last happened to.
     */
    public void track(String event, String id) {
        // For example, track("wallpapersSet", "42") followed by track("wallpapersSet", "7") leaves
        // wallpapersSet = 2 and wallpapersSet_last = "7".
        preferences.edit().putInt(event, getInt(event) + 1).putString(event + "_last", id).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public int getInt(String key) {
        // Unset keys read as 0, so a counter starts from zero.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // apply saves in the background, yet a later get in this process already sees the new
        // value.
        preferences.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
