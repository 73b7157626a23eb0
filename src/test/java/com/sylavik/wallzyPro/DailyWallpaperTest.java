/*
 * Drives FirebaseMessagingReceiver with "dailyWall" push messages and checks what it posts through
 * Robolectric's shadow NotificationManager. The checks cover notification id 1, the wallpaper JSON
 * in its content intent, the image file in the cache dir and the intents of its actions. Before
 * each test, setUp points the stored API base URL at the local test server, so every fetch the
 * receiver makes goes there. The tests also cover the notifications setting being off, a fileName
 * that would resolve outside the cache, and a set action that must use the data of the latest push
 * even after the feed preference changes.
 */
package com.sylavik.wallzyPro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import static com.sylavik.wallzyPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyWallpaperTest {
    /**
     * The Robolectric application, used for the notification service, the cache dir and shared
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // useServer starts the server only once but rewrites the base URL on every call, which
        // undoes any URL an earlier test stored.
        TestSupport.useServer();
    }

    /**
     * Takes extra data as alternating key/value pairs; an odd count would throw on data[i + 1].
     * For example, receive("mainFeedWall", json) sends "dailyWall"="1" plus that one entry.
     */
    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("daily").addData("dailyWall", "1");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A fresh service is set up for each call, and onMessageReceived is invoked directly
        // instead of going through Firebase delivery.
        Robolectric.setupService(FirebaseMessagingReceiver.class).onMessageReceived(message.build());
    }

    @Test
    public void dailyWallPostsTheFeedsWallpaperWithItsImageCached() {
        // With no extra data, the receiver picks the wallpaper itself from the server's feed; the
        // asserts expect id 110.
        receive();
        Notification n = notifications.getNotification(1);
        assertNotNull(n);
        // A length above zero shows the image bytes were downloaded, not just that an empty file
        // was created.
        assertTrue(new File(app.getCacheDir(), "wallzy_110.png").length() > 0);
        assertEquals("110", Wallpaper.parse(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("json")).id);
        // actions[1] opens the editor; actions[0] is the set action used in the last test.
        assertEquals(WallpaperEditerActivity.class.getName(),
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notificationsSettingOffPostsNone() {
        // commit writes synchronously, so the setting is stored before the receiver reads it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("get_notifications", false).commit();
        receive();
        assertEquals(0, notifications.size());
    }

    @Test
    public void fileNameLeavingTheCacheIsRefused() {
        // The image URL is valid on the server, so only the "../" fileName makes this message
        // unacceptable.
        String image = ApiRequest.getBaseUrl() + "/images/110.png";
        receive("mainFeedWall", "{\"id\":\"110\",\"fileName\":\"../escaped.png\",\"imageUrl\":\"" + image + "\"}");
        assertEquals(0, notifications.size());
        // "../escaped.png" would resolve to the cache dir's parent, so the test checks that exact
        // path stays absent.
        assertFalse(new File(app.getCacheDir().getParentFile(), "escaped.png").exists());
    }

    @Test
    public void setActionOfTheLatestPushSetsItsCachedImageAndStoresItsId() throws Exception {
        receive();
        // Between the two pushes the feed preference is switched, so the second push carries a
        // different wallpaper (id 106 in the final assert).
        PreferenceStore.getInstance().putString("dailyWallFeed", "natureFeed");
        receive();
        // The feed is reset before tapping, so a result of 106 proves the action uses what the
        // latest push captured rather than re-reading the feed.
        PreferenceStore.getInstance().putString("dailyWallFeed", "mainFeed");
        // Both pushes post with id 1, so this is the second notification's set action.
        notifications.getNotification(1).actions[0].actionIntent.send();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(app);
        // The wallpaper bitmap appears only after the work the action starts, so the test polls
        // the shadow WallpaperManager's system bitmap.
        waitFor(() -> shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals("106", PreferenceStore.getInstance().getString(PreferenceStore.KEY_WALLPAPER_ID, null));
    }
}
