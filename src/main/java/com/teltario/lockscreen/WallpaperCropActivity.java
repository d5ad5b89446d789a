/*
 * Runs a pick, crop and set flow for the lock screen wallpaper. onResume opens an image picker
 * with request code 1, and its result goes to CropIntentTask, which calls createCropIntent. That
 * call copies the picked image into a cache JPEG and builds a crop intent that writes to a second
 * cache JPEG. A successful crop (request code 2) starts WallpaperSetTask with the lock flag, and
 * that task reads the output through getOutputBitmap. The four URI fields hold the cache file and
 * content URIs these steps share, and onDestroy deletes both files under the same lock
 * getOutputBitmap takes.
 */
package com.teltario.lockscreen;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class WallpaperCropActivity extends Activity {
    /** Instance Variables */
    protected boolean inProgress = false;
    /**
     * Application context set in onCreate; both background tasks read it, so they rely on onCreate
     * having run.
     */
    protected Context mContext;
    /**
     * File-scheme URI of the cached copy of the picked image, kept so onDestroy can delete the
     * file.
     */
    private Uri inputUri = null;
    /**
     * Content URI of that same file; it becomes the crop intent's data.
     */
    private Uri inputContentUri = null;
    /**
     * File-scheme URI of the crop output, decoded by getOutputBitmap and deleted in onDestroy.
     */
    private Uri outputUri = null;
    /**
     * Content URI of the output file, passed as EXTRA_OUTPUT so the crop app can write to it.
     */
    private Uri outputContentUri = null;
    
    /**
     * Decodes the crop output from disk, or returns null when no output URI is set or the file is
     * missing. It locks on the activity as onDestroy does, so the file can't be deleted between
     * the exists check and the decode.
     */
    final Bitmap getOutputBitmap() {
    	synchronized (this) {
	    	Bitmap thumb = null;
	    	
	    	if (outputUri != null) {
	    		File file = new File(outputUri.getPath());
	    		
	    		if (file.exists()) {
	    			thumb = BitmapFactory.decodeFile(file.getPath());
	    		}
	    	}
	    	
	    	return thumb;
    	}
    }
    
    /** Activity Object Lifecycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        inProgress = false;
        
        mContext = getApplicationContext(); 
        
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Asks the picker once; the activity resumes again after the picker and the crop app.
    	if (!inProgress) {
    		inProgress = true;
    		
    		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    		intent.setType("image/*");
    		startActivityForResult(intent, 1);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A picked image is handed to the background task, and the activity stays open to receive
    	// the crop result.
    	if (resultCode == RESULT_OK && requestCode == 1) {
    		new CropIntentTask(this).execute(new Intent[] { data });
    	}
    	else {
    		// After a successful crop, only the lock screen wallpaper is set (FLAG_LOCK); the
    		// activity finishes right after starting the task, and canceled or failed results just
    		// finish.
    		if (resultCode == RESULT_OK && requestCode == 2) {
    			new WallpaperSetTask(this).execute(new Integer[] { WallpaperManager.FLAG_LOCK });
    		}
    		
    		finish();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	synchronized (this) {
	    	if (inputUri != null) {
	    		File file = new File(inputUri.getPath());
	    		
	    		if (file.exists()) {
	    			file.delete();
	    		}
	    	}
	    	// The URIs are cleared even when the files are absent, so a later getOutputBitmap call
	    	// returns null.
	    	inputUri = null;
	    	inputContentUri = null;
	    	
	    	if (outputUri != null) {
	    		File file = new File(outputUri.getPath());
	    		
	    		if (file.exists()) {
	    			file.delete();
	    		}
	    	}
	    	outputUri = null;
	    	outputContentUri = null;
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Reads a public static int of Settings.System by name through reflection. Any failure, such
     * as a missing or non-int field, returns defaultValue.
     */
    public static int getSettingsField(String fieldName, int defaultValue) {
        
        int ret = defaultValue;
        try {
          Class clz = Class.forName( "android.provider.Settings$System" );
          // The instance exists only to pass to Field.get, which ignores it for a static field.
          Object obj = clz.newInstance();
          Field field = clz.getField( fieldName );
          ret = (Integer) field.get( obj );

        } catch (Exception e) {
          Log.w("LSWallpaper: ", "getSettingsField E: " + e );
        }
        return ret;
    }
    
    /**
     * Writes the bitmap as a quality-100 JPEG to images/wallpaper_in.jpg in the cache directory,
     * overwriting any earlier copy. It returns a FileProvider content URI for that file and throws
     * RuntimeException if the compress or write fails.
     */
    private Uri writeWallpaperTempFile(final Context context, final Bitmap thumb) {
    	File cache = new File(context.getCacheDir(), "images");
    	
    	if (!cache.exists()) {
    		cache.mkdirs();
    	}
    	
    	File file = new File(cache, "wallpaper_in.jpg");
    	
    	if (!file.exists()) {
    		try {
    			file.createNewFile();
    		}
    		catch (Exception e) {
    			Log.w("LSWallpaper: ", "writeWallpaperTempFile E: "+e);
    		}
    	}
    	
    	// Recorded before the write, so onDestroy removes the file even when the write below
    	// fails.
    	inputUri = Uri.fromFile(file);
    	
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// compress reports failure by returning false, so that is turned into an IOException;
			// a null bitmap from an undecodable image throws here as well.
			if (!thumb.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
				throw new IOException("compress failed");
			}
		}
		catch (Exception e) {
			Log.w("LSWallpaper: ", "writeWallpaperTempFile E: "+e);
			// Thrown on, so getCachedImageUri falls back to the original image.
			throw new RuntimeException(e);
		}
		finally {
			try {
				bos.close();
			}
			catch (Exception e) {
				Log.w("LSWallpaper: ", "writeWallpaperTempFile E: "+e);				
				throw new RuntimeException(e);
			}
		}
		
		// The authority must match a FileProvider declared for this app, or getUriForFile throws.
		inputContentUri = FileProvider.getUriForFile(context, "com.teltario.lockscreen.fileprovider", file);
		
		return inputContentUri;
    }
    
    /**
     * Prepares images/wallpaper_out.jpg in the cache directory as the crop target. It stores its
     * file URI for getOutputBitmap and onDestroy and returns the content URI handed to the crop
     * app.
     */
    private Uri getOutputImageUri(final Context context) {
    	File cache = new File(context.getCacheDir(), "images");
    	
    	if (!cache.exists()) {
    		cache.mkdirs();
    	}
    	
    	File file = new File(cache, "wallpaper_out.jpg");
    	
    	if (!file.exists()) {
    		try {
    			file.createNewFile();
    		}
    		catch (Exception e) {
    			Log.w("LSWallpaper: ", "getOutputImageUri E: "+e);
    		}
    	}
    	
    	outputUri = Uri.fromFile(file);
    	outputContentUri = FileProvider.getUriForFile(context, "com.teltario.lockscreen.fileprovider", file);

		return outputContentUri;
    }
    
    /**
     * Returns null for a null picker URI; otherwise returns the cached copy's content URI, or the
     * original URI when copying fails.
     */
    private Uri getPhotoUri(final Context context, final Uri photoUri) {
    	Uri ret = photoUri;
    	if (photoUri == null) {
    		// Handle null URI
    		ret = null;
    	}
    	else {
	    	try {
	    		ret = getCachedImageUri(context, photoUri);
	    	}
	    	catch (Exception e) {
	    		Log.w("LSWallpaper: ", "getPhotoUri: "+e);
	    	}	
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the first entry from "com.teltario.gallery", or null if none matches. Resetting to null
     * on each miss keeps the last non-matching entry from being returned.
     */
    private static ResolveInfo findGalleryResolveInfo(final List<ResolveInfo> cropActivities) {
    	ResolveInfo info = null;
    	Iterator<ResolveInfo> it = cropActivities.iterator();
    	
    	while (it.hasNext()) {
    		info = it.next();
    		
    		if ("com.teltario.gallery".equals(info.activityInfo.packageName)) {
    			break;
    		}
    		
    		info = null;
    	}
    	
    	return info;
    }
    
	/**
	 * Decodes the picked image through the content resolver and re-saves it with
	 * writeWallpaperTempFile, so the crop app gets a content URI to a file in this app's cache.
	 * Any failure, including a null bitmap from an undecodable image, returns the original url.
	 */
	private Uri getCachedImageUri(final Context context, final Uri url) {
		Uri ret = null;
		Bitmap thumb = null;
		InputStream stream = null;
		
		try {
			stream = context.getContentResolver().openInputStream(url);
			
			thumb = BitmapFactory.decodeStream(stream);
			
			ret = writeWallpaperTempFile(context, thumb);
		}
		catch (Exception e) {
			Log.w("LSWallpaper: ", "getCachedImageUri E: "+e);
			// Fall back to the original image
			ret = url;
		}
		finally {
			try {
				// If openInputStream threw, stream is still null here, and the resulting exception
				// is only logged.
				stream.close();
			}
			catch (Exception e) {
				Log.w("LSWallpaper: ", "getCachedImageUri E: "+e);
			}
		}
		
		return ret;
	}
    
	/**
	 * Builds the crop intent for the picked image, or returns null when no activity handles the
	 * crop action. It runs on CropIntentTask's background thread, caches the input file, prefers
	 * the gallery package when it is installed, and asks for a JPEG at the display's real pixel
	 * size.
	 */
	protected final Intent createCropIntent(final Context context, final Uri photoUri) {
		Uri cropSourceUri = getPhotoUri(context, photoUri);
		// Common cropping intent
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(cropSourceUri, "image/*");

		// Queried after the data and type are set, so only activities accepting this URI and image
		// type are listed.
		final List<ResolveInfo> list= getPackageManager().queryIntentActivities(intent, 0);
		
		if (list.size() == 0) {
			Log.w("LSWallpaper: ", "No Cropping Activity");
			intent = null;
		}
		else {
			final ResolveInfo info = findGalleryResolveInfo(list);
			
			// With no gallery match, the intent stays implicit and the system chooses the crop
			// app.
			if (info != null) {
				intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			}
			
			final Uri outputImageUri = getOutputImageUri(context);
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageUri);
			
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// The grant flags cover URIs in the data and the ClipData, not in extras, so the
			// output URI is also placed in ClipData to give the crop app write access.
			intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputImageUri));
	       	
	       	Point point = new Point();
			// getRealSize includes system decorations, so the crop covers the whole screen; for
			// example, a 1080x2340 display gives outputX 1080, outputY 2340 and an aspect of
			// 1080:2340.
			getWindowManager().getDefaultDisplay().getRealSize(point);
			
			
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", point.x);
			intent.putExtra("outputY", point.y);
			intent.putExtra("aspectX", point.x);
			intent.putExtra("aspectY", point.y);
			intent.putExtra("scale", true);
			// Asks for the result in the EXTRA_OUTPUT file rather than as inline data; that file
			// is what getOutputBitmap reads.
			intent.putExtra("return-data", false);

			intent.putExtra("noFaceDetection", true);
			intent.putExtra("outputFormat",  Bitmap.CompressFormat.JPEG.toString());
		}
		
		return intent;
	}    
}
