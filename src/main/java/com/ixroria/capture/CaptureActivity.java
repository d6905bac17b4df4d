/*
 * Runs a full-screen video capture screen where a VideoCaptureView records while a film-strip
 * progress animation plays, and the shutter button, the volume keys or Enter ask it to save a clip
 * when the device is at the 270-degree orientation or its orientation is unknown. With a
 * conversationId extra, clips go to the internal video dir and are then tagged through React
 * Native boards and VideoTagActivity. Without one, clips go to the local video dir and the result
 * is emitted over RNBridgeManagerModule. While recording, network and GPS location and a compass
 * heading are gathered and written beside the clip as a .meta JSON file. The flags mSaving,
 * mCaptureAnimating, mTagging, mScoreEditing and mGuide are shared by UI callbacks, the save
 * callback and EventBus events, and they decide which input is accepted. A save and its
 * fly-to-thumbnail animation run in parallel, and whichever finishes second calls completeAnimate.
 */
package com.ixroria.capture;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.ixroria.KTActivity;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.RNBridgeNativeEvent;
import com.ixroria.leancloud.event.VideoSentEvent;
import com.ixroria.sporttag.SportTagInfo;
import com.ixroria.util.FileUtil;
import com.ixroria.util.KTThreadPoolManager;
import com.ixroria.util.LogUtil;
import com.ixroria.util.ReadableMapUtil;
import com.kevinejohn.RNMixpanel.RNMixpanelModule;
import com.makeramen.roundedimageview.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements both listener interfaces itself, so the same instance is registered for both location
 * providers and both sensors in onStart and removed again in onStop.
 */
public class CaptureActivity extends KTActivity implements SensorEventListener, LocationListener {
    private static final String TAG = CaptureActivity.class.getSimpleName();

    private PowerManager.WakeLock mWakeLock;
    private FrameLayout mRootView;
    private VideoCaptureView mCaptureView;
    private ReactRootView mWhiteBoard;
    private ReactRootView mEndGameModal;
    private View mControlContainer;
    private View mProgressView;
    private ImageView mFilmMask;
    private LinearLayout mProgressLeft;
    private LinearLayout mProgressRight;
    private ImageView mCaptureDurationIcon;
    private ImageButton mCaptureButton;
    private FrameLayout mTagButton;
    private RoundedImageView mTagThumbnailView;
    private ImageView mTagEventView;
    private ImageButton mCloseButton;
    private ImageView mIndicator;    
    private ZoomController mZoomController;
    private View mTagLoading;
    private View mGreenMask;

    private ObjectAnimator mLoadingAnimator;

    private OrientationEventListener mOrientationListener;
    private ViewPropertyAnimator mLeftAnimator;
    private ViewPropertyAnimator mRightAnimator;

    /**
     * Path of the most recently saved clip; reset to null at each capture and on a save error, and
     * completeAnimate only opens the tagging board when it is set.
     */
    private String mVideoUrl;
    /**
     * Tagged event id for the current clip, 0 meaning none; filled from VideoTagActivity results
     * or the VideoTagging board and passed back into VideoTagActivity on the next onTag.
     */
    private int mTaggedEventId;
    private ArrayList<String> mTaggedUserIds = new ArrayList<>();
    private String mTaggedAudioUrl;
    /**
     * Set from a VideoSentEvent whose local path matches mVideoUrl, or from a VideoTagActivity
     * result.
     */
    private String mFileId;
    private String mTitle;
    private String mConversationId;
    /**
     * True from onCapture until the thumbnail step of onSave or an onError finishes; it blocks new
     * captures, onTag and indicator updates.
     */
    private boolean mSaving = false;
    /**
     * True while captureAnimate's chain runs; together with mSaving it decides which side calls
     * completeAnimate.
     */
    private boolean mCaptureAnimating = false;
    private boolean mTagging = false;
    private boolean mScoreEditing = false;
    /**
     * True while the first-run guide overlay is shown; it blocks capture and keeps the controls
     * visible.
     */
    private boolean mGuide = false;

    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    /**
     * Best location fix so far, written into the .meta file; it stays null when location was never
     * requested.
     */
    private Location mLocation;
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Compass azimuth in degrees, from 0 up to below 360; -1 means no reading yet, and onSave only
     * writes a heading when this is 0 or more.
     */
    private double mHeading = -1;

    /**
     * Quantized device rotation, one of 0, 90, 180 or 270, or -1 while unknown; capture is only
     * allowed at 270 or -1.
     */
    private int mDeviceOrientation = -1;
    /**
     * Wall-clock time when recording started, used by captureAnimate to size the green mask.
     */
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Duration in seconds falls back to 10 when the extra is missing; VIDEO_DURATION and
        // VIDEO_BITRATE are static fields of Capture, so every reader of Capture sees these
        // values.
        Capture.VIDEO_DURATION = getIntent().getIntExtra("duration", 10);
        // highQuality picks 3 * 1024 * 1024 = 3145728, otherwise half of that, 1572864.
        Capture.VIDEO_BITRATE = getIntent().getBooleanExtra("highQuality", false) ? 3 *
            1024 * 1024 : 3 * 1024 * 1024 / 2;

        setContentView(R.layout.activity_capture);

