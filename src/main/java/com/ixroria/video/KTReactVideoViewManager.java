/*
 * Exposes KTReactVideoView to React Native, forwarding each JS prop to a setter on the view,
 * mapping the commands replay and seekTo to numeric ids, and registering every
 * KTReactVideoView.Events value as a direct event. The source prop is only handed to the view; the
 * view's stored source is applied afterwards in onAfterUpdateTransaction, and only while the view
 * is not paused. Each created view is added as a lifecycle listener on its context and removed
 * again when React drops it, after playback is stopped and the proxy released.
 */
package com.ixroria.video;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.ixroria.util.LogUtil;
import com.ixroria.util.ReadableMapUtil;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * React Native Video View Manager
 */
public class KTReactVideoViewManager extends SimpleViewManager<KTReactVideoView> {

    private String TAG = KTReactVideoViewManager.class.getSimpleName();

    public KTReactVideoViewManager() {
    }

    @Override
    public String getName() {
        // JS uses this name to look up the native component, so it must match the name required on
        // the JS side.
        return "KTReactVideoView";
    }

    @Override
    protected KTReactVideoView createViewInstance(ThemedReactContext themedReactContext) {
        KTReactVideoView view = new KTReactVideoView(themedReactContext);
        // The view then receives host lifecycle callbacks; onDropViewInstance removes it again so
        // the context does not keep a dropped view.
        themedReactContext.addLifecycleEventListener(view);
        return view;
    }

    @Override
    public void onDropViewInstance(KTReactVideoView view) {
        // Playback stops and the cache proxy is released before the listener is removed, since a
        // dropped view is not reused.
        view.stop();
        view.destroyProxy();
        ((ThemedReactContext) view.getContext()).removeLifecycleEventListener(view);
    }

    @Override
    @Nullable
    public Map<String,Integer> getCommandsMap() {
        // The ids here must match the case labels in receiveCommand; the bridge turns a command
        // name sent from JS into one of these ids.
        return MapBuilder.of(
                "replay", 1,
                "seekTo", 2
        );
    }

    @Override
    public void receiveCommand(KTReactVideoView root, int commandId, @Nullable ReadableArray args) {
        // An id not listed here falls through the switch and is ignored.
        switch (commandId) {
            case 1:
                root.replay();
                break;

            case 2:
                // A seekTo with no or an empty argument list seeks to the start. The first argument
                // is passed on as a double.
                if (args != null && args.size() > 0) {
                    root.seekTo(args.getDouble(0));
                } else {
                    root.seekTo(0.);
                }
                break;
        }
    }

    @Override
    @Nullable
    public Map getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        for (KTReactVideoView.Events event : KTReactVideoView.Events.values()) {
            // Each event is registered under its own name, so the JS handler prop has the same
            // name as the event, e.g. onVideoLoad.
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    /**
     * Runs once after each batch of prop updates, so paused and source from the same batch are
     * seen together whatever their order. For example, a batch with a new source and paused=true
     * leaves the source unapplied until a later batch sets paused=false. The stored source is
     * passed to setSource again on every unpaused batch, even when only another prop changed.
     */
    @Override
    protected void onAfterUpdateTransaction(KTReactVideoView view) {
        super.onAfterUpdateTransaction(view);
        if (view.isPaused()) {
            LogUtil.d(TAG, "onAfterUpdateTransaction(), paused = true, not set video source");
        } else {
            LogUtil.d(TAG, "onAfterUpdateTransaction(), paused = false, set video source");
            view.setSource(view.getVideoFrom());
        }
    }

    @ReactProp(name = "source")
    public void setSource(final KTReactVideoView videoView, ReadableMap sourceMap) {
        // The map is only stored on the view here; it takes effect in onAfterUpdateTransaction.
        videoView.setVideoFrom(sourceMap);
    }

    @ReactProp(name = "message")
    public void setMessage(final KTReactVideoView videoView, @Nullable String message) {
        videoView.setMessage(message);
    }

    @ReactProp(name = "repeat", defaultBoolean = false)
    public void setRepeat(final KTReactVideoView videoView, final boolean repeat) {
        videoView.setRepeat(repeat);
    }

    @ReactProp(name = "paused", defaultBoolean = false)
    public void setPaused(final KTReactVideoView videoView, final boolean paused) {
        videoView.setPaused(paused);
        LogUtil.d(TAG, "setPaused() paused = " + paused);
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    public void setMuted(final KTReactVideoView videoView, final boolean muted) {
        videoView.setMuted(muted);
    }

    /**
     * Unlike the other boolean props this defaults to true, so controls show when JS omits the
     * prop.
     */
    @ReactProp(name = "showControl", defaultBoolean = true)
    public void setShowControl(final KTReactVideoView videoView, final boolean showControl) {
        videoView.setShowControl(showControl);
    }

    @ReactProp(name = "viewControlType")
    public void setViewControlType(final KTReactVideoView videoView, final String viewControlType) {
        videoView.setViewControlType(viewControlType);
    }

    @ReactProp(name = "controlPadding")
    public void setControlPadding(final KTReactVideoView videoView, ReadableMap padding) {
        // Each edge takes its own key first, then its axis key, then plain padding, then 0. For
        // example {padding: 4, paddingHorizontal: 8, paddingLeft: 2} gives left 2, top 4, right 8
        // and bottom 4.
        double paddingLeft = ReadableMapUtil.getDouble(padding, "paddingLeft", ReadableMapUtil.getDouble(padding, "paddingHorizontal", ReadableMapUtil.getDouble(padding, "padding", 0)));
        double paddingTop = ReadableMapUtil.getDouble(padding, "paddingTop", ReadableMapUtil.getDouble(padding, "paddingVertical", ReadableMapUtil.getDouble(padding, "padding", 0)));
        double paddingRight = ReadableMapUtil.getDouble(padding, "paddingRight", ReadableMapUtil.getDouble(padding, "paddingHorizontal", ReadableMapUtil.getDouble(padding, "padding", 0)));
        double paddingBottom = ReadableMapUtil.getDouble(padding, "paddingBottom", ReadableMapUtil.getDouble(padding, "paddingVertical", ReadableMapUtil.getDouble(padding, "padding", 0)));
        videoView.setControlPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * With no default given, a removed tapToPause prop resets to false.
     */
    @ReactProp(name = "tapToPause")
    public void setPropTapToPause(final KTReactVideoView videoView, final boolean tapToPause) {
        videoView.setTapToPause(tapToPause);
    }

}
