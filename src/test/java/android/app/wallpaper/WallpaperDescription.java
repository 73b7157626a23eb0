package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * SDK 35 lacks, and cannot load without it. Nothing here uses it.
 */
public final class WallpaperDescription {
}
