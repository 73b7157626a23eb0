package com.sylavik.wallzyPro;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import java.io.File;

/**
 * Checks made at start-up: wallpapers saved in the app's external "wallpapers" folder need the
 * storage permission to be moved to the shared "/wallzy/" folder, so it is asked for then; the
 * activity's onRequestPermissionsResult moves them.
 */
class StartupChecker {
    static final int STORAGE_REQUEST_CODE = 1201;
    private final Activity activity;

    StartupChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * May run off the UI thread; the permission is asked on it.
     */
    void check() {
        File wallpapersDir = activity.getApplicationContext().getExternalFilesDir("wallpapers");
        File[] wallpapers = wallpapersDir == null ? null : wallpapersDir.listFiles();
        if (wallpapers != null && wallpapers.length > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
                }
            });
        }
    }
}