        mRootView = (FrameLayout) findViewById(R.id.root);
        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CaptureActivity.this, CaptureHelpActivity.class);
                startActivity(intent);
            }
        });
        mCloseButton = (ImageButton) findViewById(R.id.btnClose);
        mIndicator = (ImageView) findViewById(R.id.indicator);
        mCaptureView = (VideoCaptureView) findViewById(R.id.captureView);
        mControlContainer = findViewById(R.id.controlContainer);
        mCaptureButton = (ImageButton) findViewById(R.id.btnCapture);
        mTagButton = (FrameLayout) findViewById(R.id.tagButton);
        mTagThumbnailView = (RoundedImageView) findViewById(R.id.tagThumbnail);
        mTagEventView = (ImageView) findViewById(R.id.tagEventView);
        mZoomController = (ZoomController) findViewById(R.id.zoomController);
        mZoomController.setMax(2f);
        // Kept final so the save callback can size the thumbnail with the same screen density.
        final DisplayMetrics metrics = DisplayMetricsHolder.getScreenDisplayMetrics();
        mCaptureDurationIcon = (ImageView) findViewById(R.id.captureDurationIcon);
        mProgressView = findViewById(R.id.progressView);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        // Progress bar width in dp per duration: 3 s gives 150, 5 s gives 210, and any other value
        // 360; converted with the density, so 360 dp at density 2 becomes 720 px.
        int width = Capture.VIDEO_DURATION == 3 ? 150 : (Capture.VIDEO_DURATION == 5 ? 210 : 360);
        lp.width = (int) (width * metrics.density);
        mProgressView.setLayoutParams(lp);
        mProgressLeft = (LinearLayout) findViewById(R.id.progressLeft);
        mProgressRight = (LinearLayout) findViewById(R.id.progressRight);
        mGreenMask = findViewById(R.id.greenMask);
        // Pivot at the top-left corner so the scale in captureAnimate shrinks the mask toward its
        // own origin, which is the point the translation aims at the thumbnail.
        mGreenMask.setPivotX(0);
        mGreenMask.setPivotY(0);
        mFilmMask = (ImageView) findViewById(R.id.filmMask);
        mTagLoading = findViewById(R.id.tagLoading);

        ReactRootView scoreBadge = (ReactRootView) findViewById(R.id.scoreBadge);
        mWhiteBoard = (ReactRootView) findViewById(R.id.whiteBoard);
        mEndGameModal = (ReactRootView) findViewById(R.id.endGameModal);

        // When the inherited mRightMargin is positive, the control container gets that many pixels
        // of right margin; the guide container gets the same below.
        if (mRightMargin > 0) {
            FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) mControlContainer.getLayoutParams();
            rlp.setMargins(0, 0, (int) mRightMargin, 0);
            mControlContainer.setLayoutParams(rlp);
        }

        mConversationId = getIntent().getStringExtra("conversationId");
        // Conversation mode: the ScoreBadge React app is started in the badge view and clips are
        // saved to the internal video dir.
        if (mConversationId != null) {
            mCaptureView.setConversationId(mConversationId);
            scoreBadge.startReactApplication(mReactInstanceManager, "ScoreBadge");
            scoreBadge.setVisibility(View.VISIBLE);
            mCaptureView.setSavePath(FileUtil.getVideoInternalDir());
        } else {
            // Local mode: the score badge is dropped, clips go to the local video dir, and the
            // first existing local video, if any, supplies the tag button's thumbnail.
            mRootView.removeView(scoreBadge);
            mCaptureView.setSavePath(FileUtil.getVideoLocalDir());
            mTagThumbnailView.setCornerRadius(5.5f * metrics.density);
            List<String> pathList =  FileUtil.getLocalVideoUrls();
            if (pathList != null && !pathList.isEmpty()) {
                // MINI_KIND thumbnail of the first listed local video; the tag button stays hidden
                // when no thumbnail can be made.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(pathList.get(0), MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    renderTagIcon();
                    mTagThumbnailView.setImageBitmap(thumbnail);
                    mTagButton.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // Zoom chosen on the controller is pushed to the capture view; onZoom below syncs the
        // other direction.
        mZoomController.setZoomControlListener(new ZoomController.ZoomControlListener() {
            @Override
            public void onZoomChange(float zoom) {
                mCaptureView.setZoom(zoom);
            }
        });
        mCaptureView.setListener(new Capture.CaptureListener() {
            // Called when recording starts: it records mStartTime, shows the zoom controller and
            // applies its current value when the camera reports zoom, starts the film strip, and
            // starts location and compass updates.
            @Override
            public void onStart(boolean hasZoom) {
                mStartTime = System.currentTimeMillis();
                if (hasZoom) {
                    mZoomController.setVisibility(View.VISIBLE);
                    mCaptureView.setZoom(mZoomController.getZoom());
                    mZoomController.show();
                }
                // The left strip first slides across with empty frames; when it ends, the duration
                // icon switches, the frames are redrawn as full, the left strip loops its
                // one-frame rewind, and the right strip slides in and then loops too.
                fillInFilms(false);
                startFilmAnimation(true, new Runnable() {
                    @Override
                    public void run() {
                        int icon = Capture.VIDEO_DURATION == 3 ? R.drawable.vr_ic_capture_time_icon_3s :
                                (Capture.VIDEO_DURATION == 5 ? R.drawable.vr_ic_capture_time_icon_5s :
                                        R.drawable.vr_ic_capture_time_icon_10s);
                        mCaptureDurationIcon.setImageResource(icon);
                        fillInFilms(true);
                        rewindAnimation(true);
                        startFilmAnimation(false, new Runnable() {
                            @Override
                            public void run() {
                                rewindAnimation(false);
                            }
                        });
                    }
                });
                // Below API level M the permission is granted at install, so only M and later need
                // the runtime check; mLocationManager is null on the run that shows the guide, so
                // nothing is requested then.
                if (mLocationManager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        CaptureActivity.this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Updates come at most every 15000 ms or 15 m from both the network and GPS
                    // providers; onLocationChanged keeps the more accurate fix.
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 15, CaptureActivity.this);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 15, CaptureActivity.this);
                }
                // mSensorManager is only set when the device reports a compass feature and the
                // guide was skipped; a heading needs both sensors, as onSensorChanged shows.
                if (mSensorManager != null) {
                    Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (accelerometer != null) {
                        mSensorManager.registerListener(CaptureActivity.this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                    Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    if (magneticField != null) {
                        mSensorManager.registerListener(CaptureActivity.this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }

            // Called when recording stops: it hides the zoom controller, clears the duration icon,
            // cancels the film loops and removes the location and sensor registrations made in
            // onStart.
            @Override
            public void onStop() {
                mZoomController.setVisibility(View.GONE);
                mCaptureDurationIcon.setImageResource(0);
                stopFilmAnimation();
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M || CaptureActivity.this.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && mLocationManager != null) {
                    mLocationManager.removeUpdates(CaptureActivity.this);
                }
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(CaptureActivity.this);
                }
            }

            // Zoom changed by the capture view itself; the controller is shown and set to the same
            // value so both agree.
            @Override
            public void onZoom(float scale) {
                mZoomController.show();
                mZoomController.setZoom(scale);
            }

            // Called with the saved clip path; mSaving stays true until the thumbnail work on the
            // thread pool finishes, so the shutter and tag button stay blocked until then.
            @Override
            public void onSave(final String url) {
                mVideoUrl = url;
                boolean isLocal = mConversationId == null;
                // In local mode, success means a file exists at url; the outcome is tracked in
                // Mixpanel and sent through emitQuickCaptureResult.
                if (isLocal) {
                    RNMixpanelModule.track("Local Capture");
                    RNMixpanelModule.increment("Local Capture", 1);
                    boolean succ = false;
                    if (new File(url).exists()) {
                        succ = true;
                        success();
                    } else {
                        fail();
                    }
                    RNBridgeManagerModule.getInstance().emitQuickCaptureResult(url, succ);
                }

                // The sidecar is written only when a location or a heading exists, at url plus
                // ".meta", so a clip at /x/a.mp4 gets /x/a.mp4.meta; an IOException is swallowed
                // and the save continues.
                if (mLocation != null || mHeading >= 0) {
                    HashMap<String, Object> metas = new HashMap<>();
                    if (mLocation != null) {
                        metas.put("longitude", mLocation.getLongitude());
                        metas.put("latitude", mLocation.getLatitude());
                    }
                    if (mHeading >= 0) {
                        metas.put("heading", mHeading);
                    }
                    JSONObject obj = new JSONObject(metas);
                    try {
                        File meta = new File(url + ".meta");
                        try (BufferedWriter writer = new BufferedWriter(new FileWriter(meta))) {
                            writer.write(obj.toString());
                        }
                    } catch (IOException e) {
                    }
                }
                // Thumbnail extraction runs off the UI thread; getFrameAtTime with a negative time
                // asks for a representative frame, which is cropped and scaled to 64 dp square
                // (128 px at density 2) while the source bitmap is recycled.
                KTThreadPoolManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        try {
                            media.setDataSource(url);
                            Bitmap bitmap = media.getFrameAtTime(-1);
                            if (bitmap != null) {
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                                        (int) (64 * metrics.density), (int) (64 * metrics.density),
                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                if (bitmap != null) {
                                    final Bitmap finalBitmap = bitmap;
                                    CaptureActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTagThumbnailView.setImageBitmap(finalBitmap);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                media.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs even when extraction threw, so mSaving is cleared either way;
                        // completeAnimate runs here only if the capture animation has already
                        // ended, otherwise captureWaitingAnimate calls it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSaving = false;
                                if (!mCaptureAnimating) {
                                    completeAnimate();
                                }
                            }
                        });
                    }
                });
            }
            
            private void success() {
            }

            // Shows the generic failure text when FileUtil.isEnoughSpace reports 10 * 1024 * 1024
            // = 10485760 bytes free, and the no-space text otherwise.
            private void fail() {
                boolean enough = FileUtil.isEnoughSpace(10 * 1024 * 1024L);
                Toast.makeText(CaptureActivity.this, enough ? R.string.alert_capture_fail :
                        R.string.alert_no_space, Toast.LENGTH_SHORT).show();
                RNMixpanelModule.increment("Fail Local Capture", 1);
            }

            // An error during a save clears the clip and tag state and finishes like a save would;
            // an error at any other time hides the capture button.
            @Override
            public void onError(Throwable ex) {
                ex.printStackTrace();
                if (mSaving) {
                    mSaving = false;
                    mVideoUrl = null;
                    mTaggedEventId = 0;
                    mTaggedUserIds.clear();
                    mTaggedAudioUrl = null;
                    renderTagIcon();
                    if (!mCaptureAnimating) {
                        completeAnimate();
                    }
                } else {
                    mCaptureButton.setVisibility(View.GONE);
                }
            }
        });

        // The highlight_guide flag is stored as soon as the guide is first shown, so later
        // launches skip it; on the guide run the location and sensor managers stay null, so that
        // session records no location or heading.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final View guideContainer = findViewById(R.id.guideContainer);
        if (!prefs.getBoolean("highlight_guide", false)) {
            mGuide = true;
            prefs.edit().putBoolean("highlight_guide", true).apply();
            guideContainer.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.btnGotIt)).setText(
                    String.format(getString(R.string.i_got_it), "" + Capture.VIDEO_DURATION));
            if (mRightMargin > 0) {
                FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) guideContainer.getLayoutParams();
                rlp.setMargins(0, 0, (int) mRightMargin, 0);
                guideContainer.setLayoutParams(rlp);
            }
        } else {
            mRootView.removeView(guideContainer);
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }
        }
        // Quantizes raw degrees into mDeviceOrientation and re-renders the indicator on each
        // accepted change.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degree) {
                if (degree == ORIENTATION_UNKNOWN) {
                    mDeviceOrientation = -1;
                    return;
                }
                // ignore changes smaller than 60 degrees from the current orientation
                if ((mDeviceOrientation != -1) && ((degree - mDeviceOrientation + 360) % 360 > 300 ||
                        (degree - mDeviceOrientation + 360) % 360 < 60)) {
                    return;
                }
                // Buckets: 46 to 135 gives 90, 136 to 225 gives 180, 226 to 315 gives 270, and the
                // rest gives 0; at 90, a reading of 140 differs by 50 and is dropped above, while
                // 160 differs by 70 and becomes 180.
                if (degree > 45 && degree <= 315) {
                    if (degree > 45 && degree <= 135) {
                        mDeviceOrientation = 90;
                    } else if (degree > 135 && degree <= 225) {
                        mDeviceOrientation = 180;
                    } else {
                        mDeviceOrientation = 270;
                    }
                } else {
                    mDeviceOrientation = 0;
                }
                renderRotateIndicator();
            }
        };
        // First render runs with orientation -1, which shows the controls until the listener
        // reports.
        renderRotateIndicator();
        // Registers both onEventMainThread handlers; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        updateUIWithDuration();
    }

    /**
     * Sets the shutter image and the pressed-style duration icon for 3, 5 or 10 seconds; any other
     * duration keeps the layout's images.
     */
    private void updateUIWithDuration() {
        switch (Capture.VIDEO_DURATION) {
            case 3:
                mCaptureButton.setImageResource(R.drawable.vr_btn_capture_3s);
                mCaptureDurationIcon.setImageResource(R.drawable.vr_ic_capture_time_icon_3s_p);
                break;
            case 5:
                mCaptureButton.setImageResource(R.drawable.vr_btn_capture_5s);
                mCaptureDurationIcon.setImageResource(R.drawable.vr_ic_capture_time_icon_5s_p);
                break;
            case 10:
                mCaptureButton.setImageResource(R.drawable.vr_btn_capture_10s);
                mCaptureDurationIcon.setImageResource(R.drawable.vr_ic_capture_time_icon_10s_p);
                break;
        }
    }

    @Override
    protected void onPause() {
        // The wake lock is released before pausing; the capture view is set GONE and orientation
        // listening stops, and onResume restores both.
        releaseWakeLock();
        super.onPause();
        mCaptureView.setVisibility(View.GONE);
        mOrientationListener.disable();
    }

    @Override
    protected void onResume() {
        // Any lock still held is released first so only one exists; the new dim lock times out
        // after 90 * 60 * 1000 = 5400000 ms even if never released.
        releaseWakeLock();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, CaptureActivity.class.getName());
        mWakeLock.acquire(90 * 60 * 1000);

        super.onResume();
        // The listener is only enabled when orientation can be detected; otherwise
        // mDeviceOrientation stays -1, which still allows capture.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        Window w = getWindow();
        // Translucent navigation plus SYSTEM_UI_FLAG_FULLSCREEN give the camera the whole screen;
        // applied on each resume.
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decorView = w.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        mCaptureView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown KeyEvent info = " + event.toString());
        // Volume keys and Enter act as the shutter; only the first down event counts, so holding a
        // key fires once, and returning true keeps the key from reaching default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
               keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
               keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
               keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getRepeatCount() == 0) {
                onCapture(null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the strips: the left gets VIDEO_DURATION * 15 / 10 + 2 frames with integer division
     * (10 s gives 17, 5 s gives 9, 3 s gives 6), each 20 by 15 dp; the right gets 4 plain frames
     * only when fillRight is true.
     */
    private void fillInFilms(boolean fillRight) {
        mProgressLeft.removeAllViews();
        mProgressRight.removeAllViews();
        float density = DisplayMetricsHolder.getScreenDisplayMetrics().density;
        int filmCount = Capture.VIDEO_DURATION * 15 / 10 + 2;
        for (int i = 0; i < filmCount; i++) {
            ImageView filmView = new ImageView(this);
            filmView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            filmView.setImageResource(fillRight ? R.drawable.film_ic_production_full : R.drawable.film_ic_production_3_3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (20 * density), (int) (15 * density));
            filmView.setLayoutParams(lp);
            mProgressLeft.addView(filmView);
        }
        if (fillRight) {
            for (int i = 0; i < 4; i++) {
                ImageView filmView = new ImageView(this);
                filmView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                filmView.setImageResource(R.drawable.film_ic_production);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (20 * density), (int) (15 * density));
                filmView.setLayoutParams(lp);
                mProgressRight.addView(filmView);
            }
        }
    }

    /**
     * Slides a strip linearly from fully left of its container (translation -width) to where its
     * right edge meets the container's right edge, then runs end; the duration is containerWidth /
     * (300 * density / 10000) ms, so a 720 px container at density 2 takes 720 / 0.06 = 12000 ms.
     */
    private void startFilmAnimation(final boolean isLeft, final Runnable end) {
        float density = DisplayMetricsHolder.getScreenDisplayMetrics().density;
        float pixelsPerSec = 300.0f * density;
        float pixelsPerMs = pixelsPerSec / 10000f;
        // Frame counts must match fillInFilms so width is the strip's real width at 20 dp per
        // frame.
        int count = isLeft ? Capture.VIDEO_DURATION * 15 / 10 + 2 : 4;
        float width = 20 * density * count;
        final View animateView = isLeft ? mProgressLeft : mProgressRight;
        final int containerWidth = ((View) animateView.getParent()).getWidth();
        animateView.setTranslationX(-width);
        ViewPropertyAnimator animator = animateView.animate().translationX(containerWidth - width).
                setInterpolator(new LinearInterpolator()).setDuration((long) (containerWidth / pixelsPerMs)).
                withEndAction(end);
        animator.start();
        // Stored so stopFilmAnimation can cancel it.
        if (isLeft) {
            mLeftAnimator = animator;
        } else {
            mRightAnimator = animator;
        }
    }

    /**
     * Loops: nudges the strip 20 dp right over 666 ms, snaps it back to its resting offset and
     * starts again, so the frames appear to step forward; a cancelled ViewPropertyAnimator skips
     * its end action, so stopFilmAnimation's cancel ends the loop.
     */
    private void rewindAnimation(final boolean isLeft) {
        float density = DisplayMetricsHolder.getScreenDisplayMetrics().density;
        int count = isLeft ? Capture.VIDEO_DURATION * 15 / 10 + 2 : 4;
        float width = density * 20 * count;
        final View animateView = isLeft ? mProgressLeft : mProgressRight;
        final int containerWidth = ((View) animateView.getParent()).getWidth();
        final float translateX = containerWidth - width;
        ViewPropertyAnimator animator = animateView.animate().translationX(translateX + 20 * density).
                setInterpolator(new LinearInterpolator()).setDuration(666).withEndAction(new Runnable() {
            @Override
            public void run() {
                animateView.setTranslationX(translateX);
                rewindAnimation(isLeft);
            }
        });
        if (isLeft) {
            mLeftAnimator = animator;
        } else {
            mRightAnimator = animator;
        }
        animator.start();
    }

    /**
     * Cancels whichever strips have started and clears their frames; fillInFilms rebuilds them on
     * the next start.
     */
    private void stopFilmAnimation() {
        if (mLeftAnimator != null) {
            mLeftAnimator.cancel();
            mProgressLeft.removeAllViews();
        }
        if (mRightAnimator != null) {
            mRightAnimator.cancel();
            mProgressRight.removeAllViews();
        }
    }

    /**
     * Routed through onBackPressed, so closing also emits hasLocalVideos.
     */
    public void onClose(View view) {
        onBackPressed();
    }

    public void onCloseCameraFake(View view) {
        LogUtil.d(TAG, "onCloseCameraFake");
    }

    /**
     * Removes the guide and re-renders the indicator now that mGuide no longer forces the controls
     * visible; location and compass stay off for this session because the managers are only
     * fetched when the guide is skipped at creation.
     */
    public void onHideGuide(View view) {
        mGuide = false;
        view.setVisibility(View.GONE);
        mRootView.removeView(view);
        renderRotateIndicator();
    }

    private void renderRotateIndicator() {
        // Does nothing while saving, tagging or score editing, which leaves overlay visibility as
        // those flows set it.
        if (!mSaving && !mTagging && !mScoreEditing) {
            int indicatorResId = 0;
            switch (mDeviceOrientation) {
                case 0:
                    indicatorResId = R.drawable.vr_ic_default_portrait_arrows;
                    break;
                case 90:
                    indicatorResId = R.drawable.vr_ic_landscape_reverse;
                    break;
                case 180:
                    indicatorResId = R.drawable.vr_ic_reverse_portrait;
                    break;
            }
            // Orientations 270 and -1 map to no indicator, so the controls appear; 0, 90 and 180
            // show an arrow image and hide the controls.
            if (mGuide || (indicatorResId == 0)) {
                mIndicator.setVisibility(View.GONE);
                mControlContainer.setVisibility(View.VISIBLE);
            } else {
                mIndicator.setImageResource(indicatorResId);
                mIndicator.setVisibility(View.VISIBLE);
                mControlContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignored while any flow is active; otherwise a capture starts only at 270 degrees or unknown
     * orientation, the same states in which renderRotateIndicator shows the controls.
     */
    public void onCapture(View view) {
        if (mGuide || mSaving || mTagging || mScoreEditing) {
            return;
        }
        if (mDeviceOrientation == 270 || mDeviceOrientation == -1) {
            // Snapshots the progress view into a bitmap shown by mFilmMask, so the strip looks
            // frozen while the real one is hidden; captureAnimate swaps them back.
            mProgressView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(mProgressView.getDrawingCache());
            mProgressView.setDrawingCacheEnabled(false);
            mProgressView.setVisibility(View.INVISIBLE);
            mFilmMask.setVisibility(View.VISIBLE);
            mFilmMask.setImageBitmap(bitmap);

            // Per-clip tag state is reset before the save so tags from the previous clip do not
            // carry over.
            mSaving = true;
            mVideoUrl = null;
            mTaggedEventId = 0;
            mTaggedUserIds.clear();
            mTaggedAudioUrl = null;

            // Stays disabled until completeAnimate re-enables it.
            mCaptureButton.setEnabled(false);
            captureAnimate();
            mCaptureView.save();
        }
    }

    /**
     * Blocked while saving; local mode asks the JS side to show the local album and finishes,
     * while conversation mode opens VideoTagActivity with the known tag state under request code
     * 9238, which onActivityResult checks.
     */
    public void onTag(View view) {
        if (mSaving) return;
        if (mConversationId == null) {
            RNBridgeManagerModule.getInstance().emitShowLocalAlbum();
            finish();
        } else {
            Intent intent = new Intent(CaptureActivity.this, VideoTagActivity.class);
            intent.putExtra("videoUrl", mVideoUrl);
            if (mTaggedEventId != 0) {
                intent.putExtra("taggedEventId", mTaggedEventId);
            }
            if (!mTaggedUserIds.isEmpty()) {
                intent.putStringArrayListExtra("taggedUserIds", mTaggedUserIds);
            }
            if (mTaggedAudioUrl != null) {
                intent.putExtra("taggedAudio", mTaggedAudioUrl);
            }
            if (mFileId != null) {
                intent.putExtra("fileId", mFileId);
            }
            if (mTitle != null) {
                intent.putExtra("taggedUserNames", mTitle);
            }
            startActivityForResult(intent, 9238);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9238 && resultCode == Activity.RESULT_OK) {
            // All tag state is replaced by the returned values, with missing extras becoming null
            // or 0; a returned taggedUserIds list replaces the list object instead of refilling
            // it.
            mFileId = data.getStringExtra("fileId");
            mTitle = data.getStringExtra("taggedUserNames");
            mTaggedEventId = data.getIntExtra("taggedEventId", 0);
            if (data.hasExtra("taggedUserIds")) {
                mTaggedUserIds = data.getStringArrayListExtra("taggedUserIds");
            } else {
                mTaggedUserIds.clear();
            }
            mTaggedAudioUrl = data.getStringExtra("taggedAudio");
            renderTagIcon();
        }
    }

    /**
     * Fades the controls and close button out and runs ScoreEditBoard in the white board;
     * mScoreEditing blocks capture until a ScoreEditBoard event resumes.
     */
    private void openScoreEditor() {
        mScoreEditing = true;
        mControlContainer.animate().alpha(0).setDuration(300).start();
        mCloseButton.animate().alpha(0).setDuration(300).start();
        mWhiteBoard.setVisibility(View.VISIBLE);
        mWhiteBoard.animate().alpha(1).setDuration(300).start();
        mWhiteBoard.bringToFront();
        mWhiteBoard.startReactApplication(mReactInstanceManager, "ScoreEditBoard");
    }

    /**
     * Passes endType, sportType and both scores from the event data as initial props to
     * EndGameSectionModal.
     */
    private void openEndGameModal(ReadableMap data) {
        mEndGameModal.setVisibility(View.VISIBLE);
        mEndGameModal.animate().alpha(1).setDuration(300).start();
        mEndGameModal.bringToFront();

        Bundle prop = new Bundle();
        prop.putString("endType", ReadableMapUtil.getString(data, "endType"));
        prop.putInt("sportType", ReadableMapUtil.getInt(data, "sportType"));
        prop.putInt("scoreOurs", ReadableMapUtil.getInt(data, "scoreOurs"));
        prop.putInt("scoreTheirs", ReadableMapUtil.getInt(data, "scoreTheirs"));
        LogUtil.d(TAG, "openEndGameModal props = " + prop.toString());
        mEndGameModal.startReactApplication(mReactInstanceManager, "EndGameSectionModal", prop);
    }

    /**
     * Marks the animation as running and chains steps: the green mask, sized to the elapsed share
     * of the clip, flashes twice and then flies and shrinks into the tag thumbnail, after which
     * the frozen snapshot is swapped for the live progress view and the tag button fades in if
     * hidden.
     */
    private void captureAnimate() {
        mCaptureAnimating = true;
        // With mCaptureAnimating now true, local mode keeps the edit icon during the animation.
        renderTagIcon();

        mGreenMask.setTranslationX(0);
        mGreenMask.setTranslationY(0);
        mGreenMask.setScaleX(1);
        mGreenMask.setScaleY(1);
        mGreenMask.setAlpha(0);
        ViewGroup.LayoutParams lp = mGreenMask.getLayoutParams();
        // Elapsed share of the duration, capped at 1: 4000 ms into a 10 s clip gives 0.001 * 4000
        // / 10 = 0.4, so over a 720 px container the mask is 288 px wide.
        float percent = Math.min(0.001f * (System.currentTimeMillis() - mStartTime) / Capture.VIDEO_DURATION, 1f);
        final int width = (int) (percent * ((View) mProgressLeft.getParent()).getWidth());
        lp.width = width;
        mGreenMask.setLayoutParams(lp);
        mGreenMask.animate().alpha(0.8f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(50).withEndAction(new Runnable() {
            @Override
            public void run() {
                mGreenMask.animate().alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(100).setDuration(50).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mGreenMask.animate().alpha(0.8f).setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(100).setDuration(50).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // The translation moves the mask's top-left onto the thumbnail's
                                // by summing layout offsets through the tag button and its parent,
                                // and the scale maps mask size to thumbnail size, so a 288 px mask
                                // over a 128 px thumbnail scales by about 0.44.
                                mGreenMask.animate().translationX(((View) mTagButton.getParent()).getLeft() + mTagButton.getLeft() + mTagThumbnailView.getLeft() - mGreenMask.getLeft()).
                                        translationY(mTagButton.getTop() + mTagThumbnailView.getTop() - mGreenMask.getTop()).
                                        scaleX(mTagThumbnailView.getWidth() * 1.0f / width).
                                        scaleY(mTagThumbnailView.getHeight() * 1.0f / mGreenMask.getHeight()).
                                        alpha(0).setInterpolator(new LinearInterpolator()).setStartDelay(290).setDuration(300).withStartAction(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFilmMask.setImageResource(0);
                                        mFilmMask.setVisibility(View.GONE);
                                        mProgressView.setVisibility(View.VISIBLE);
                                        Runnable next = new Runnable() {
                                            @Override
                                            public void run() {
                                                mCaptureAnimating = false;
                                                captureWaitingAnimate();
                                            }
                                        };
                                        // mCaptureAnimating clears only once the tag button is
                                        // visible, so a save that finished earlier waits until
                                        // this point.
                                        if (mTagButton.getVisibility() == View.VISIBLE) {
                                            next.run();
                                        } else {
                                            mTagButton.setVisibility(View.VISIBLE);
                                            mTagButton.setAlpha(0f);
                                            mTagButton.animate().alpha(1).setInterpolator(new LinearInterpolator()).setDuration(300).withEndAction(next).start();
                                        }
                                    }
                                }).start();
                            }
                        }).start();
                    }
                }).start();
            }
        }).start();
    }

    /**
     * If the save is still running, spins the loading view one turn per 400 ms, repeating until
     * completeAnimate cancels it; otherwise it completes at once.
     */
    private void captureWaitingAnimate() {
        if (mSaving) {
            mTagLoading.setVisibility(View.VISIBLE);
            mLoadingAnimator = ObjectAnimator.ofFloat(mTagLoading, "rotation", 360);
            mLoadingAnimator.setInterpolator(new LinearInterpolator());
            mLoadingAnimator.setDuration(400);
            mLoadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mLoadingAnimator.start();
        } else {
            completeAnimate();
        }
    }

    /**
     * Stops the spinner, re-enables the shutter, and in conversation mode with a saved clip opens
     * the VideoTagging board with a countdown prop of 3000 and the clip path; otherwise it only
     * re-renders the indicator.
     */
    private void completeAnimate() {
        if (mLoadingAnimator != null) {
            mLoadingAnimator.cancel();
            mLoadingAnimator = null;
        }
        mTagLoading.setVisibility(View.GONE);
        renderTagIcon();
        mCaptureButton.setEnabled(true);

        if (mConversationId == null || mVideoUrl == null) {
            renderRotateIndicator();
        } else {
            // mTagging blocks capture until a VideoTagging event resumes the controls.
            mTagging = true;
            mControlContainer.animate().alpha(0).setDuration(200).start();
            mCloseButton.animate().alpha(0).setDuration(200).start();
            mWhiteBoard.setVisibility(View.VISIBLE);
            mWhiteBoard.animate().alpha(1).setDuration(300).start();
            Bundle prop = new Bundle();
            prop.putInt("countdown", 3000);
            prop.putString("saveForVideo", mVideoUrl);
            mWhiteBoard.startReactApplication(mReactInstanceManager, "VideoTagging", prop);
        }
    }

    /**
     * EventBus delivers this on the main thread; VideoTagging events (only while tagging) and
     * ScoreEditBoard events close the board and restore the controls, ScoreBadge opens the score
     * editor when no board is open, and EndGameModal events open or close the modal or leave the
     * screen.
     */
    public void onEventMainThread(RNBridgeNativeEvent nativeEvent) {
        LogUtil.d(TAG, "onEventMainThread fromModule " + nativeEvent.fromModule + " " + nativeEvent.event);
        boolean resume = false;
        if (nativeEvent.fromModule.equals("VideoTagging") && mTagging) {
            resume = true;
            // onTagDone copies the tagged event id (0 when absent), the non-null user ids and the
            // user names into the per-clip tag state that onTag later passes on.
            if (nativeEvent.event.equals("onTagDone")) {
                if (nativeEvent.data != null) {
                    mTaggedEventId = ReadableMapUtil.getInt(nativeEvent.data, "taggedEventId", 0);
                    mTaggedUserIds.clear();
                    ReadableArray userIds = ReadableMapUtil.getReadableArray(nativeEvent.data, "taggedUserIds");
                    if (userIds != null) {
                        for (int i = 0; i < userIds.size(); i++) {
                            if (!userIds.isNull(i)) {
                                mTaggedUserIds.add(userIds.getString(i));
                            }
                        }
                    }
                    mTitle = ReadableMapUtil.getString(nativeEvent.data, "taggedUserNames");
                    renderTagIcon();
                }
            }
        } else if (nativeEvent.fromModule.equals("ScoreEditBoard")) {
            resume = true;
        } else if (nativeEvent.fromModule.equals("ScoreBadge")) {
            if (!mScoreEditing && !mTagging) {
                openScoreEditor();
            }
        } else if (nativeEvent.fromModule.equals("EndGameModal")) {
            LogUtil.d(TAG, "receive nativeEvent EndGameModal " + nativeEvent.event);
            if (nativeEvent.event.equals("openEndGameModal")) {
                openEndGameModal(nativeEvent.data);
            } else if (nativeEvent.event.equals("closeEndGameModal")) {
                // Forwards the final scores and end type to the JS side before the modal fades
                // out.
                if (nativeEvent.data != null) {
                    int scoreOurs = ReadableMapUtil.getInt(nativeEvent.data, "scoreOurs");
                    int scoreTheirs = ReadableMapUtil.getInt(nativeEvent.data, "scoreTheirs");
                    String endType = ReadableMapUtil.getString(nativeEvent.data, "endType");
                    RNBridgeManagerModule.getInstance().emitEndGameSectionResult(scoreOurs, scoreTheirs, endType);
                }
                // After the fade, the modal's root view is replaced by a fresh hidden one with the
                // same layout params, ready for the next open.
                mEndGameModal.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams lp = mEndGameModal.getLayoutParams();
                        mRootView.removeView(mEndGameModal);
                        mEndGameModal = new ReactRootView(CaptureActivity.this);
                        mRootView.addView(mEndGameModal, lp);
                        mEndGameModal.setAlpha(0);
                        mEndGameModal.setVisibility(View.GONE);
                    }
                }).start();
            } else if (nativeEvent.event.equals("endAllGame")) {
                onBackPressed();
            }
        }

        // The controls fade back first, and the flags clear only when that fade ends, so captures
        // stay blocked until the controls are fully visible.
        if (resume) {
            mCloseButton.animate().alpha(1).setDuration(300).start();
            mControlContainer.animate().alpha(1).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mTagging = false;
                    mScoreEditing = false;
                    renderRotateIndicator();
                }
            }).start();
            mWhiteBoard.animate().alpha(0).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The used root view is unmounted and a fresh ReactRootView is put in place
                    // with the same layout params, so the next startReactApplication call gets an
                    // unused root view. The new view is added last among the root's children.
                    ViewGroup.LayoutParams lp = mWhiteBoard.getLayoutParams();
                    mWhiteBoard.unmountReactApplication();
                    mRootView.removeView(mWhiteBoard);
                    mWhiteBoard = new ReactRootView(CaptureActivity.this);
                    mRootView.addView(mWhiteBoard, lp);
                    mWhiteBoard.setAlpha(0);
                    mWhiteBoard.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Chooses the badge drawn over the tag thumbnail: local mode shows the edit icon at 250/300
     * scale unless a save is pending after the animation, and conversation mode shows the tagged
     * sport's icon, else a player icon when users are tagged, else nothing.
     */
    private void renderTagIcon() {
        int eventIconResId = 0;
        if (mConversationId == null) {
            if (!mSaving || mCaptureAnimating) {
                eventIconResId = R.drawable.photo_shots_ic_edit_photo_5;
                mTagEventView.setScaleX(250f / 300f);
                mTagEventView.setScaleY(250f / 300f);
            }
        } else {
            if (mTaggedEventId != 0) {
                List<SportTagInfo> tagInfos = VideoTagManager.getSportTags();
                if (tagInfos != null) {
                    for (SportTagInfo sti : tagInfos) {
                        if (sti.getId() == mTaggedEventId) {
                            // Resolved by name at runtime; getIdentifier returns 0 when no
                            // drawable has that name, which falls through to the player icon
                            // check.
                            String name = "assets_images_" + sti.getIcon_name_108();
                            eventIconResId = getResources().getIdentifier(name, "drawable", getPackageName());
                            break;
                        }
                    }
                }
            }
            if (eventIconResId == 0 && !mTaggedUserIds.isEmpty()) {
                eventIconResId = com.avoscloud.leanchatlib.R.drawable.camera_ic_player;
            }
            mTagEventView.setScaleX(1f);
            mTagEventView.setScaleY(1f);
        }
        mTagEventView.setImageResource(eventIconResId);
    }

    /**
     * Keeps the uploaded file id when the sent video is the clip captured here, so onTag can pass
     * it on.
     */
    public void onEventMainThread(VideoSentEvent evt) {
        if (evt.videoInfo.localPath.equals(mVideoUrl)) {
            mFileId = evt.videoInfo.fileId;
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then emitHasLocalVideos; the close button and the
        // endAllGame event also come through here.
        super.onBackPressed();
        RNBridgeManagerModule.getInstance().emitHasLocalVideos();
    }

    /*
     * Location Listeners
     */
    @Override
    public void onLocationChanged(Location location) {
        // Keeps the first fix, then any fix whose accuracy radius is equal or smaller; a null
        // update is ignored once a fix exists.
        if (mLocation == null || (location != null && location.getAccuracy() <= mLocation.getAccuracy())) {
            mLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}

    /*
     * Compass Listeners
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Holds the latest reading of each sensor; a heading is computed only once both have
        // reported.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = sensorEvent.values;
        }
        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];

            // When getRotationMatrix returns false, the previous heading is kept.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // orientation[0] is the azimuth in radians, from -pi to pi; it is converted to
                // degrees and shifted into 0 up to below 360, so -90 becomes 270.
                mHeading = Math.toDegrees(orientation[0]);
                if (mHeading < 0) {
                    mHeading += 360;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}
}
