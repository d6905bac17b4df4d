/*
 * A React Native view event named topDismiss, sent for a given view tag with a null payload.
 * JavaScript receives it through RCTEventEmitter when it is dispatched.
 */
package com.ixroria;

import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class DismissEvent extends Event<DismissEvent> {

    protected DismissEvent(int viewTag, long timestampMs) {
        super(viewTag, timestampMs);
    }

    @Override
    public String getEventName() {
        return "topDismiss";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
    }
}
