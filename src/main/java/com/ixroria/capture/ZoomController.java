/*
 * Provides an on-screen zoom control made of a vertical seek bar, its label and a button,
 * reporting a factor between 1 and mMax to a ZoomControlListener. Seek-bar progress maps linearly
 * to zoom at 1000 steps per unit, and setZoom and setMax keep the bar and the button text in step.
 * show() reveals the bar and posts a delayed message 1 to the inner Handler, which calls hide().
 * Every show call first removes a pending message, so the bar hides 5 seconds after the last
 * interaction, and dragging holds it open through show(0).
 */
package com.ixroria.capture;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixroria.R;

import java.lang.ref.WeakReference;

public class ZoomController extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    private TextView mZoomX2;
    private VerticalSeekBar mZoomBar;
    private Button mZoomButton;
    private ZoomControlListener mListener;
    private boolean mShowing;
    private float mZoom = 1;
    private float mMax = 2;

    /**
     * Holds the controller only weakly, so a pending hide message does not keep the view alive.
     */
    private final Handler mHandler = new Handler(this);

    public ZoomController(Context context) {
        this(context, null);
    }

    public ZoomController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        View view = inflate(getContext(), R.layout.layout_zoom_view, this);
        mZoomX2 = (TextView)view.findViewById(R.id.zoom_x2);
        mZoomBar = (VerticalSeekBar)view.findViewById(R.id.zoom_bar);
        mZoomButton = (Button)view.findViewById(R.id.zoom_button);

        mZoomBar.setOnSeekBarChangeListener(this);
        mZoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only reveals the bar; once shown, a tap jumps to mMax unless zoom
                // is within 0.1 of it, in which case it goes back to 1. With mMax 2, 1.5 jumps to
                // 2 and 1.95 to 1.
                if (mShowing) {
                    setZoom(mZoom < mMax - 0.1f ? mMax : 1);
                    if (mListener != null) {
                        mListener.onZoomChange(mZoom);
                    }
                }
                show();
            }
        });
    }

    public void show() {
        // Default auto-hide delay of 5000 ms.
        show(5000);
    }

    public void show(int timeout) {
        if (!mShowing) {
            mZoomX2.setVisibility(View.VISIBLE);
            mZoomBar.setVisibility(View.VISIBLE);
            mShowing = true;
        }
        // Message 1 hides the zoom bar
        mHandler.removeMessages(1);
        // A timeout of 0 leaves the bar shown until a later show call with a timeout.
        if (timeout != 0) {
            Message msg = mHandler.obtainMessage(1);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    private void hide() {
        if (mShowing) {
            mZoomX2.setVisibility(View.INVISIBLE);
            mZoomBar.setVisibility(View.INVISIBLE);
            mShowing = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags notify the listener; setProgress calls from setZoom are ignored here.
        if (fromUser) {
            Log.d("ZoomController", "onProgress " + progress);
            // Each progress step is 0.001 zoom, clamped to [1, mMax]. For example, progress 500
            // gives 1.5.
            mZoom = Math.max(1, Math.min(mMax, 1.0f + 0.001f * progress));
            mZoomButton.setText(String.format("X %.1f", mZoom));

            if (mListener != null) {
                mListener.onZoomChange(mZoom);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While the finger is down the bar never hides; lifting it restarts the 5 second timer.
        show(0);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        show(5000);
    }

    public void setZoomControlListener(ZoomControlListener listener) {
        mListener = listener;
    }

    public void setMax(float max) {
        mMax = max;
        // One progress step per 0.001 zoom, so mMax 2 gives a bar range of 1000.
        mZoomBar.setMax((int)(1000 * (mMax - 1)));
    }

    public void setZoom(float zoom) {
        // The comparison uses the unclamped value; the stored zoom is clamped to [1, mMax], and
        // the listener is not called, unlike a drag or a button tap.
        if (mZoom != zoom) {
            Log.d("ZoomController", "setZoom " + mZoom + " -> " + zoom);
            mZoom = Math.max(1, Math.min(mMax, zoom));
            Log.d("ZoomController", "now zoom " + mZoom);
            int progress = (int) (1000 * (mZoom - 1));
            Log.d("ZoomController", "setProgress " + progress);
            mZoomBar.setProgress(progress);
            mZoomButton.setText(String.format("X %.1f", mZoom));
        }
    }

    public float getZoom() {
        return mZoom;
    }

    static class Handler extends android.os.Handler {
        private final WeakReference<ZoomController> mController;

        Handler(ZoomController controller) {
            mController = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // The controller may already have been collected, in which case the message is
            // dropped.
            ZoomController controller = mController.get();
            if (controller == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    controller.hide();
                    break;
            }
        }
    }

    public interface ZoomControlListener {
        void onZoomChange(float zoom);
    }
}
