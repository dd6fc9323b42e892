package android.app.wallpaper;

/**
 * For the host alone: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which
 * the Android 15 classes lack, so any use of the wallpaper would fail to load under the tests.
 */
public final class WallpaperDescription {
}
