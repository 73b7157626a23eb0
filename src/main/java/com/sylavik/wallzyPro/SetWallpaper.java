/*
 * Sets the device wallpaper from an image file named in a received broadcast, then records the
 * action. The intent must carry a "filePath" extra. An optional "wallpaper" extra, a serialized
 * Wallpaper, marks a downloaded wallpaper instead of a local file.
 */
package com.sylavik.wallzyPro;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Receiver that sets the image file passed in the intent as the device wallpaper.
 */
public class SetWallpaper extends BroadcastReceiver {

    void setWallpaper(Context c, Intent i) {
        Analytics analytics = Analytics.getInstance(c);

        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is cancelled on every broadcast, even one with no file path.
        mNotificationManager.cancel(1);

        Toast.makeText(c, "Please Wait", Toast.LENGTH_SHORT).show();

        if (i.hasExtra("filePath")) {
            if (i.hasExtra("wallpaper")) {
                Wallpaper wallpaper = Wallpaper.parse(i.getStringExtra("wallpaper"));

                // The wallpaper id also serves as a notification id. It must parse as an int, or
                // parseInt throws and nothing below runs.
                mNotificationManager.cancel(Integer.parseInt(wallpaper.id));

                Bundle b = new Bundle();
                b.putString("id", wallpaper.id);
                analytics.logEvent(Analytics.EVENT_SET_WALLPAPER, b);

                // Records this id as the current wallpaper. Setting a local file leaves the stored
                // id unchanged.
                PreferenceStore.getInstance().putString(PreferenceStore.KEY_WALLPAPER_ID, wallpaper.id);
            } else {
                Bundle b = new Bundle();
                analytics.logEvent(Analytics.EVENT_SET_WALLPAPER_LOCAL, b);
            }

            Bitmap originalBitmap = BitmapFactory.decodeFile(i.getStringExtra("filePath"));

            WallpaperManager wallpaperManager = WallpaperManager.getInstance(c);

            // An IOException is only logged, and no success toast is shown.
            try (FileInputStream stream = new FileInputStream(i.getStringExtra("filePath"))) {
                wallpaperManager.setStream(stream);
                Toast.makeText(c, "Wallpaper has been set", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (originalBitmap != null) {
                originalBitmap.recycle();
            }

        }


    }


    @Override
    public void onReceive(Context c, Intent i) {
        setWallpaper(c, i);
    }
}
