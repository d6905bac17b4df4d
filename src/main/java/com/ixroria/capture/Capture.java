/*
 * Wires the camera, encoder and preview together. onSurfaceTextureAvailable opens and configures
 * the camera, queues three preview buffers and builds a CircularEncoder. Each preview frame is
 * parked in mPendingFrame and signalled to CaptureMainHandler, and drawFrame hands the parked
 * frame to the encoder. save and fileSaveComplete bracket one save at a time through mSaveFile.
 * close, surface loss and start failures all go through release.
 */
package com.ixroria.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.android.grafika.AspectFrameLayout;
import com.android.grafika.CircularEncoder;
import com.ixroria.util.LogUtil;
import com.ixroria.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Ring-buffer capture: while the preview runs, the back camera's frames are encoded and the last
 * VIDEO_DURATION seconds are kept; save() writes them to an mp4 in the save directory. The camera
 * starts when the TextureView's surface is available and stops when it is destroyed.
 */
public class Capture implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private String TAG = Capture.class.getSimpleName();

    /**
     * Seconds kept and saved.
     */
    public static int VIDEO_DURATION = 10;
    /**
     * Encoder bit rate in bits per second.
     */
    public static int VIDEO_BITRATE = 3 * 1024 * 1024 / 2;

    /**
     * Upper bound of the zoom factor in setZoomScale; 1 is the lower bound.
     */
    private static final float MAX_ZOOM = 2f;
    private static final int MAX_PREVIEW_WIDTH = 1280;

    public interface CaptureListener {
        void onStart(boolean supportZoom);

        void onStop();

        void onZoom(float scale);

        void onSave(String filePath);

        void onError(Throwable e);
    }

    private final CaptureListener mListener;
    private final AspectFrameLayout mContainer;
    private final File mSaveDir;
    private final CaptureMainHandler mHandler;
    private Camera mCamera;
    private CircularEncoder mEncoder;
    SurfaceTexture mCameraTexture;
    /**
     * Newest preview buffer not yet passed to the encoder; null when none waits.
     */
    private byte[] mPendingFrame;
    /**
     * Non-null from save until fileSaveComplete, which blocks a second save meanwhile.
     */
    private File mSaveFile;
    /**
     * Current zoom factor, kept across pinches so each scale factor multiplies it.
     */
    private float mZoom = 1;

    public Capture(CaptureListener listener, AspectFrameLayout container, File saveDir) {
        mListener = listener;
        mContainer = container;
        mSaveDir = saveDir;
        mHandler = new CaptureMainHandler(this);
        // A pinch on the preview zooms the camera and is reported through onZoom.
        final ScaleGestureDetector detector = new ScaleGestureDetector(container.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        if (mCamera == null) {
                            return false;
                        }
                        // Pinch factors compound: at zoom 1.2, a factor of 1.5 asks for 1.8, and a
                        // further 1.5 is clamped to 2.
                        setZoomScale(mZoom * d.getScaleFactor());
                        mListener.onZoom(mZoom);
                        return true;
                    }
                });
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtil.d(TAG, "surface available " + width + "x" + height);
        try {
            // Camera.open with no arguments opens the first back-facing camera and returns null
            // when there is none.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("No back-facing camera");
            }
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(params);
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            int[] fps = chooseFpsRange(params);
            params.setPreviewFpsRange(fps[0], fps[1]);
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous video focus is set only when it is listed, since setParameters rejects
            // unsupported values.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            mContainer.setAspectRatio((double) size.width / size.height);

            mCameraTexture = surface;
            mCamera.setPreviewTexture(surface);
            // NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1,382,400 bytes per
            // buffer.
            int frameBytes = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // Three buffers let the camera fill one while another waits for the encoder; with none
            // queued, the camera drops frames.
            for (int i = 0; i < 3; i++) {
                mCamera.addCallbackBuffer(new byte[frameBytes]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            // The bit rate 3*1024*1024/2 is 1,572,864 bits per second. FPS ranges come scaled by
            // 1000, so 30000 gives 30 frames per second, with a minimum of 1. VIDEO_DURATION and
            // VIDEO_BITRATE are read only here, so changing them applies from the next start.
            mEncoder = new CircularEncoder(size.width, size.height, VIDEO_BITRATE, Math.max(1, fps[1] / 1000),
                    VIDEO_DURATION, mHandler);
            mCamera.startPreview();
            mListener.onStart(params.isZoomSupported());
        } catch (Exception e) {
            // release copes with a half-built state, freeing whatever was opened before the
            // failure.
            release();
            mListener.onError(e);
        }
    }

    /**
     * The largest preview size no wider than MAX_PREVIEW_WIDTH, else the current one.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters params) {
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Sizes 1920x1080, 1280x720 and 640x480 give 1280x720: the first is too wide and
                // the last is smaller in area.
                if (s.width <= MAX_PREVIEW_WIDTH && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
        }
        // Falls back to the camera's current size when none fits or none is listed.
        return best != null ? best : params.getPreviewSize();
    }

    /**
     * The range reaching the highest frame rate, the steadiest (highest minimum) among those.
     */
    private int[] chooseFpsRange(Camera.Parameters params) {
        int[] best = new int[]{30000, 30000};
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty()) {
            best = ranges.get(0);
            for (int[] r : ranges) {
                // [15000,30000] and [30000,30000] share the top 30000, so the higher minimum,
                // [30000,30000], wins.
                if (r[1] > best[1] || (r[1] == best[1] && r[0] > best[0])) {
                    best = r;
                }
            }
        }
        return best;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame not yet handed to the encoder is replaced by the newer one.
        if (mPendingFrame != null && mCamera != null) {
            // Returning the unused buffer keeps the pool of three from draining when the encoder
            // falls behind.
            mCamera.addCallbackBuffer(mPendingFrame);
        }
        mPendingFrame = data;
        // 1: frame available
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Hands the newest preview frame to the encoder and gives its buffer back to the camera.
     */
    void drawFrame() {
        byte[] frame = mPendingFrame;
        // Taking and clearing the slot first means a second call with no new frame returns at
        // once.
        mPendingFrame = null;
        if (frame == null || mCamera == null || mEncoder == null) {
            return;
        }
        mEncoder.frameAvailable(frame);
        mCamera.addCallbackBuffer(frame);
    }

    public void save() {
        if (mEncoder == null) {
            mListener.onError(new IllegalStateException("Capture not running"));
            return;
        }
        if (mSaveFile != null) {
            mListener.onError(new IllegalStateException("Save in progress"));
            return;
        }
        mSaveDir.mkdirs();
        mSaveFile = new File(mSaveDir, TimeUtil.formatTime() + ".mp4");
        LogUtil.d(TAG, "save " + mSaveFile);
        mEncoder.saveVideo(mSaveFile);
    }

    /**
     * Status from the encoder: 0 saved, anything else failed.
     */
    void fileSaveComplete(int status) {
        File file = mSaveFile;
        // Cleared before reporting, so a listener may call save again right away; a status that
        // arrives with no save outstanding is ignored.
        mSaveFile = null;
        if (file == null) {
            return;
        }
        if (status == 0) {
            mListener.onSave(file.getAbsolutePath());
        } else {
            mListener.onError(new IOException("Saving " + file + " failed, status " + status));
        }
    }

    /**
     * Zoom factor from 1 to 2, applied as the nearest camera zoom ratio not above it.
     */
    public void setZoomScale(float zoom) {
        // Clamped first and stored even without a camera, so 2.5 becomes 2 and 0.8 becomes 1.
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        List<Integer> ratios = params.getZoomRatios();
        // Zoom ratios are in hundredths, so factor 1.5 targets 150; with ratios 100, 120, 140, 160
        // the walk stops at index 2 (140). The list holds getMaxZoom()+1 entries, which keeps
        // index+1 in range.
        int target = (int) (mZoom * 100);
        int index = 0;
        while (index < params.getMaxZoom() && ratios.get(index + 1) <= target) {
            index++;
        }
        params.setZoom(index);
        mCamera.setParameters(params);
    }

    /**
     * Stops the camera and encoder now, as the surface going away would.
     */
    public void close() {
        // Reports onStop only when something was running, so a close after surface loss, or a
        // second close, stays silent.
        if (mCamera != null || mEncoder != null) {
            release();
            mListener.onStop();
        }
    }

    /**
     * Starts again on the preview's surface after close(), if that surface is still there.
     */
    void resume(TextureView preview) {
        // Skips when a camera is already open or the TextureView has no surface yet.
        if (mCamera == null && preview.isAvailable()) {
            onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
    }

    private void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mEncoder != null) {
            // A save already handed over still completes and reaches fileSaveComplete.
            mEncoder.shutdown();
            mEncoder = null;
        }
        // The parked buffer belonged to the released camera, so it is dropped.
        mPendingFrame = null;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil.d(TAG, "surface destroyed");
        close();
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
