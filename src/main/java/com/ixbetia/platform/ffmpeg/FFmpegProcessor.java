/*
 * Runs a queue of ffmpeg command strings one at a time on a shared FFmpeg instance, and blocks the
 * calling thread until the queue is used up or a command fails. Callers add commands with
 * appendCmd and then call invoke(), which reports progress 0, starts the first command and waits
 * on this object's monitor. The onFinish callback of each command either reports a percentage and
 * starts the next queued command, or clears the queue on failure. When the run ends, it deletes
 * the "tmp_ffmpeg_" files under the root path, clears m_isRunning and calls notify to release the
 * waiting caller.
 */
package com.ixbetia.platform.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.ixbetia.platform.media.MediaComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FFmpegProcessor {
    static final String TAG = FFmpegProcessor.class.getSimpleName();

    /**
     * Static, so every processor shares one instance; getFFmpeg creates it and starts loading its
     * binary on the first call.
     */
    private static FFmpeg s_ffmpeg = null;
    private Context m_context = null;
    private List<String> m_cmdList = null;
    private String m_rootPath = null;
    private MediaComposer.MediaComposerProgressListener m_progressListener;

    /**
     * Stops a second invoke() from starting while a run is active, and is the condition that
     * invoke() waits on.
     */
    private boolean m_isRunning = false;
    /**
     * Written by the handler callbacks for the current command and read in onFinish to choose
     * between the next command and the failure path.
     */
    private boolean m_success = false;
    /**
     * Queue size when the run starts, used as the denominator for progress.
     */
    private int m_cmdCount = 0;

    public FFmpegProcessor(Context context, String rootPath, MediaComposer.MediaComposerProgressListener listener) {
        m_context = context;
        m_rootPath = rootPath;
        m_progressListener = listener;
        m_cmdList = new ArrayList<>();
    }

    /**
     * The load handlers ignore every outcome, and FFmpegNotSupportedException is swallowed, so
     * s_ffmpeg is returned whether or not loading worked.
     */
    public static FFmpeg getFFmpeg(Context context) {
        if (s_ffmpeg == null) {
            s_ffmpeg = FFmpeg.getInstance(context);
            try {
                s_ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onFailure() {}

                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFinish() {}
                });
            } catch (FFmpegNotSupportedException e) {
            }
        }

        return s_ffmpeg;
    }

    public void appendCmd(String cmd) {
        m_cmdList.add(cmd);
    }

    /**
     * Does nothing if the queue is empty or a run is already active. An InterruptedException ends
     * the wait early, which returns control while commands may still be running.
     */
    public void invoke() {
        if (m_cmdList.size() > 0 && !m_isRunning) {
            m_isRunning = true;
            m_cmdCount = m_cmdList.size();
            if (m_progressListener != null) {
                m_progressListener.onProgress(0);
            }
            // The command is removed before it starts, so m_cmdList.size() always counts commands
            // not yet started; the progress formula in onFinish depends on this.
            invoke(m_cmdList.remove(0));
            // wait() must hold this monitor, and the loop waits again if it wakes while
            // m_isRunning is still true.
            synchronized(this) {
                try {
                    while (m_isRunning) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void invoke(final String cmd) {
        // Reset so that a success from the previous command cannot count for this one.
        m_success = false;

        FFmpeg ffmpeg = getFFmpeg(m_context);
        if (ffmpeg != null) {
            final ExecuteBinaryResponseHandler handler = new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(TAG, "onStart:"+cmd);
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFailure(String message) {
                    m_success = false;
                    Log.d(TAG, "onFailure msg = " + message);
                }

                @Override
                public void onSuccess(String message) {
                    m_success = true;
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "onFinish:"+cmd);
                    if (m_success) {
                        Log.d(TAG, "Success");
                        if (m_progressListener != null) {
                            // The count of commands already started, as a share of the total. With
                            // 4 commands, 3 still queued gives (4-3)*100/4 = 25. Integer division
                            // gives 33, 66 and 100 for 3 commands.
                            int progress = (m_cmdCount - m_cmdList.size()) * 100 / m_cmdCount;
                            m_progressListener.onProgress(progress);
                        }

                        // Last command done: the cleanup and the cleared flag happen before
                        // notify, so the woken caller sees m_isRunning false.
                        if (m_cmdList.size() == 0) {
                            deleteTmpFiles();
                            m_isRunning = false;
                            synchronized (FFmpegProcessor.this) {
                                FFmpegProcessor.this.notify();
                            }
                        }

                        // Chains the next command from inside this callback; the queue was not
                        // emptied above, so this runs only when commands remain.
                        if (m_cmdList.size() > 0) {
                            invoke(m_cmdList.remove(0));
                        }
                    }
                    else {
                        Log.d(TAG, "Failure");
                        // Dropping the remaining commands means none of them runs, and the next
                        // invoke() starts from whatever is appended afterwards.
                        m_cmdList.clear();
                        deleteTmpFiles();
                        m_isRunning = false;
                        synchronized (FFmpegProcessor.this) {
                            FFmpegProcessor.this.notify();
                        }
                    }
                }
            };
            try {
                ffmpeg.execute(cmd, handler);
            } catch (Exception e) {
                e.printStackTrace();
                // The command never started, so no onFinish will come: the run ends here through
                // the failure path, and the caller waiting in invoke() is woken.
                handler.onFinish();
            }
        }
    }

    /**
     * Deletes only direct children of the root path whose names begin with "tmp_ffmpeg_"; the
     * result of each delete is not checked.
     */
    private void deleteTmpFiles() {
        File f = new File(m_rootPath);
        File[] files = f.listFiles();
        // listFiles() returns null when the root path is missing or not a directory
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith("tmp_ffmpeg_")) {
                file.delete();
            }
        }
    }

}
