package android.app.wallpaper;

/**
 * Test-only empty class: Robolectric's WallpaperManager shadow names this type, which SDK 35's
 * android-all lacks, so WallpaperManager could not load without it.
 */
public final class WallpaperDescription
{
}
