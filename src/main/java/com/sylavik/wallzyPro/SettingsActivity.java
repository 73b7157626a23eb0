/*
 * Shows two toggles, for notifications and an experimental UI, and a button that empties the app's
 * cache directory. Both toggles read and write the private "settings" SharedPreferences file.
 * Notifications default to on and the experimental UI to off. Each change is saved with apply as
 * soon as the switch flips.
 */
package com.sylavik.wallzyPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

/**
 * Activity for changing settings.
 */
public class SettingsActivity extends AppCompatActivity {

    SharedPreferences preferences;

    /**
     * Any exception from the deletion is swallowed, so the caller's toast appears even if some
     * files were not removed. Once emptied, the cache directory itself is deleted as well.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursive(context.getCacheDir());
        } catch (Exception ex) {
        }

    }

    /**
     * Deletes children depth-first, then the directory itself, and stops with false at the first
     * failure. A null or nonexistent path also returns false. For a directory holding two files,
     * both files are deleted, then the directory, and the result is that last delete.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.SettingsActivity");
        // The theme is applied before super.onCreate, so views inflated afterwards use it.
        this.setTheme(ThemeUtils.getThemeRes(getApplicationContext()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Switch notificationSwitch = (Switch) findViewById(R.id.notification_switch);
        Switch experimentalSwitch = (Switch) findViewById(R.id.experimental_ui_switch);
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (preferences != null) {
            notificationSwitch.setChecked(preferences.getBoolean("get_notifications", true));
            experimentalSwitch.setChecked(preferences.getBoolean("experimental_ui", false));
        }

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (preferences != null) {
                    preferences.edit().putBoolean("get_notifications", isChecked).apply();
                }
            }
        });

        experimentalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (preferences != null) {
                    preferences.edit().putBoolean("experimental_ui", isChecked).apply();
                }
            }
        });

        findViewById(R.id.clear_cache).setOnClickListener(v -> {
            clearCache(getApplicationContext());
            Toast.makeText(getApplicationContext(), "Cache Cleared", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.SettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.SettingsActivity");
        super.onStart();
    }
}
