package com.sylavik.wallzyPro;

import android.support.v7.app.AppCompatActivity;

/**
 * The wallpaper editor; filled by issue 6.
 */
public class WallpaperEditerActivity extends AppCompatActivity {
}
