/*
 * Checks SettingsActivity's two switches and its clear-cache button. The notifications switch
 * starts on and the experimental UI switch off. One click flips each, stores it, and a new
 * activity shows the stored states. The notifications switch writes "get_notifications" in the
 * "settings" preferences, the value the daily wallpaper test turns off.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesAreStoredAndShownAgain() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Switch notifications = activity.findViewById(R.id.notification_switch);
        Switch experimental = activity.findViewById(R.id.experimental_ui_switch);
        assertTrue(notifications.isChecked());
        assertFalse(experimental.isChecked());
        notifications.performClick();
        experimental.performClick();
        assertFalse(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("get_notifications", true));

        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.notification_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.experimental_ui_switch)).isChecked());
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // A file in a subdirectory shows that clearing reaches nested content, and the final check
        // requires the cache dir itself to have no entries left.
        File nested = new File(activity.getCacheDir(), "images/a.png");
        nested.getParentFile().mkdirs();
        assertTrue(nested.createNewFile());
        activity.findViewById(R.id.clear_cache).performClick();
        assertFalse(nested.exists());
        assertEquals(0, activity.getCacheDir().list().length);
    }
}
