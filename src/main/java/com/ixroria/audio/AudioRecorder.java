/*
 * Records microphone audio into AAC (ADTS) files named after the local time and reports a loudness
 * estimate every 200 ms, plus errors, to an AudioRecorderListener. startRecording configures one
 * reused MediaRecorder, starts it and schedules a Timer that reads its maximum amplitude;
 * stopRecording stops it, cancels the timer and returns the file path. The onHost methods follow a
 * host's lifecycle: pause pauses the MediaPlayer field if it is playing and aborts a recording in
 * progress, deleting its file and reporting an error; resume restarts playback that pause stopped;
 * destroy releases both media objects. startRecording, stopRecording and each timer tick
 * synchronize on the recorder.
 */
package com.ixroria.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.ixroria.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音
 */
public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();

    /**
     * Created on the first startRecording and reused after that.
     */
    private File mOutputDir;
    /**
     * File of the latest recording; delete() removes it and clears the field.
     */
    private File mOutputFile;
    private MediaRecorder mMediaRecorder;
    /**
     * Read on the timer thread and in onHostPause, written in start, stop and the error handler.
     */
    private volatile boolean mRecording;
    private SimpleDateFormat mDateFormat;
    private Timer mTimer;
    private MediaPlayer mMediaPlayer;
    private AudioRecorderListener mListener;
    /**
     * Lets onHostResume restart only playback that onHostPause itself paused.
     */
    private boolean mPlayingBeforePause;

    public interface AudioRecorderListener {
        void onCurrentAudioVolume(double volume);

        void onAudioRecordError();
    }

    public AudioRecorder(AudioRecorderListener listener) {
        // Names have one-second resolution; Locale.US keeps the digits ASCII whatever the device
        // locale.
        String format = "yyyyMMdd-HH_mm_ss";
        mDateFormat = new SimpleDateFormat(format, Locale.US);
        mDateFormat.setTimeZone(TimeZone.getDefault());
        mListener = listener;
    }

    public void onHostResume() {
        if (mPlayingBeforePause && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    public void onHostPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayingBeforePause = true;
            mMediaPlayer.pause();
        } else
            mPlayingBeforePause = false;

        // The partial file is stopped, deleted, then reported as an error, so the listener never
        // gets a half recording.
        if (mRecording) {
            Log.i(TAG, "Stop recording because host activity is paused");
            stopRecording();
            delete();
            emitRecordError();
        }
    }

    /**
     * After this the recorder field is null, so the next startRecording builds a new
     * MediaRecorder.
     */
    public void onHostDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public synchronized boolean startRecording() {
        try {
            // A directory that cannot be created throws into the catch below, so startRecording
            // returns false.
            if (mOutputDir == null) {
                mOutputDir = new File(FileUtil.getVideoInternalDir());
                if (!mOutputDir.exists()
                        && !mOutputDir.mkdirs()) {
                    throw new RuntimeException("Failed to create directory");
                }
            }

            mOutputFile = new File(mOutputDir, mDateFormat.format(new Date()) + ".aac");

            // reset() returns a reused recorder to its initial state, so every setting below must
            // be applied again.
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            } else {
                mMediaRecorder.reset();
            }

            // MediaRecorder needs the source before the output format and the format before the
            // encoder, so these calls keep this order.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 65536 bits per second.
            mMediaRecorder.setAudioEncodingBitRate(64 * 1024);
            mMediaRecorder.setOutputFile(mOutputFile.getAbsolutePath());
            // Resets the recorder, clears the flag and cancels the timer before reporting, so no
            // further volume ticks follow the error.
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e(TAG, "Recording error: what " + what + ", extra " + extra);
                    mMediaRecorder.reset();
                    mRecording = false;
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }

                    emitRecordError();
                }
            });

            mMediaRecorder.prepare();
            mMediaRecorder.getMaxAmplitude();
            mMediaRecorder.start();
            // The timer ticks every 200 ms on its own thread, so onCurrentAudioVolume runs off the
            // caller's thread. A tick holds this recorder's lock, so stopRecording can't stop or
            // reset the recorder between the check and the read.
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized (AudioRecorder.this) {
                        if (mRecording) {
                            int amp = mMediaRecorder.getMaxAmplitude();
                            if (amp > 0) {
                                // Maps amplitude to a dB-like value: amp 1 gives 10, amp 32767
                                // gives about 100.3; silence reports 0.
                                emitCurrentVolume(10 + 20 * Math.log10(amp));
                            } else
                                emitCurrentVolume(0);
                        }
                    }
                }
            }, 200, 200);

            // The first tick cannot run before this line, because it needs the lock this method
            // holds.
            mRecording = true;
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Start recording error: " + ex.getMessage());
            mRecording = false;
            return false;
        }
    }

    /**
     * @return the encoded audio file path.
     * null if failed.
     */
    public synchronized String stopRecording() {
        try {
            if (mRecording) {
                mRecording = false;
                mMediaRecorder.stop();
            }
            mMediaRecorder.reset();
            return mOutputFile.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, "Stop recording error: " + ex.getMessage());
            delete();
            return null;
        } finally {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }

    public void delete() {
        if (mOutputFile != null) {
            mOutputFile.delete();
            mOutputFile = null;
        }
    }

    /**
     * Runs on the timer thread while the recorder's lock is held.
     */
    private void emitCurrentVolume(double db) {
        if (mListener != null)
            mListener.onCurrentAudioVolume(db);
    }

    private void emitRecordError() {
        if (mListener != null)
            mListener.onAudioRecordError();
    }
}
