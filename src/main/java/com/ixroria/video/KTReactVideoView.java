/*
 * Wraps a KTVideoView and a VideoController, inflated from react_video_view, as a native video
 * view for React Native. Props arrive through setters such as setSource, setPaused and
 * setShowControl. Player callbacks, controller callbacks and taps are sent to JavaScript as events
 * under this view's id, through RCTEventEmitter with the names in Events. mPaused and mShowControl
 * keep the last prop values so that later source loads and tap handling follow them. The map
 * stored by setVideoFrom is fed back into setSource when the video view asks for its source
 * through VideoSourceCallback.
 */
package com.ixroria.video;

import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.util.ReadableMapUtil;

class KTReactVideoView extends FrameLayout
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, LifecycleEventListener,TextureVideoView.VideoSourceCallback {

    // props
    private ReadableMap mVideoFrom = null;
    /**
     * Starts true, so a source set before any setPaused call loads without starting playback.
     */
    private boolean mPaused = true;
    private boolean mShowControl = true;
    private boolean mTapToPause = true;

    // views
    private KTVideoView mVideoView;
    private VideoController mVideoController;

    // event emitters
    private ThemedReactContext mThemedReactContext;

    /**
     * Called by the video view through VideoSourceCallback, this reloads whatever map setVideoFrom
     * last stored.
     */
    @Override
    public void setVideoSource() {
        setSource(mVideoFrom);
    }

    /**
     * toString yields the JavaScript event name rather than the constant's name, which is why
     * every emit passes toString().
     */
    enum Events {
        EVENT_LOAD("onVideoLoad"),
        EVENT_END("onVideoEnd"),
        EVENT_ERROR("onVideoError"),
        EVENT_CONTROLLER_SLIDE("onControllerSlide"),
        EVENT_CONTROLLER_PAUSE_RESUME("onControllerPauseResume"),
        EVENT_CONTROLLER_TOGGLE("onToggleController"),
        EVENT_CONTROLLER_PRESS_VIEW_CONTROL("onPressViewControl"),
        EVENT_REACT_PRESS("onReactPress");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public KTReactVideoView(ThemedReactContext themedReactContext) {
        this(themedReactContext, null);
    }

    public KTReactVideoView(ThemedReactContext themedReactContext, AttributeSet attrs) {
        this(themedReactContext, attrs, 0);
    }

    /**
     * Inflates the layout into this frame and registers this object for prepare, completion, error
     * and source requests. It then wires the taps and the controller. The closing
     * setShowControl(true) attaches the controller to the video view and shows it.
     */
    public KTReactVideoView(ThemedReactContext themedReactContext, AttributeSet attrs, int defStyle) {
        super(themedReactContext, attrs, defStyle);

        // state
        mThemedReactContext = themedReactContext;

        // video view
        View root = inflate(getContext(), R.layout.react_video_view, this);
        mVideoView = (KTVideoView) root.findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVideoSourceCallback(this);

        // click listeners
        setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emitReactPress();
                    }
                });
        // The overlay tap toggles playback and shows the play icon only while paused. It uses
        // show(0) after a pause and show() after a resume, both only when controls are on. It does
        // not update mPaused, so that field keeps the last prop value.
        findViewById(R.id.video_play_bg).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            findViewById(R.id.video_play).setVisibility(View.VISIBLE);
                            emitVideoPause();
                            if (mShowControl) {
                                mVideoController.show(0);
                            }
                        } else {
                            mVideoView.start();
                            findViewById(R.id.video_play).setVisibility(View.GONE);
                            emitVideoResume();
                            if (mShowControl) {
                                mVideoController.show();
                            }
                        }

                    }
                });

        // controller
        mVideoController = (VideoController) root.findViewById(R.id.video_controller);
        // Controller callbacks become JavaScript events. Slide completion and view-control presses
        // send no payload, and a toggle sends its visibility under "showing".
        mVideoController.setListener(new VideoController.VideoControllerListener() {
            @Override public void onSlideComplete() {
                mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        Events.EVENT_CONTROLLER_SLIDE.toString(),
                        null);
            }

            // A pause or resume from the controller only updates the play icon and notifies
            // JavaScript.
            @Override public void onPause() {
                findViewById(R.id.video_play).setVisibility(VISIBLE);
                emitVideoPause();
            }

            @Override public void onResume() {
                findViewById(R.id.video_play).setVisibility(GONE);
                emitVideoResume();
            }

            @Override
            public void onToggle(boolean visible) {
                WritableMap payload = Arguments.createMap();
                payload.putBoolean("showing", visible);
                mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        Events.EVENT_CONTROLLER_TOGGLE.toString(),
                        payload);
            }

            @Override public void onPressViewControl() {
                mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        Events.EVENT_CONTROLLER_PRESS_VIEW_CONTROL.toString(),
                        null);
            }
        });


        setShowControl(true);
    }

    /**
     * The player is resumed here only when MainActivity.getTransition() returns 1, and suspended
     * in onHostPause only when it returns 2. Other values leave the player as it is.
     */
    @Override
    public void onHostResume() {
        if(MainActivity.getTransition() == 1){
            mVideoView.resume();
        }
    }

    @Override
    public void onHostPause() {
        if(MainActivity.getTransition() == 2){
            mVideoView.suspend();
        }
    }

    @Override public void onHostDestroy() {

    }

    /**
     * Pause and resume share one event name and differ only in the "paused" flag of the payload.
     */
    private void emitVideoPause() {
        WritableMap payload = Arguments.createMap();
        payload.putBoolean("paused", true);
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(), Events.EVENT_CONTROLLER_PAUSE_RESUME.toString(),
                payload);
    }

    private void emitReactPress() {
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(), Events.EVENT_REACT_PRESS.toString(),
                null);
    }

    private void emitVideoResume() {
        WritableMap payload = Arguments.createMap();
        payload.putBoolean("paused", false);
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(), Events.EVENT_CONTROLLER_PAUSE_RESUME.toString(),
                payload);
    }
    void destroyProxy() {
        mVideoView.destroyProxy();
    }

    /**
     * Only stores the map, and nothing is loaded until the video view calls setVideoSource.
     */
    public void setVideoFrom(ReadableMap videoFrom){
        mVideoFrom = videoFrom;
    }

    public ReadableMap getVideoFrom(){
        return mVideoFrom;
    }

    /**
     * A source without videoUrl is reported as onVideoError with a reason text, and nothing is
     * loaded. Otherwise audioUrl, possibly null, is passed along, and playback starts at once
     * unless the last paused prop was true, which is the default.
     */
    public void setSource(ReadableMap source) {
        String videoUrl = ReadableMapUtil.getString(source, "videoUrl");
        if (videoUrl == null) {
            WritableMap error = Arguments.createMap();
            error.putString("reason", "source.videoUrl is null");
            WritableMap payload = Arguments.createMap();
            payload.putMap("error", error);
            mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    Events.EVENT_ERROR.toString(),
                    payload);
        } else {
            String audioUrl = ReadableMapUtil.getString(source, "audioUrl");
            mVideoView.setSource(videoUrl, audioUrl);
            if (!mPaused) {
                mVideoView.start();
            }
        }
    }

    public void setMessage(String message) {

        mVideoController.setMessage(message);
    }
    void setRepeat(boolean repeat) {
        mVideoView.setRepeat(repeat);
    }

    /**
     * The view and play icon are updated before mPaused is stored. Pausing shows the controller
     * with show(0) and playing with show(), in each case only when controls are enabled.
     */
    void setPaused(boolean paused) {
        if (paused) {
            mVideoView.pause();
            findViewById(R.id.video_play).setVisibility(VISIBLE);
            if (mShowControl) {
                mVideoController.show(0);
            }
        } else {
            mVideoView.start();
            findViewById(R.id.video_play).setVisibility(GONE);
            if (mShowControl) {
                mVideoController.show();
            }
        }
        mPaused = paused;
    }

    public boolean isPaused(){
        return mPaused;
    }

    void setMuted(boolean muted) {
        mVideoView.setMuted(muted);
    }

    /**
     * Hiding happens before detaching, so the controller is not left visible once the video view
     * no longer holds it.
     */
    void setShowControl(boolean showControl) {
        if (showControl) {
            mVideoView.setVideoController(mVideoController);
            mVideoController.show();
        } else {
            mVideoController.hide();
            mVideoView.setVideoController(null);
        }
        mShowControl = showControl;
    }

    /**
     * Only shows or hides the overlay that toggles playback on tap, and the flag is not kept in
     * mTapToPause.
     */
    void setTapToPause(boolean tapToPause) {
        View v = findViewById(R.id.video_play_bg);
        if(tapToPause){
            v.setVisibility(VISIBLE);
        }else{
            v.setVisibility(GONE);
        }

    }

    /**
     * "rotate" maps to 2, "fullscreen" to 1, and anything else, null (a removed prop) too, to 0.
     */
    void setViewControlType(String viewControlType) {
        switch (viewControlType == null ? "" : viewControlType) {
            case "rotate":
                mVideoController.setViewControl(2);
                break;
            case "fullscreen":
                mVideoController.setViewControl(1);
                break;
            default:
                mVideoController.setViewControl(0);
                break;
        }
    }

    /**
     * Padding arrives in density-independent units and is truncated to pixels: left 10 at density
     * 2.75 gives 27 px.
     */
    void setControlPadding(double left, double top, double right, double bottom) {
        float density = DisplayMetricsHolder.getScreenDisplayMetrics().density;
        mVideoController.setPadding((int) (density * left), (int) (density * top), (int) (density * right), (int) (density * bottom));
    }

    /**
     * While playing it jumps back to 0. Otherwise it calls start without seeking first.
     */
    void replay() {
        if (mVideoView.isPlaying()) {
            mVideoView.seekTo(0);
        } else {
            mVideoView.start();
        }
    }

    /**
     * Seconds become whole milliseconds, with the fraction dropped: 12.3456 s seeks to 12345 ms.
     */
    void seekTo(double sec) {
        mVideoView.seekTo((int) (sec * 1000));
    }

    void stop(){
        mVideoView.suspend();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The duration is sent in seconds: a 90500 ms video reports 90.5.
        WritableMap payload = Arguments.createMap();
        payload.putDouble("duration", mediaPlayer.getDuration() / 1000.0);
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                Events.EVENT_LOAD.toString(),
                payload);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                Events.EVENT_END.toString(),
                null);
    }

    /**
     * The error codes are passed on unchanged under "what" and "extra", and returning true reports
     * the error as handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        WritableMap error = Arguments.createMap();
        error.putInt("what", what);
        error.putInt("extra", extra);
        WritableMap payload = Arguments.createMap();
        payload.putMap("error", error);
        mThemedReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                Events.EVENT_ERROR.toString(),
                payload);
        return true;
    }

    /**
     * Runs a measure and layout pass of this view after each layout request.
     */
    @Override
    public void requestLayout() {
        // Each call posts its own runnable. That pass re-measures the view to exactly its present
        // width and height and lays it out at its current bounds.
        super.requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }

    /**
     * Always reporting false means no pending layout is ever visible for this view, and layout
     * instead comes from the pass posted in requestLayout.
     */
    @Override
    public boolean isLayoutRequested() {
        return false;
    }
}
