/*
 * A playback control bar for any MediaController.MediaPlayerControl, with a play/pause button, a
 * seek bar, a thin progress bar, current and end time labels, a message line and a view-control
 * button; the style picks how much of it shows. A nested Handler runs two messages: SHOW_PROGRESS
 * refreshes the bars and times and reschedules itself while the player plays and no drag is in
 * progress, and FADE_OUT hides the full controls after a timeout. Touches, keys and the pause
 * button call show() to restart that timeout, while dragging the seek bar pauses refreshes and
 * seeks the player directly. show, key handling and progress updates read the player directly, and
 * user actions are reported to a VideoControllerListener.
 */
package com.ixroria.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixroria.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a MediaPlayer: a "Play/Pause" button,
 * a progress slider, time labels, a message and a view control button.
 * It takes care of synchronizing the controls with the state
 * of the MediaPlayer.
 * <p/>
 * The way to use this controller:
 * - Instantiate it programmatically or from a XML layout.
 * - Call {@link #setMediaPlayer(MediaController.MediaPlayerControl)}.
 * - Call {@link #setEnabled(boolean)} to initialize the controller's state.
 */
public class VideoController extends LinearLayout {
    public interface VideoControllerListener {
        void onToggle(boolean visible);
        void onPause();
        void onResume();
        void onSlideComplete();
        void onPressViewControl();
    }

    private MediaController.MediaPlayerControl mPlayer;
    /**
     * 0 hides the whole controller, 1 shows only the progress bar, and 2 shows the full controls
     * that hide after a timeout; show, hide and isShowing branch on this value.
     */
    private int mStyle = 2;
    private View mControls;
    private ImageButton mPauseButton;
    private ImageButton mViewControlButton;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private TextView mMessageView;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private boolean mShowing;
    /**
     * True while the user drags the seek bar; setProgress and the handler skip their updates then.
     */
    private boolean mDragging;
    /**
     * Milliseconds between progress refreshes while playing, from the updateInterval attribute.
     */
    private int mUpdateInterval = 20;
    /**
     * Milliseconds the full controls stay up after the last interaction.
     */
    private static final int sDefaultTimeout = 2000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * This is the nested Handler class below; it is built during field initialisation and so is
     * tied to the looper of the thread that creates the controller.
     */
    private final Handler mHandler = new Handler(this);
    private VideoControllerListener mListener;

    public VideoController(Context context) {
        this(context, null);
    }

    public VideoController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.VideoController, 0, 0
        );
        // Without the controllerStyle attribute the style is 0, which hides the controller.
        int style = 0;
        try {
            style = a.getInteger(R.styleable.VideoController_controllerStyle, 0);
            mUpdateInterval = a.getInteger(R.styleable.VideoController_updateInterval, 20);
        } finally {
            a.recycle();
        }
        initViews(style);
    }

    private void initViews(int style) {
        View v = inflate(getContext(), R.layout.video_controller, this);
        mMessageView = (TextView) v.findViewById(R.id.message);
        mControls = v.findViewById(R.id.controls);
        mPauseButton = (ImageButton) v.findViewById(R.id.pause);
        mViewControlButton = (ImageButton) v.findViewById(R.id.viewcontrol);
        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mEndTime = (TextView) v.findViewById(R.id.time_end);
        mSeekBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
        // Must follow the lookups above, because setStyle changes the visibility of the found
        // views.
        setStyle(style);

        mFormatBuilder = new StringBuilder();
        // The Formatter writes into mFormatBuilder; stringForTime empties it before each call so
        // results do not pile up.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mPauseButton.setOnClickListener(mPauseListener);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);

        // Both bars use a 0 to 1000 scale, meaning thousandths of the duration; setProgress and
        // onProgressChanged convert with the same factor.
        mSeekBar.setMax(1000);
        mProgressBar.setMax(1000);

        setOrientation(LinearLayout.VERTICAL);

        mViewControlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onPressViewControl();
                }
            }
        });
    }

    public void setStyle(int style) {
        mStyle = style;
        // Only style 0 changes the controller's own visibility; style 2 hides just the progress
        // bar and leaves other children as they are, and any other value changes nothing.
        switch (style) {
            case 0:
                setVisibility(GONE);
                break;
            case 1:
                mMessageView.setVisibility(GONE);
                mControls.setVisibility(GONE);
                mProgressBar.setVisibility(VISIBLE);
                break;
            case 2:
                mProgressBar.setVisibility(GONE);
                break;
        }
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
        // The message shows only when it is non-empty and the controller is enabled; setEnabled
        // re-checks the same rule.
        mMessageView.setVisibility(message != null && !message.isEmpty() && isEnabled() ? VISIBLE : GONE);
    }

    public void setViewControl(int viewControlType) {
        // Types 1 and 2 show the button with different icons; any other value hides it and clears
        // its image.
        switch (viewControlType) {
            case 1:
                mViewControlButton.setVisibility(VISIBLE);
                mViewControlButton.setImageResource(R.drawable.ic_full30screen_23dp);
                break;
            case 2:
                mViewControlButton.setVisibility(VISIBLE);
                mViewControlButton.setImageResource(R.drawable.ic_fullscreen_18dp);
                break;
            default:
                mViewControlButton.setVisibility(GONE);
                mViewControlButton.setImageResource(0);
                break;
        }
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 2 seconds of inactivity.
     */
    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     */
    public void show(int timeout) {
        // Style 0 never becomes visible, and the listener hears onToggle(true) only on the change
        // from hidden to shown.
        if (!mShowing && mStyle != 0) {
            setVisibility(View.VISIBLE);
            setProgress();
            if (mStyle == 2) {
                mPauseButton.requestFocus();
            }
            mShowing = true;
            if (mListener != null) {
                mListener.onToggle(true);
            }
        }
        updatePausePlay();

        // cause the progress bar to be updated even if mShowing
        // was already true.  This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // Only style 2 hides itself; any pending FADE_OUT is removed first so only the newest
        // timeout counts.
        if (timeout != 0 && mStyle == 2) {
            mHandler.removeMessages(FADE_OUT);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing && mStyle != 0;
    }

    public void hide() {
        // Styles 0 and 1 are not hidden here, so the progress-bar style stays on screen.
        if (mShowing && mStyle == 2) {
            try {
                setVisibility(View.GONE);
            } catch (IllegalArgumentException ex) {
                Log.w("VideoController", "already removed");
            }
            mShowing = false;
            if (mListener != null) {
                mListener.onToggle(false);
            }
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                show(0); // show until hide is called
                break;
            case MotionEvent.ACTION_UP:
                show(); // start timeout
                break;
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
        }
        // Every touch is consumed, so it does not reach the views beneath the controller.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(sDefaultTimeout);
        // Returning false lets the trackball event go on to other handlers after the controls are
        // shown.
        return false;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int keyCode = event.getKeyCode();
        // Only the first down of a key press acts; repeats and up events of the handled keys are
        // consumed with no action.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and pause keys act only when the state would change, and unlike the pause
            // button they do not notify the listener.
            if (uniqueDown && !mPlayer.isPlaying()) {
                mPlayer.start();
                updatePausePlay();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.isPlaying()) {
                mPlayer.pause();
                updatePausePlay();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // don't show the controls for volume adjustment
            handled = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
        } else {
            // Any other key restarts the hide timeout and is dispatched as usual.
            show(sDefaultTimeout);
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPauseButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
        mProgressBar.setEnabled(enabled);
        mViewControlButton.setEnabled(enabled);
        // The message is hidden when disabled or empty, matching the rule in setMessage.
        mMessageView.setVisibility(
                mMessageView.getText() == null || mMessageView.getText().length() <= 0 || !enabled ? GONE : VISIBLE
        );
        super.setEnabled(enabled);
    }

    private void updatePausePlay() {
        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_pause_18dp);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_play_arrow_19dp);
        }
    }

    /**
     * The listener is told after the player has been paused or started, and the button icon is
     * refreshed last.
     */
    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mListener != null) {
                mListener.onPause();
            }
        } else {
            mPlayer.start();
            if (mListener != null) {
                mListener.onResume();
            }
        }
        updatePausePlay();
    }

    private String stringForTime(int timeMs) {
        // Rounds to whole seconds: 3,725,400 ms is 3725 s and gives "1:02:05", while 65,400 ms
        // gives "01:05" because the hours part is left out when it is zero.
        int totalSeconds = Math.round(timeMs * 0.001f);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int setProgress() {
        // Returns 0 without touching the bars when there is no player or a drag is in progress.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position;
        if (!mShowing) {
            mPlayer.getCurrentPosition();
        }
        updatePausePlay();
        position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // An unknown or zero duration leaves both bars unchanged, though the time labels are still
        // written.
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
            mProgressBar.setProgress((int) pos);
        }
        int percent = mPlayer.getBufferPercentage();
        // The buffer percentage, 0 to 100, is scaled by 10 onto the 0 to 1000 range.
        mSeekBar.setSecondaryProgress(percent * 10);

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(position));
        }
        return position;
    }

    private final OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // An hour-long timeout keeps the controls up during the drag; the show call when the
            // drag stops replaces it with the default timeout.
            show(3600000);

            mDragging = true;

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mPlayer.getDuration();
            // Reverses the thousandths scale: progress 250 of a 120,000 ms video seeks to 30,000
            // ms. Each user change during the drag seeks the player.
            long newposition = (duration * progress) / 1000L;
            mPlayer.seekTo((int) newposition);
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime((int) newposition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // Must come after mDragging is cleared, or setProgress would return early without
            // updating.
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

            if (mListener != null) {
                mListener.onSlideComplete();
            }
        }
    };

    public void setListener(VideoControllerListener listener) {
        mListener = listener;
    }

    /**
     * Holds the controller only weakly, so delayed messages do not keep a discarded controller
     * alive; messages for a collected controller are dropped.
     */
    static class Handler extends android.os.Handler {
        private final WeakReference<VideoController> mController;

        Handler(VideoController controller) {
            mController = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            int pos;
            VideoController controller = mController.get();
            if(controller == null) {
                return;
            }
            switch (msg.what) {
                case FADE_OUT:
                    controller.hide();
                    break;
                case SHOW_PROGRESS:
                    pos = controller.setProgress();
                    if (!controller.mDragging && controller.mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aims the next refresh at the next multiple of the interval in playback
                        // position: with an interval of 1000 and position 1234 the delay is 766
                        // ms. The loop stops when playback pauses or a drag starts, and show or
                        // the end of a drag starts it again.
                        sendMessageDelayed(msg, controller.mUpdateInterval - (pos % controller.mUpdateInterval));
                    }
                    break;
            }
        }
    }

}
