/*
 * Records microphone audio to AAC files and plays audio files back, for JS through the React
 * Native module ZPAudio. startRecording prepares one reused MediaRecorder that writes to a new
 * file named by date and time in the FileUtil video directory, and starts a timer that sends a
 * volume event every 200 ms; stopRecording ends it and resolves with the file's url, or deletes
 * the file and rejects on failure. The recorder, timer and recording flag are shared with the
 * timer thread, so both recording methods and each tick hold the module's lock. One reused
 * MediaPlayer plays files; host pause and resume pause and restart it, and host destroy releases
 * everything.
 */
package com.ixroria.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.ixroria.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Audio extends ReactContextBaseJavaModule {
    private static final String PROMISE_PROP_URL = "url";
    private static final String EVENT_PROP_VOLUME = "volume";
    private static final String EVENT_PROP_ERROR  = "error";

    /**
     * Names of the events sent to JS through the global app event emitter; toString returns the JS
     * name, not the constant's name.
     */
    public enum Events {
        EVENT_CURRENT_VOLUME("onCurrentAudioVolume"),
        EVENT_PLAY_COMPLETE("onAudioPlayComplete"),
        EVENT_PLAY_ERROR("onAudioPlayError"),
        EVENT_RECORD_ERROR("onAudioRecordError");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Set only once the recorder has started and the volume timer is in place; cleared by
     * stopRecording, a recorder error or a failed start, and checked by every tick.
     */
    private volatile boolean mRecording;
    /**
     * Remembers whether onHostPause paused a playing player, so onHostResume restarts only
     * playback that the pause interrupted.
     */
    private boolean mPlayingBeforePause;
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    private File mOutputFile;
    private File mOutputDir;
    /**
     * File names are to the second in local time, so two recordings started within the same second
     * get the same name.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * One timer per recording, replaced on each start and cancelled on stop, recorder error or
     * host destroy.
     */
    private Timer mTimer;

    public Audio(ReactApplicationContext reactContext) {
        super(reactContext);
        String format = "yyyyMMdd-HH_mm_ss";
        mDateFormat = new SimpleDateFormat(format, Locale.US);
        mDateFormat.setTimeZone(TimeZone.getDefault());

        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                if (mPlayingBeforePause && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
            }

            @Override
            public void onHostPause() {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mPlayingBeforePause = true;
                    mMediaPlayer.pause();
                } else {
                    mPlayingBeforePause = false;
                }
            }

            @Override
            public void onHostDestroy() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                    // Cleared so that the next play builds a new player.
                    mMediaPlayer = null;
                }
                // The timer and the recorder go too; the next startRecording builds a fresh one.
                synchronized (Audio.this) {
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    if (mMediaRecorder != null) {
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        return "ZPAudio";
    }

    @ReactMethod
    public synchronized void startRecording(Promise promise) {
        try {
            // The directory is made once per module and then reused; a failed mkdirs rejects the
            // promise through the catch below.
            if (mOutputDir == null) {
                mOutputDir = new File(FileUtil.getVideoInternalDir());
                if (!mOutputDir.exists()) {
                    if (!mOutputDir.mkdirs()) {
                        throw new RuntimeException("Failed to create directory");
                    }
                }
            }

            mOutputFile = new File(mOutputDir, mDateFormat.format(new Date()) + ".aac");
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            } else {
                // After reset an existing recorder is back in its initial state, so the setters
                // below may be called again.
                mMediaRecorder.reset();
            }
            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and its settings, then prepare and start; 65536 is 64 × 1024 bits per second.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioEncodingBitRate(65536);
            mMediaRecorder.setOutputFile(mOutputFile.getAbsolutePath());
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Resets the recorder, clears the flag so ticks stop reading it, and stops the
                    // timer before JS hears of the error.
                    mMediaRecorder.reset();
                    mRecording = false;
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }
                    emitRecordError("Record error");
                }
            });
            mMediaRecorder.prepare();
            mMediaRecorder.getMaxAmplitude();
            mMediaRecorder.start();

            // Ticks on the timer's own thread every 200 ms, after a first 200 ms delay. Volume is
            // sent only while mRecording is set; a tick holds the module's lock, so stopRecording
            // can't stop or reset the recorder between the check and the read. A timer of a
            // recording still running is cancelled first.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized (Audio.this) {
                        if (mRecording) {
                            int amp = mMediaRecorder.getMaxAmplitude();
                            // A decibel-style scale: amplitude 32767 gives about 100.3, 100 gives
                            // 50 and 1 gives 10; zero is sent as 0 because log10(0) is negative
                            // infinity.
                            if (amp > 0) {
                                emitCurrentVolume(20.0 * Math.log10(amp) + 10.0);
                            } else {
                                emitCurrentVolume(0.0);
                            }
                        }
                    }
                }
            }, 200, 200);

            // The first tick waits on the lock this method holds, so it sees this value; an
            // exception anywhere above skips it and rejects instead.
            mRecording = true;
            WritableMap writableMap = Arguments.createMap();
            promise.resolve(writableMap);
        } catch (Exception e) {
            promise.reject(e);
            mRecording = false;
        }
    }

    @ReactMethod
    public synchronized void stopRecording(Promise promise) {
        try {
            // MediaRecorder.stop throws if no audio was captured yet, and the catch then deletes
            // the file and rejects.
            if (mRecording) {
                mRecording = false;
                mMediaRecorder.stop();
            }
            // Reset runs even when not recording, so the recorder is idle for the next start; if
            // startRecording never ran the recorder is null, this throws and the promise is
            // rejected.
            mMediaRecorder.reset();

            WritableMap writableMap = Arguments.createMap();
            writableMap.putString(PROMISE_PROP_URL, mOutputFile.getAbsolutePath());
            promise.resolve(writableMap);
        } catch (Exception e) {
            delete();
            promise.reject(e);
        } finally {
            // Runs on success and failure alike, so no volume tick outlives a stop call.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }

    @ReactMethod
    public void play(String audioPath) {
        // One player is reused; reset brings an existing one back to idle so setDataSource is
        // allowed again.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setDataSource(audioPath);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    mMediaPlayer.reset();
                    emitPlayError("Play error");
                    // Handled, so the player does not also call the completion listener.
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mMediaPlayer.reset();
                    emitPlayComplete();
                }
            });
            // Returns at once; onPrepared starts playback when the source is ready, and later
            // failures arrive through onError, not the catch below.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // setDataSource or the listener setup threw: the player is reset and JS receives the
            // exception's message as a play error.
            mMediaPlayer.reset();
            emitPlayError(e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void stop() {
        // Only a playing player is stopped; a paused or still-preparing one is left as it is.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
    }

    @ReactMethod
    public void delete() {
        // Removes the latest recording's file and forgets it; stopRecording calls this on failure,
        // and mOutputFile stays null until the next startRecording.
        if (mOutputFile != null) {
            mOutputFile.delete();
            mOutputFile = null;
        }
    }

    /**
     * Sent as a global app event, not tied to any view.
     */
    private void emitCurrentVolume(double volume) {
        WritableMap payload = Arguments.createMap();
        payload.putDouble(EVENT_PROP_VOLUME, volume);
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                .emit(Events.EVENT_CURRENT_VOLUME.toString(), payload);
    }

    private void emitPlayError(String error) {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_PROP_ERROR, error);
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                .emit(Events.EVENT_PLAY_ERROR.toString(), payload);
    }

    private void emitPlayComplete() {
        WritableMap payload = Arguments.createMap();
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                .emit(Events.EVENT_PLAY_COMPLETE.toString(), payload);
    }

    private void emitRecordError(String error) {
        WritableMap payload = Arguments.createMap();
        payload.putString(EVENT_PROP_ERROR, error);
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                .emit(Events.EVENT_RECORD_ERROR.toString(), payload);
    }
}
