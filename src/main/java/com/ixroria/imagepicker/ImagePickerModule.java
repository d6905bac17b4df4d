/*
 * Starts the camera or the gallery for JS, keeps the JS callback in mCallback until the cropped
 * image comes back, and answers it with the image's details or with an error map. launchCamera
 * makes a timestamped file in the cache and asks the camera app to write there;
 * getCameraCaptureUri exposes that uri to the code that crops the photo. onActivityResult acts
 * only on the crop request and clears mCallback before it answers. Only one request is tracked at
 * a time, so a second launch replaces the callback that is waiting.
 */
package com.ixroria.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.CropImageActivity;
import com.ixroria.util.AppUtils;
import com.ixroria.util.LogUtil;

import java.io.File;

/**
 * JS module "ImagePickerManager": takes a photo (request 1) or picks one from the gallery
 * (request 2) for the current activity. MainActivity crops the result (request 3) and hands it
 * back through onActivityResult, which answers the JS callback with the cropped image.
 */
public class ImagePickerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "ImagePickerManager";
    public static final int REQUEST_LAUNCH_CAMERA = 1;
    public static final int REQUEST_LAUNCH_IMAGE_LIBRARY = 2;
    public static final int REQUEST_CROP_IMAGE = 3;
    private String TAG = ImagePickerModule.class.getSimpleName();

    /**
     * The callback of the pending request. When it is null, onActivityResult ignores results.
     */
    private Callback mCallback;
    /**
     * Where the camera was told to save the latest photo. Each launchCamera call overwrites it.
     */
    private Uri mCameraCaptureUri;

    public ImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void launchCamera(ReadableMap options, Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            invokeError(callback, "can't find current Activity");
            return;
        }
        // The camera app writes the file itself, so it goes to external storage when there is one.
        File base = activity.getExternalCacheDir();
        // Falls back to the internal cache when getExternalCacheDir returns null.
        File dir = new File(base != null ? base : activity.getCacheDir(), "image_picker");
        dir.mkdirs();
        // The millisecond timestamp gives each shot its own file name, so earlier photos are not
        // overwritten.
        File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        mCameraCaptureUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraCaptureUri);
        mCallback = callback;
        try {
            activity.startActivityForResult(intent, REQUEST_LAUNCH_CAMERA);
        } catch (Exception e) {
            // Cleared so that a later crop result cannot invoke this callback a second time after
            // the error.
            mCallback = null;
            invokeError(callback, "Cannot launch camera");
        }
    }

    @ReactMethod
    public void launchImageLibrary(ReadableMap options, Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            invokeError(callback, "can't find current Activity");
            return;
        }
        mCallback = callback;
        AppUtils.gotoPhoto(activity, REQUEST_LAUNCH_IMAGE_LIBRARY);
    }

    public Uri getCameraCaptureUri() {
        return mCameraCaptureUri;
    }

    /**
     * The crop result: answers the waiting JS callback with the cropped image's uri, path, size
     * and byte count. MainActivity passes on only RESULT_OK, which CropImageActivity sets with
     * the path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CROP_IMAGE || mCallback == null) {
            return;
        }
        // Taken and cleared before use so the callback is invoked only once, even if another crop
        // result arrives.
        Callback callback = mCallback;
        mCallback = null;
        String path = data.getStringExtra(CropImageActivity.EXTRA_PATH);
        WritableMap response = Arguments.createMap();
        File file = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header: outWidth and outHeight are filled without allocating a
        // bitmap, so a large photo costs no memory here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        response.putString("uri", Uri.fromFile(file).toString());
        response.putString("path", path);
        response.putInt("width", options.outWidth);
        response.putInt("height", options.outHeight);
        // File.length returns 0 when the file is missing; it is put as a double because
        // WritableMap has no long setter.
        response.putDouble("fileSize", file.length());
        LogUtil.d(TAG, "image picked " + path);
        callback.invoke(response);
    }

    /**
     * Errors go through the same callback as success, as a map with an "error" key, so JS tells
     * them apart by that key.
     */
    private void invokeError(Callback callback, String error) {
        WritableMap response = Arguments.createMap();
        response.putString("error", error);
        callback.invoke(response);
    }
}
