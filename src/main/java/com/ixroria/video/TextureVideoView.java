/*
 * Plays a path with MediaPlayer and draws it onto this view's texture, while also serving as the
 * control target that a VideoController drives. setVideoPath opens a player at once, and the
 * Surface made from the texture is attached either then or when the texture becomes available, so
 * the two may arrive in either order. Each request records a target state, while mCurrentState
 * follows what the player has reported. Player calls are made only while isInPlaybackState holds.
 * Earlier requests wait in mTargetState and mSeekWhenPrepared until onPrepared applies them.
 */
package com.ixroria.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import com.ixroria.util.LogUtil;

import java.io.IOException;

/**
 * A VideoView on a TextureView. The player is opened as soon as a path is set and draws into the
 * texture once it is available. It keeps a current and a target state like AudioPlayer, drives an
 * optional VideoController and asks a VideoSourceCallback for its source on a start() before any.
 */
public class TextureVideoView extends TextureView implements MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener,
        TextureView.SurfaceTextureListener {

    /**
     * Tag for the LogUtil lines in openVideo and onError.
     */
    private String TAG = TextureVideoView.class.getSimpleName();

    /**
     * Lets the owner load its source lazily, on the first start() before a source was set.
     */
    public interface VideoSourceCallback {
        void setVideoSource();
    }

    protected final static int STATE_ERROR = -1;
    protected final static int STATE_IDLE = 0;
    protected final static int STATE_PREPARING = 1;
    protected final static int STATE_PREPARED = 2;
    protected final static int STATE_PLAYING = 3;
    protected final static int STATE_PAUSED = 4;
    protected final static int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Current state is what the player last reached. Target state is what callers asked for, and
     * onPrepared acts on it.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    /**
     * Set by subclasses once they have handed a source to setVideoPath.
     */
    protected boolean mIsVideoSourceSetted = false;

    private String mPath;
    private MediaPlayer mMediaPlayer = null;
    private Surface mSurface;
    /**
     * Milliseconds to seek to once prepared, where zero means no seek. seekTo fills it before
     * preparation, and release(false) fills it with the old position for a reopen.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Kept so that onPrepared can apply it to each new player.
     */
    private float mVolume = 1;
    private VideoController mVideoController;
    private VideoSourceCallback mVideoSourceCallback;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Surface availability and destruction come back to this view, which attaches the Surface
        // to the player and detaches it again.
        setSurfaceTextureListener(this);
    }

    public void setVideoPath(String path) {
        mPath = path;
        mSeekWhenPrepared = 0;
        openVideo();
        // onMeasure sizes the view from the video width and height, so the layout is measured
        // again.
        requestLayout();
        invalidate();
    }

    public void setVideoController(VideoController controller) {
        // The old controller is hidden before it is replaced, so it does not stay on screen while
        // unbound.
        if (mVideoController != null) {
            mVideoController.hide();
        }
        mVideoController = controller;
        if (mVideoController != null) {
            mVideoController.setMediaPlayer(this);
            // A controller set before preparation starts out disabled, and onPrepared enables it.
            mVideoController.setEnabled(isInPlaybackState());
        }
    }

    public void setVideoSourceCallback(VideoSourceCallback callback) {
        mVideoSourceCallback = callback;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * The volume is kept and applied again to every player this view opens.
     */
    public void setVolume(float volume) {
        mVolume = volume;
        // Before preparation only the stored value changes, and onPrepared applies it.
        if (isInPlaybackState()) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    private void openVideo() {
        // With no path nothing is opened and no state changes, so resume() before setVideoPath
        // does nothing.
        if (mPath == null) {
            return;
        }
        // Like AudioPlayer, a reopen keeps the target state and continues at the old position.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(mPath);
            // The texture may not be available yet. In that case onSurfaceTextureAvailable
            // attaches the Surface later.
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and onPrepared finishes the open later.
            mMediaPlayer.prepareAsync();
            // The state is set after the calls that can throw, so a failure leaves STATE_ERROR and
            // not STATE_PREPARING.
            mCurrentState = STATE_PREPARING;
            if (mVideoController != null) {
                // The controller stays disabled until onPrepared enables it.
                mVideoController.setEnabled(false);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            LogUtil.d(TAG, "Unable to open content: " + mPath + ", " + ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // A failed open is reported through onError, so listeners hear of it the same way as a
            // player error.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Frees the player, if there is one. With clearTargetState false, the target state is kept and
     * the position is saved so that openVideo can continue from it.
     */
    private void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            if (!clearTargetState) {
                // getCurrentPosition returns 0 unless the player is in a playback state, so a
                // player that is still preparing saves 0, which means no seek.
                mSeekWhenPrepared = getCurrentPosition();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The state goes to idle only when a player existed. Otherwise the state is left as it
            // was.
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
        // A volume set before preparation takes effect here.
        mMediaPlayer.setVolume(mVolume, mVolume);
        if (mVideoController != null) {
            mVideoController.setEnabled(true);
        }
        if (mOnPreparedListener != null) {
            // The listener runs before the stored seek and the start, so it sees a prepared player
            // that has not started yet.
            mOnPreparedListener.onPrepared(mMediaPlayer);
        }
        int seekToPosition = mSeekWhenPrepared;
        if (seekToPosition != 0) {
            // The player is now in a playback state, so seekTo hands the position to it and clears
            // mSeekWhenPrepared.
            seekTo(seekToPosition);
        }
        // start() may be overridden (KTVideoView starts its audio track there), so it is called
        // through the view rather than on the player.
        if (mTargetState == STATE_PLAYING) {
            start();
            if (mVideoController != null) {
                mVideoController.show();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completed still counts as a playback state, so a later start() calls the player's start
        // again.
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
        if (mVideoController != null) {
            mVideoController.hide();
        }
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mMediaPlayer);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        LogUtil.d(TAG, "Error: " + framework_err + "," + impl_err);
        mCurrentState = STATE_ERROR;
        // The target becomes error as well, so a reopen does not start playback by itself.
        mTargetState = STATE_ERROR;
        if (mVideoController != null) {
            mVideoController.hide();
        }
        if (mOnErrorListener != null) {
            if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
                return true;
            }
        }
        // As in AudioPlayer, an error nobody handled ends playback through the completion listener.
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mMediaPlayer);
        }
        // Returning true tells MediaPlayer the error was handled, so it does not call its own
        // completion listener as well.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffering percent, from 0 to 100, as last reported; getBufferPercentage returns it.
        mCurrentBufferPercentage = percent;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A zero dimension means the size is not known yet, and the layout request waits until
        // both are known.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the video size only when the spec is unspecified. Otherwise it takes
        // the spec's size.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        // Fits the video inside the given size, keeping its aspect ratio.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // The ratios are compared by cross-multiplying to avoid a division. For a 1920x1080
            // video in 1000x1000, 1920*1000 > 1000*1080, so the height becomes 1000*1080/1920 =
            // 562.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles the controller, so one tap toggles it once. The event still
        // goes to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isInPlaybackState() && mVideoController != null) {
            if (mVideoController.isShowing()) {
                mVideoController.hide();
            } else {
                mVideoController.show();
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A player may already exist, because setVideoPath does not wait for the texture.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            // The Surface is detached from the player before it is released, so the player does
            // not keep drawing into a freed Surface.
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself once no rendering
        // is done into it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void start() {
        // The callback is asked only while mIsVideoSourceSetted is false. The flag is not set
        // here, so it is asked again on every start until something sets it.
        if (!mIsVideoSourceSetted && mVideoSourceCallback != null) {
            mVideoSourceCallback.setVideoSource();
        }
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // The target is recorded even when the player is not ready, so onPrepared starts playback
        // later.
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            // Only a player that is actually playing is paused. The target is set in any case, so
            // a player that is still preparing does not start.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Releases the player and keeps its position and target state for resume().
     */
    public void suspend() {
        release(false);
    }

    public void resume() {
        // Reopens the last path. The position saved by suspend() is applied in onPrepared, and
        // playback starts again if the target was playing.
        openVideo();
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }
        // -1 means unknown: before preparation, after an error, or with no player.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // The position is kept and onPrepared applies it. A later seek replaces an earlier
            // one.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mMediaPlayer != null) {
            // Reset to 0 each time openVideo creates a player.
            return mCurrentBufferPercentage;
        }
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    private boolean isInPlaybackState() {
        // True for the prepared, playing, paused and completed states. These are the states in
        // which the player's position and duration are read.
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
}
