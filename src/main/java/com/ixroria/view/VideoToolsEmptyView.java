/*
 * An invisible React Native view whose methods send download and mashup events to JavaScript,
 * addressed by the view's id.
 */
package com.ixroria.view;

import android.content.Context;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class VideoToolsEmptyView extends View {

    private ReactContext mReactContext;

    public VideoToolsEmptyView(Context context) {
        super(context);
        // The cast requires a ReactContext; VideoToolsEmptyViewManager passes a
        // ThemedReactContext, which is one.
        mReactContext = (ReactContext) context;
    }


    public void onMashupProgress(int progress) {
        WritableMap event = Arguments.createMap();
        // Turns a 0 to 100 percentage into a fraction computed in float, then widened to double:
        // 45 yields about 0.45.
        double p = progress*1.0f/100;
        event.putDouble("progress", p);
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "onMashupProgress",
                event);
    }


    public void onDownloadBegin(){
        // Both begin events carry a null payload.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "onDownloadBegin",
                null);
    }

    public void onMashupBegin(){
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                "onMashupBegin",
                null);
    }


}
