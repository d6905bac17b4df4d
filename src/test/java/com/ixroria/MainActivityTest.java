/*
 * Drives MainActivity under Robolectric through the RxBus, the React bridge and new intents. It
 * covers the progress dialog events, the image picker's gallery and camera paths through
 * CropImageActivity, and an update intent reaching a running activity. Answers to JS are read from
 * the calls recorded on the current React context, and setUp resets RNBridgeManagerModule before
 * each test.
 */
package com.ixroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.ixroria.rxbus.RxBus;
import com.ixroria.rxbus.event.HideProgressEvent;
import com.ixroria.rxbus.event.ShowProgressEvent;
import com.ixbetia.updatehelper.UpdateHelper;
import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Taken from the application's ReactNativeHost, so every activity in a test shares it and its
     * recorded JS calls.
     */
    private ReactInstanceManager mManager;

    @Before
    public void setUp() {
        // As when the previous MainActivity was destroyed: JS has not said it is ready yet.
        RNBridgeManagerModule.onDestory();
        mManager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void rxBusProgressEventsShowAndHideTheDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog is shown through main-looper work, so the looper is idled before it is
        // checked.
        RxBus.getInstance().send(new ShowProgressEvent());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        RxBus.getInstance().send(new HideProgressEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void imagePickerPicksCropsAndAnswersJs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gallery path starts ACTION_PICK for a result; the test answers it in place of a
        // gallery app.
        mManager.callNativeMethod("ImagePickerManager", "launchImageLibrary");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            // A real 300 by 200 PNG, so the cropper has a picture it can decode.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Returns the picked file's Uri as the pick result; the activity answers by starting
        // CropImageActivity for a result.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // crop_done sets RESULT_OK with the cropped image, which is then passed back to
        // MainActivity by hand.
        cropper.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        JSCall answer = last("ImagePickerManager.launchImageLibrary");
        ReadableMap image = (ReadableMap) answer.args[0];
        assertTrue(new File(image.getString("path")).length() > 0);
        // A 300 by 200 picture comes back as 200 by 200, a square the size of the shorter side;
        // the camera test shows the same for 200 by 300.
        assertEquals(200, image.getInt("width"));
        assertEquals(200, image.getInt("height"));
    }

    @Test
    public void imagePickerCameraPhotoIsCroppedForJs() throws Exception {
        // Registers MediaScanner under the media authority, so the camera's output location can be
        // resolved without the device provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mManager.callNativeMethod("ImagePickerManager", "launchCamera");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a file Uri, so the test can write the picture to its path directly.
        assertEquals("file", output.getScheme());
        // The camera app writes the picture where the Uri points.
        try (FileOutputStream os = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The camera result carries no data; the activity reads the output location it chose
        // itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.crop_done).performClick();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        ReadableMap image = (ReadableMap) last("ImagePickerManager.launchCamera").args[0];
        assertEquals(200, image.getInt("width"));
        assertEquals(200, image.getInt("height"));
    }

    /**
     * Takes the last call for the module, whether it is a resolve or a reject.
     */
    private JSCall last(String module) {
        JSCall found = null;
        for (JSCall call : mManager.getCurrentReactContext().getJSCalls()) {
            if (call.module.equals(module)) {
                found = call;
            }
        }
        return found;
    }

    @Test
    public void updateNotificationReachingTheRunningActivityOpensTheUpdater() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UpdateInfo info = new UpdateInfo();
        // Builds the intent the update notification would deliver to MainActivity, with the
        // release and dialog type attached.
        Intent intent = UpdateHelper.getInstance().getStartActivity();
        intent.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, 1).putExtra("updateInfo", info);

        // newIntent hands the intent to the already-running activity, which must start
        // UpdateActivity with the same extras.
        controller.newIntent(intent);

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(Constants.PARAM_SHOW_DIALOG_TYPE, -1));
        assertNotNull(started.getSerializableExtra("updateInfo"));
    }
}
