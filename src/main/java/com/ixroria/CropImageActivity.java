/*
 * Decodes in two passes: bounds first, to pick a power-of-two sample size, then the scaled decode,
 * a centre crop and a final scale to at most 640 pixels square. The bitmap is built once in
 * onCreate and held in mCropped until the done button writes it to the cache directory. Any read
 * or write failure ends with RESULT_CANCELED.
 */
package com.ixroria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixroria.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picked or captured image (extra "uri") to its centre square, shows it, and on
 * confirmation saves it as a JPEG and returns its path in the result extra "path".
 */
public class CropImageActivity extends Activity {
    private String TAG = CropImageActivity.class.getSimpleName();
    private static final int MAX_SIZE = 640;
    public static final String EXTRA_PATH = "path";

    private Bitmap mCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        Uri uri = getIntent().getParcelableExtra("uri");
        // A missing uri skips decoding; both a missing uri and a failed decode finish before any
        // listener is set.
        mCropped = uri == null ? null : cropCenterSquare(uri);
        if (mCropped == null) {
            LogUtil.d(TAG, "can not read image " + uri);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image_preview)).setImageBitmap(mCropped);
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = save(mCropped);
                if (file != null) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, file.getAbsolutePath()));
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
    }

    private Bitmap cropCenterSquare(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            // Undecodable input leaves outWidth and outHeight at -1, so side is not positive and
            // null is returned.
            int side = Math.min(options.outWidth, options.outHeight);
            if (side <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved side still reaches 640. For a 4000x3000
            // image, 3000/2=1500 and 3000/4=750 pass and 3000/8=375 stops, so it decodes at 4,
            // giving about 1000x750.
            while (side / (options.inSampleSize * 2) >= MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            // The bounds pass consumed the first stream, so the image is opened again for the real
            // decode.
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Centre offsets: for a 1000x750 bitmap, (1000-750)/2=125 pixels from the left and 0
            // from the top.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            // Only downscales: a 750 square becomes 640, while a 500 square stays 500.
            if (size > MAX_SIZE) {
                square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
            }
            return square;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private File save(Bitmap bitmap) {
        // Files go under the app cache's image_picker folder, named by the current millisecond; if
        // mkdirs fails, the write fails and null is returned.
        File dir = new File(getCacheDir(), "image_picker");
        dir.mkdirs();
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
