// Stand-in for libffmpeg's LoadBinaryResponseHandler: callbacks of FFmpeg.loadBinary, on the main looper.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
