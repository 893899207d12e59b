// Stand-in for a device with no wallpaper: Robolectric's own WallpaperManager shadow names an Android 16 class
// (android.app.wallpaper.WallpaperDescription) that SDK 35 lacks, so getFastDrawable() answers no wallpaper.
// Registered for every run in src/test/resources/robolectric.properties.
package com.rentero.balance.host;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class NoWallpaper {
	@Implementation
	protected Drawable getFastDrawable() {
		return null;
	}
}
