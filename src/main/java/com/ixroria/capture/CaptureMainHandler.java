package com.ixroria.capture;

import android.os.Handler;
import android.os.Message;

import com.android.grafika.CircularEncoder;

import java.lang.ref.WeakReference;

/**
 * Handles messages for the UI thread.
 */
public class CaptureMainHandler extends Handler implements CircularEncoder.Callback {

    /**
     * The reference is weak so queued messages do not keep the Capture alive. Once it is
     * collected, messages are dropped and getPresentationTime returns 0.
     */
    private WeakReference<Capture> mWeakCapture;

    public CaptureMainHandler(Capture instance) {
        this.mWeakCapture = new WeakReference<>(instance);
    }

    /**
     * Called by the CircularEncoder when saving the file has finished.
     */
    @Override // CircularEncoder.Callback
    public void fileSaveComplete(int status) {
        // 2: file save complete
        sendMessage(obtainMessage(2,
                status, 0, null));
    }

    /**
     * Returns the timestamp of the camera texture, or 0 if the capture is gone.
     */
    @Override // CircularEncoder.Callback
    public long getPresentationTime() {
        Capture capture = mWeakCapture.get();
        if (capture == null) {
            return 0L;
        }
        return capture.mCameraTexture.getTimestamp();
    }


    @Override
    public void handleMessage(Message msg) {
        // This runs on the thread whose Looper the handler was created on. fileSaveComplete posts
        // here, so encoder callbacks reach that thread.
        Capture instance = mWeakCapture.get();
        if (instance == null) return;

        switch (msg.what) {
            case 2: // file save complete
                instance.fileSaveComplete(msg.arg1);
                break;
            case 1: // frame available
                instance.drawFrame();
                break;
            default:
                // Only codes 1 and 2 are expected; any other value throws.
                throw new RuntimeException("Unknown message " + msg.what);
        }
    }
}
