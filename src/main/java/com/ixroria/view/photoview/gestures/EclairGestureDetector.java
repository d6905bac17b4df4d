/*
 * Adds multi-touch pointer tracking to CupcakeGestureDetector: it follows one active pointer,
 * reports that pointer's coordinates through getActiveX and getActiveY, and then hands each event
 * to the parent. The pointer state is updated before delegating, so the getters see the current
 * pointer during that call.
 */
package com.ixroria.view.photoview.gestures;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.ixroria.view.photoview.Compat;

/**
  Gesture detector following the Eclair specifications.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class EclairGestureDetector extends CupcakeGestureDetector {

    /**
     * INVALID_POINTER_ID means no finger is down; the index below is recomputed from this id on
     * every event.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private int mActivePointerIndex = 0;

    public EclairGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        // If getX with the stored index throws, falls back to the first pointer's coordinate.
        try {
            return ev.getX(mActivePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(mActivePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = Compat.getPointerIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                }
                break;
        }
        
        // With no active pointer, id 0 is looked up; findPointerIndex returns -1 for an absent id,
        // and the getters then fall back.
        mActivePointerIndex = ev.findPointerIndex(mActivePointerId != MotionEvent.INVALID_POINTER_ID ? mActivePointerId : 0);

        boolean handled = true;
        try {
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // ignored, the event is treated as handled
        }

        return handled;
    }

}
