/*
 * A FrameLayout that inflates a camera preview layout and hosts a Capture, passing its callbacks
 * on to an optional listener. setSavePath creates the Capture and makes it the TextureView's
 * surface texture listener; save, setZoom and close forward to it while it exists. A successful
 * save also posts a take-video SendEvent on the default EventBus with the file path and
 * conversation id, and visibility changes of the view itself resume or close the Capture.
 */
package com.ixroria.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.android.grafika.AspectFrameLayout;
import com.ixroria.R;
import com.ixroria.leancloud.event.SendEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

public class VideoCaptureView extends FrameLayout implements Capture.CaptureListener {
    private String TAG = VideoCaptureView.class.getSimpleName();

    /**
     * Null until setSavePath and again after close(); each forwarding method checks it.
     */
    private Capture mCapture;
    private TextureView mTextureView;
    private AspectFrameLayout mTextureContainer;
    /**
     * Sent with the save event; null if setConversationId was never called.
     */
    private String mConversationId;

    /**
     * May be null; each callback is then skipped.
     */
    Capture.CaptureListener mListener;

    /**
     * The direct events a React Native host receives, one per CaptureListener callback.
     */
    public enum Events {
        EVENT_START("onCaptureStart"),
        EVENT_STOP("onCaptureStop"),
        EVENT_ZOOM("onCaptureZoom"),
        EVENT_SAVE("onCaptureSave"),
        EVENT_ERROR("onCaptureError");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    public VideoCaptureView(Context context) {
        this(context, null);
    }

    public VideoCaptureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this as root attaches the layout here, so the lookups below search this
        // view.
        View v = inflate(context, R.layout.view_play_video, this);
        mTextureView = (TextureView) v.findViewById(R.id.cameraPreview_textureView);
        mTextureContainer = (AspectFrameLayout) v.findViewById(R.id.cameraPreview_afl);
    }

    public void setListener(Capture.CaptureListener listener) {
        mListener = listener;
    }

    /**
     * With no Capture the failure is reported through onError rather than thrown.
     */
    public void save() {
        if (mCapture != null) {
            mCapture.save();
        } else {
            onError(new Throwable("Capture already stopped"));
        }
    }

    @Override
    public void onStart(boolean supportZoom) {
        if (mListener != null) {
            mListener.onStart(supportZoom);
        }
    }

    @Override
    public void onStop() {
        if (mListener != null) {
            mListener.onStop();
        }
    }

    @Override
    public void onZoom(float zoom) {
        if (mListener != null) {
            mListener.onZoom(zoom);
        }
    }

    /**
     * Ignored while no Capture exists.
     */
    public void setZoom(float z) {
        if (mCapture != null) {
            mCapture.setZoomScale(z);
        }
    }

    @Override
    public void onSave(String filePath) {
        if (mListener != null) {
            mListener.onSave(filePath);
        }
        // Posted even when no listener is set, after the listener has been told.
        EventBus.getDefault().post(new SendEvent(SendEvent.TYPE_TAKE_VIDEO, filePath, mConversationId));
    }

    @Override
    public void onError(Throwable e) {
        if (mListener != null) {
            mListener.onError(e);
        }
    }

    /**
     * Stops the camera and encoder; a later setSavePath starts a new Capture.
     */
    public void close() {
        if (mCapture != null) {
            mCapture.close();
            mCapture = null;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // CaptureActivity hides this view while paused: the camera is let go, and taken back when
        // the view shows again.
        if (changedView == this && mCapture != null) {
            if (visibility == VISIBLE) {
                mCapture.resume(mTextureView);
            } else {
                // mCapture stays set here, unlike in close(), so showing the view again can resume
                // it.
                mCapture.close();
            }
        }
    }

    public void setConversationId(String id) {
        mConversationId = id;
    }

    /**
     * In edit mode no Capture is made and mCapture, null unless set before, is still passed as the
     * listener.
     */
    public void setSavePath(String savePath) {
        if (!isInEditMode()) {
            mCapture = new Capture(this, mTextureContainer, new File(savePath));
        }
        mTextureView.setSurfaceTextureListener(mCapture);
    }
}
