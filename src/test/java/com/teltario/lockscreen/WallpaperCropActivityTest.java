/*
 * Robolectric tests for WallpaperCropActivity. The activity asks for one image, copies the picked
 * photo into the cache images folder, starts a crop activity with FileProvider content URIs, and
 * passes the cropped file on to be set as wallpaper. setUp builds and resumes a fresh activity and
 * keeps the picker intent it started. pick registers crop handlers and answers that picker.
 * runTasks drains the AsyncTask serial queue and the main looper, so assertions see the finished
 * work. Tests that call setUp again partway through go on with a new activity.
 */
package com.teltario.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperCropActivityTest {
    private ActivityController<WallpaperCropActivity> controller;
    private WallpaperCropActivity activity;
    /**
     * Results must be delivered against this same intent for the activity to receive the picker's
     * answer.
     */
    private Intent pickIntent;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it read statically, but each test gets a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it needs setAccessible, and get(null) reads it without
        // an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        controller = Robolectric.buildActivity(WallpaperCropActivity.class).setup();
        activity = controller.get();
        pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void opensWithLayoutAndAsksForOneImageOnce() {
        assertNotNull(shadowOf(activity).getContentView());
        assertEquals("image/*", pickIntent.getType());

        // setUp already took the picker intent, so null here means resuming again launched no
        // second picker.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickedPhotoStartsGalleryCropIntoContentUris() throws Exception {
        // Two crop apps are registered, with the gallery second, so the gallery is chosen by
        // package and not by order.
        ShadowActivity.IntentForResult crop = pick("com.other.crop", "com.teltario.gallery");

        assertEquals(2, crop.requestCode);
        assertEquals("com.teltario.gallery", crop.intent.getComponent().getPackageName());
        assertEquals("com.teltario.lockscreen.fileprovider", crop.intent.getData().getAuthority());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.teltario.lockscreen.fileprovider", output.getAuthority());
        assertTrue(crop.intent.getIntExtra("outputX", 0) > 0);
        // The aspect is given in pixels, so the crop height must match aspectY.
        assertEquals(crop.intent.getIntExtra("outputY", 0), crop.intent.getIntExtra("aspectY", -1));
        // The picked PNG has been copied to the cache before the crop starts.
        assertTrue(cacheFile("wallpaper_in.jpg").length() > 0);
    }

    @Test
    public void noCropAppFinishesAndOtherCropAppsGetAnImplicitIntent() throws Exception {
        // With no crop handler registered, nothing is started and the activity finishes.
        assertNull(pick());
        assertTrue(activity.isFinishing());

        // Rebuilds the activity and clears the FileProvider cache again for the second case.
        setUp();
        // A crop app that is not the gallery gets no explicit component.
        assertNull(pick("com.other.crop").intent.getComponent());
    }

    @Test
    public void croppedImageGoesToWallpaperManager() throws Exception {
        ShadowActivity.IntentForResult crop = pick("com.teltario.gallery");
        // Acts as the crop app writing its output to the shared file.
        writeImage(cacheFile("wallpaper_out.jpg"));

        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        runTasks();

        // SDK 35 has no setBitmap(Bitmap, int): the task logs that and sets nothing.
        assertTrue(logged("NoSuchMethodException"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickOrCropFinishesWithoutSetting() throws Exception {
        // Cancelling at the picker finishes at once, before any copy or crop.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        setUp();
        ShadowActivity.IntentForResult crop = pick("com.teltario.gallery");
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        runTasks();
        // The missing log shows no wallpaper attempt ran after the crop was cancelled.
        assertFalse(logged("NoSuchMethodException"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyDeletesBothCacheFiles() throws Exception {
        // Both files exist as soon as the crop starts, so the output file is created ahead of the
        // crop result.
        pick("com.teltario.gallery");
        assertTrue(cacheFile("wallpaper_in.jpg").exists());
        assertTrue(cacheFile("wallpaper_out.jpg").exists());

        controller.destroy();
        assertFalse(cacheFile("wallpaper_in.jpg").exists());
        assertFalse(cacheFile("wallpaper_out.jpg").exists());
    }

    @Test
    public void settingsFieldGivesIntValueOrDefault() {
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                WallpaperCropActivity.getSettingsField("SCREEN_BRIGHTNESS_MODE_AUTOMATIC", 5));
        // An unknown field name yields the given default instead of throwing.
        assertEquals(5, WallpaperCropActivity.getSettingsField("NO_SUCH_FIELD", 5));
    }

    /** Registers crop apps of the given packages, answers the picker with a photo and returns the started crop. */
    private ShadowActivity.IntentForResult pick(String... cropPackages) throws Exception {
        // Each package gets an activity whose filter takes the crop action for any image type.
        for (String cropPackage : cropPackages) {
            ComponentName handler = new ComponentName(cropPackage, cropPackage + ".Crop");
            IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
            filter.addDataType("image/*");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
        File photo = new File(activity.getFilesDir(), "photo.png");
        writeImage(photo);

        // The photo is passed as a file URI from the app's own files folder.
        shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        runTasks();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private File cacheFile(String name) {
        // Matches the images folder under the cache dir that the FileProvider URIs point into.
        return new File(new File(activity.getCacheDir(), "images"), name);
    }

    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8 by 8 PNG, so any decoding of the file succeeds.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
    private static void runTasks() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks in order, so when this no-op completes, every task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        // Times out with an exception after 10 seconds instead of hanging the test.
        done.get(10, TimeUnit.SECONDS);
        // Runs callbacks the tasks posted to the main thread, such as finishing or starting the
        // crop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String text) {
        // The tag must match exactly, including the trailing colon and space.
        return ShadowLog.getLogsForTag("LSWallpaper: ").stream().anyMatch(log -> log.msg.contains(text));
    }
}
