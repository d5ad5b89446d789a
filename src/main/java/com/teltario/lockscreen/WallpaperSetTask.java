/*
 * Applies the cropped image as wallpaper off the main thread. For each flag passed to execute, it
 * reads the crop output through getOutputBitmap and calls WallpaperManager.setBitmap through
 * reflection; failures are only logged, and the task always returns true.
 */
package com.teltario.lockscreen;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class WallpaperSetTask extends AsyncTask {
	private WallpaperCropActivity activity = null;
	
	protected WallpaperSetTask(final WallpaperCropActivity context) {
		activity = context;
	}
	
	@Override
	protected final Object doInBackground(final Object[] flags) {
		for (Integer target : (Integer[])flags) {
			// Decoded again for each flag value; the result is null if onDestroy has already
			// removed the output.
			final Bitmap adjustedBitmap = activity.getOutputBitmap();
			WallpaperManager wm = WallpaperManager.getInstance(activity.mContext.getApplicationContext());
			
			wallpaperManagerSetBMP(wm, adjustedBitmap, target.intValue());
		}
		
		return true;
	}
	
	/**
	 * A missing setBitmap(Bitmap, int) only logs a warning. Exceptions thrown inside setBitmap
	 * arrive wrapped, so their cause's message is logged.
	 */
	private void wallpaperManagerSetBMP(WallpaperManager wm, Bitmap bmp, int flags) {
    	try {
    		Class<?> clazz = Class.forName("android.app.WallpaperManager");
    		
	        java.lang.reflect.Method setBitmapMethod = clazz.getMethod("setBitmap", Bitmap.class, int.class);
	        
	        setBitmapMethod.invoke(wm, bmp, flags);
	    } 
	    catch (InvocationTargetException e) {
	    	Log.w("LSWallpaper: ", "Set AsusLSWp E: " + e.getCause().getMessage());
	    } 
	    catch (Exception e) {
	    	Log.w("LSWallpaper: ", "Set AsusLSWp E: " + e);
	    }
	}
}
