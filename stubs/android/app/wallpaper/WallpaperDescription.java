// Stand-in for a part of the host: Robolectric 4.18.1's ShadowWallpaperManager names this class,
// which SDK 35 lacks. It is empty and only lets WallpaperManager load in the tests.
package android.app.wallpaper;

public class WallpaperDescription {
}
