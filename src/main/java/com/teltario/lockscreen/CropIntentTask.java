/*
 * Builds the crop intent off the main thread from the first non-null picker result, then launches
 * it from the UI thread with request code 2, which onActivityResult treats as a finished crop; if
 * the launch throws, the activity finishes.
 */
package com.teltario.lockscreen;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public final class CropIntentTask extends AsyncTask {
	private WallpaperCropActivity activity = null;
	
	protected CropIntentTask(final WallpaperCropActivity context) {
		activity = context;
	}
	
	@Override
	protected final Object doInBackground(final Object[] intents) {
		Intent result = null;
		
		for (Intent photoPickIntent : (Intent[])intents) {
			if (photoPickIntent != null) {
				result = activity.createCropIntent(activity.mContext, photoPickIntent.getData());
				
				break;
			}
		}
		
		return result;
	}
	
	@Override
    protected final void onPostExecute(final Object result) {
		final Intent intent = (Intent)result;
    	
    	try {
    		activity.startActivityForResult(intent, 2);
    	}
    	catch (Exception e) {
    		Log.w("LSWallpaper: ", "startActivityForResult E:"+e);
    		
    		activity.finish();
    	}    	    	
    }
}
