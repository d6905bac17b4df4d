// Stand-in for libffmpeg's ExecuteBinaryResponseHandler: callbacks of FFmpeg.execute, on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /**
     * One line of ffmpeg's output.
     */
    public void onProgress(String message) {
    }

    /**
     * ffmpeg exited with a non-zero code; the message is its whole output.
     */
    public void onFailure(String message) {
    }

    /**
     * ffmpeg exited with code 0; the message is its whole output.
     */
    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
