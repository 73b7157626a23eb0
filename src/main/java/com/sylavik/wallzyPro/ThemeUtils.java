package com.sylavik.wallzyPro;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

/**
 * The theme colours the user can choose, saved by name.
 */
public class ThemeUtils {
    private static final String KEY_THEME = "theme";

    /**
     * The style of the saved theme; the default one when none was saved.
     */
    public static int getThemeRes(Context context) {
        switch (PreferenceStore.getInstance().getString(KEY_THEME, "Teal")) {
            case "Blue":
                return R.style.AppTheme_NoActionBar_Blue;
            case "Red":
                return R.style.AppTheme_NoActionBar_Red;
            case "Purple":
                return R.style.AppTheme_NoActionBar_Purple;
            case "Grey":
                return R.style.AppTheme_NoActionBar_Grey;
            default:
                return R.style.AppTheme_NoActionBar;
        }
    }

    /**
     * Each theme's colour, keyed by the colour, with the theme's name as value.
     */
    public static HashMap<Integer, String> getColors() {
        HashMap<Integer, String> colors = new HashMap<>();
        colors.put(Color.parseColor("#00897B"), "Teal");
        colors.put(Color.parseColor("#1E88E5"), "Blue");
        colors.put(Color.parseColor("#E53935"), "Red");
        colors.put(Color.parseColor("#8E24AA"), "Purple");
        colors.put(Color.parseColor("#546E7A"), "Grey");
        return colors;
    }

    public static void saveTheme(String theme) {
        PreferenceStore.getInstance().putString(KEY_THEME, theme);
    }
}
