package com.sylavik.wallzyPro;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's stand-in application (picked by name): Fresco's SoLoader needs test mode there.
 */
public class TestWallzyApplication extends WallzyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
