package com.sylavik.wallzyPro;

import android.support.v7.app.AppCompatActivity;

/**
 * Placeholder until the customize screen (issue 6) is filled in.
 */
public class WallpaperEditerActivity extends AppCompatActivity {
}
