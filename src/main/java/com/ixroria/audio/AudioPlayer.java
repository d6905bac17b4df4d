/*
 * Wraps an Android MediaPlayer for one audio path, keeping a current state (what the player has
 * reached) and a target state (what callers asked for), so calls made during asynchronous
 * preparation take effect in onPrepared. setAudioSource and resume both go through openAudio,
 * which releases any old player, builds a new one with this object as its prepared, completion and
 * error listener, and calls prepareAsync. start, pause and seekTo touch the player only in a
 * playback state; otherwise start records the wish to play and seekTo stores a pending position.
 * Errors and completion are passed on to the listener fields.
 */
package com.ixroria.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * 播放音频
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private String TAG = AudioPlayer.class.getSimpleName();

    /**
     * isInPlaybackState treats PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as states where
     * the player may be driven.
     */
    protected final static int STATE_ERROR = -1;
    protected final static int STATE_IDLE = 0;
    protected final static int STATE_PREPARING = 1;
    protected final static int STATE_PREPARED = 2;
    protected final static int STATE_PLAYING = 3;
    protected final static int STATE_PAUSED = 4;
    protected final static int STATE_PLAYBACK_COMPLETED = 5;

    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;

    private String mSource;
    private MediaPlayer mMediaPlayer = null;
    private int mSeekWhenPrepared;  // recording the seek position while preparing
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public AudioPlayer() {
    }

    public void setAudioSource(String path) {
        mSource = path;
        openAudio();
        // After openAudio, whose release(false) keeps the old track's position for a reopen.
        mSeekWhenPrepared = 0;
    }

    /**
     * Clears both states and the pending seek, so a later resume reopens from position 0 and does
     * not start playing by itself.
     */
    public void stopPlayback() {
        Log.d(TAG, "stopPlayback");
        if (mMediaPlayer != null) {
            // stop() is valid only once prepared; release() is valid in any state.
            if (isInPlaybackState()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mSeekWhenPrepared = 0;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * release(false) saves the old player's position and keeps mTargetState; for example, if
     * resume is called while playing at 12000 ms, the new player seeks to 12000 and starts again
     * in onPrepared, while after pause() the target is PAUSED and it only seeks.
     */
    private void openAudio() {
        if (mSource == null) {
            return;
        }
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setDataSource(mSource);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; the player is usable only after onPrepared moves the state to
            // PREPARED.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + mSource, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Kept so the check below can tell whether the listeners called by onError released
            // the player already.
            MediaPlayer player = mMediaPlayer;
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // A completion listener that stops playback has released it already.
            if (mMediaPlayer == player) {
                player.release();
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The prepared listener runs before the pending seek and the deferred start, so it sees a
        // prepared player still at its opening position.
        mCurrentState = STATE_PREPARED;

        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mMediaPlayer);
        }
        int seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
        // Zero means no pending seek. For example, seekTo(5000) during preparation stores 5000;
        // here seekTo(5000) runs in state PREPARED and resets the pending value to 0.
        if (seekToPosition != 0) {
            seekTo(seekToPosition);
        }

        if (mTargetState == STATE_PLAYING) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Guards against reporting the same completion twice; only start() moves the state away
        // again.
        if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        Log.d(TAG, "Error: " + framework_err + ","
                + impl_err);
        // With the state ERROR, isInPlaybackState is false, so start, pause and seekTo only record
        // targets until the source is reopened.
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;

        /* If an error handler has been supplied, use it and finish. */
        if (mOnErrorListener != null) {
            if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
                return true;
            }
        }
        // Reached when there is no error listener or it returns false, so clients still see
        // playback end; returning true keeps MediaPlayer from calling onCompletion itself.
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mMediaPlayer);
        }
        return true;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /*
     * release the media player in any state
     */
    private void release(boolean clearTargetState) {
        // The position is read before reset() because reset returns the player to idle; a player
        // still preparing saves 0, since getCurrentPosition returns 0 then.
        if (mMediaPlayer != null) {
            if (!clearTargetState) {
                mSeekWhenPrepared = getCurrentPosition();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * The target is set even when the player is not ready, so onPrepared starts playback later.
     */
    public void start() {
        Log.d(TAG, "start");
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * Pauses only if actually playing, but always sets the target to PAUSED so onPrepared does not
     * autostart.
     */
    public void pause() {
        Log.d(TAG, "try pause");
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                Log.d(TAG, "pause");
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Resumes playback by reopening the current media source.
     */
    public void resume() {
        Log.d(TAG, "resume");
        openAudio();
    }

    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Seeks past the end are clamped; with duration 30000, seekTo(45000) seeks to 29990. Without a
     * ready player or with a non-positive duration, the position is kept pending.
     */
    public void seekTo(int msec) {
        if (isInPlaybackState() && mMediaPlayer.getDuration() > 0) {
            if (msec < mMediaPlayer.getDuration()) {
                Log.d(TAG, "seekTo " + msec);
                mMediaPlayer.seekTo(msec);
            } else {
                Log.d(TAG, "seekTo " + mMediaPlayer.getDuration());
                mMediaPlayer.seekTo(mMediaPlayer.getDuration() - 10);
            }
            mSeekWhenPrepared = 0;
        } else {
            Log.d(TAG, "pending seek " + msec);
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }
}
