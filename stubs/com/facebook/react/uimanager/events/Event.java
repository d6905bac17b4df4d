// Stand-in for React Native's uimanager Event (RN <= 0.31 form): a view event that dispatches itself to an RCTEventEmitter.
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {

    private final int mViewTag;

    protected Event(int viewTag, long timestampMs) {
        mViewTag = viewTag;
    }

    public final int getViewTag() {
        return mViewTag;
    }

    public abstract String getEventName();

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
