// Stand-in for libffmpeg's FFmpeg: runs the machine's ffmpeg binary (Debian's /usr/bin/ffmpeg) for real.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each command string is split on whitespace (no shell, no quoting) and run as the arguments of
 * ffmpeg on its own thread. The handler's callbacks arrive on the main looper in this order:
 * onStart, onProgress for each output line, onSuccess (exit code 0) or onFailure, onFinish.
 */
public class FFmpeg {
    private static final String TAG = FFmpeg.class.getSimpleName();
    private static final String BINARY = "ffmpeg";

    private static FFmpeg sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Process> mRunningProcesses = new ArrayList<>();

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FFmpeg();
        }
        return sInstance;
    }

    /**
     * The binary is the machine's own, so there is nothing to copy: it only checks that ffmpeg
     * can be found on the PATH.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (!isBinaryPresent()) {
            throw new FFmpegNotSupportedException(BINARY + " is not on the PATH");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                handler.onSuccess();
                handler.onFinish();
            }
        });
    }

    public void execute(final String cmd, final ExecuteBinaryResponseHandler handler) {
        final List<String> args = new ArrayList<>();
        args.add(BINARY);
        args.addAll(Arrays.asList(cmd.trim().split("\\s+")));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(handler, 0, null);
                StringBuilder output = new StringBuilder();
                int exitCode = -1;
                Process process = null;
                try {
                    process = new ProcessBuilder(args).redirectErrorStream(true).start();
                    synchronized (mRunningProcesses) {
                        mRunningProcesses.add(process);
                    }
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(handler, 1, line);
                    }
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    output.append(e);
                } finally {
                    synchronized (mRunningProcesses) {
                        mRunningProcesses.remove(process);
                    }
                }
                if (exitCode != 0) {
                    Log.d(TAG, "ffmpeg " + cmd + " exited with " + exitCode + ":\n" + output);
                }
                post(handler, exitCode == 0 ? 2 : 3, output.toString());
                post(handler, 4, null);
            }
        }, "ffmpeg").start();
    }

    /**
     * Kills every ffmpeg process that is still running; each one then reports onFailure and
     * onFinish. Returns true if there was one to kill.
     */
    public boolean killRunningProcesses() {
        synchronized (mRunningProcesses) {
            for (Process process : mRunningProcesses) {
                process.destroy();
            }
            return !mRunningProcesses.isEmpty();
        }
    }

    private void post(final ExecuteBinaryResponseHandler handler, final int what, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case 0: handler.onStart(); break;
                    case 1: handler.onProgress(message); break;
                    case 2: handler.onSuccess(message); break;
                    case 3: handler.onFailure(message); break;
                    default: handler.onFinish(); break;
                }
            }
        });
    }

    private static boolean isBinaryPresent() {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "/usr/bin" : path).split(File.pathSeparator)) {
            if (new File(dir, BINARY).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
