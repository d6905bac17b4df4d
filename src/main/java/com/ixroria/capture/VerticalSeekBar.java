/*
 * Stands the stock SeekBar on its side. Width and height are swapped for measuring and sizing, and
 * the canvas is rotated before the parent draws. Touches are handled here in place of the parent,
 * mapping the finger's height to progress. The listener is kept only in mListener, so a
 * setProgress call made elsewhere does not report to it.
 */
package com.ixroria.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is the max. Drags report to the
 * listener with fromUser set, between onStartTrackingTouch and onStopTrackingTouch.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept here rather than in SeekBar, so only this class's drag handling reports changes.
        mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are passed swapped, so the parent lays its track out along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured with the specs swapped, so its result is swapped back: a bar
        // measured 200 wide and 40 high ends up 40 wide and 200 high.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A quarter turn counter-clockwise, then a shift by the height, brings the drawing back
        // into view with the parent's left end at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb position follows the progress only after a size change in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and leaves the touch unconsumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // fall through: the press itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (available <= 0) {
            return;
        }
        // Height is measured up from the padded bottom. With a height of 220 and 10 px padding top
        // and bottom, a touch at y 60 gives (220 - 10 - 60) / 200 = 0.75, which is progress 75 of
        // 100. Touches past either end clamp to 0 or the max.
        float fraction = (getHeight() - getPaddingBottom() - event.getY()) / available;
        int progress = Math.round(Math.max(0f, Math.min(1f, fraction)) * getMax());
        if (progress != getProgress()) {
            setProgress(progress);
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, true);
            }
        }
    }
}
