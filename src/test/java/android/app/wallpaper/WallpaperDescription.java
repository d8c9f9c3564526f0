package android.app.wallpaper;

/**
 * Test-only: Robolectric's wallpaper shadow names this Android 16 class, which the SDK 35 jar
 * lacks, so WallpaperManager (the lock screen's wallpaper) could not load without it.
 */
public final class WallpaperDescription {
}
