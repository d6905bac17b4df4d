/*
 * Exposes VideoCaptureView to React Native as ZPVideoCapture: each view gets a save directory and
 * a listener that turns the capture callbacks into direct events on that view's tag. JS triggers a
 * save through command 1, named save, and the view is closed when React drops it. Two props write
 * static fields of Capture, so they change settings for every capture, not only for the view that
 * set them.
 */
package com.ixroria.capture;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixroria.util.FileUtil;

import java.util.Map;

import javax.annotation.Nullable;

public class VideoCaptureViewManager extends SimpleViewManager<VideoCaptureView> {

    @Override
    public String getName() {
        return "ZPVideoCapture";
    }

    @Override
    protected VideoCaptureView createViewInstance(ThemedReactContext themedReactContext) {
        VideoCaptureView captureView = new VideoCaptureView(themedReactContext);
        // Captures go where the chat sends them from; the callbacks reach JS as the view's events.
        captureView.setSavePath(FileUtil.getVideoInternalDir());
        captureView.setListener(new EventListener(captureView, themedReactContext));
        return captureView;
    }

    /**
     * Holds the view so that each event carries that view's id; JS reads the payload keys
     * supportZoom, scale, url and error.
     */
    private static class EventListener implements Capture.CaptureListener {
        private final VideoCaptureView mView;
        private final ThemedReactContext mContext;

        EventListener(VideoCaptureView view, ThemedReactContext context) {
            mView = view;
            mContext = context;
        }

        private void emit(VideoCaptureView.Events event, WritableMap data) {
            // A direct event goes to the single view whose id is given, under the event's toString
            // name.
            mContext.getJSModule(RCTEventEmitter.class).receiveEvent(mView.getId(), event.toString(), data);
        }

        @Override
        public void onStart(boolean supportZoom) {
            WritableMap data = Arguments.createMap();
            data.putBoolean("supportZoom", supportZoom);
            emit(VideoCaptureView.Events.EVENT_START, data);
        }

        @Override
        public void onStop() {
            emit(VideoCaptureView.Events.EVENT_STOP, Arguments.createMap());
        }

        @Override
        public void onZoom(float scale) {
            WritableMap data = Arguments.createMap();
            data.putDouble("scale", scale);
            emit(VideoCaptureView.Events.EVENT_ZOOM, data);
        }

        @Override
        public void onSave(String filePath) {
            WritableMap data = Arguments.createMap();
            data.putString("url", filePath);
            emit(VideoCaptureView.Events.EVENT_SAVE, data);
        }

        @Override
        public void onError(Throwable e) {
            WritableMap data = Arguments.createMap();
            // String.valueOf turns a null message into the text null rather than throwing.
            data.putString("error", String.valueOf(e.getMessage()));
            emit(VideoCaptureView.Events.EVENT_ERROR, data);
        }
    }

    @Override
    public void onDropViewInstance(VideoCaptureView view) {
        // Base cleanup runs first, then the view's own close.
        super.onDropViewInstance(view);
        view.close();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Maps the JS command name save to id 1, which receiveCommand matches below.
        return MapBuilder.of("save", 1);
    }

    @Override
    public void receiveCommand(VideoCaptureView root, int commandId, @Nullable ReadableArray args) {
        // Any other id is ignored, and args are never read.
        switch (commandId) {
            case 1:
                root.save();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        // Registers every event under its own name, so a JS prop of that same name receives it.
        for (VideoCaptureView.Events event : VideoCaptureView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @ReactProp(name = "captureDuration")
    public void setCaptureDuration(VideoCaptureView view, int duration) {
        // Static: the last value any view sets applies to all captures made after it.
        Capture.VIDEO_DURATION = duration;
    }

    @ReactProp(name = "conversationId")
    public void setConversationId(VideoCaptureView view, String convId) {
        view.setConversationId(convId);
    }

    @ReactProp(name = "isHighQuality")
    public void setIsHighQuality(VideoCaptureView view, boolean isHighQuality) {
        // 3145728 is 3 × 1048576 and 1572864 is half of it; like captureDuration, this is static
        // and shared by every view.
        Capture.VIDEO_BITRATE = isHighQuality ? 3145728 : 1572864;
    }
}
