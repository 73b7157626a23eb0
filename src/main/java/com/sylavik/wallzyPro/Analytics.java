/*
 * Turns app events into Android log lines and sends them nowhere else. Callers get the one shared
 * instance and pass it an event name with a Bundle. The static log methods write plain debug
 * lines. The string constants are the event names that callers pass.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Writes the app's events and log lines to the log.
 */
public class Analytics {
    public static final String EVENT_CATEGORY = "category_open";
    public static final String EVENT_COLLECTION = "collection_open";
    public static final String EVENT_COLLECTION_FLOW = "collection_buy_flow";
    public static final String EVENT_DONATE_FLOW = "donate_flow";
    public static final String EVENT_GO_PRO_CLICK = "go_pro_click";
    public static final String EVENT_PRO_DIALOG_SHOWN = "pro_dialog_shown";
    public static final String EVENT_SCREEN_OPEN = "screen_open";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_SET_WALLPAPER = "set_wallpaper";
    public static final String EVENT_SET_WALLPAPER_LOCAL = "set_wallpaper_local";
    public static final String EVENT_THEME_CHANGE = "theme_change";
    public static final String FAVORITE_ADDED = "favorite_added";
    public static final String FAVORITE_REMOVED = "favorite_removed";
    public static final String GO_PRO = "go_pro";
    public static final String NOTIFICATION_RECEIVED = "notification_received";
    public static final String PRO_DIALOG = "pro_dialog";
    public static final String RATE_LIKE = "rate_like";
    public static final String SAVE_WALLPAPER = "save_wallpaper";
    public static final String SHARE = "share";
    public static final String WALLPAPER_RECEIVED = "wallpaper_received";
    public static final String WALLPAPER_SET = "wallpaper_set";

    private static final String TAG = "Wallzy";
    private static Analytics instance;

    /**
     * Creates the shared instance on the first call; the context is not used, so any context
     * works. Being synchronized, two threads cannot each create an instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(String event, Bundle params) {
        // Writes at info level under the "Wallzy" tag. The bundle appears through its toString, so
        // a null bundle prints as "null".
        Log.i(TAG, "event " + event + " " + params);
    }

    public static void log(String message) {
        // Writes at debug level under the fixed "Wallzy" tag.
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        // Works like log(message) but uses the caller's tag instead of "Wallzy".
        Log.d(tag, message);
    }
}
