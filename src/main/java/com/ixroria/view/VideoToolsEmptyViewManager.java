/*
 * Registers the VideoTools native view with React Native, keeps every live instance in a static
 * list, and lets native code find one by view id to send events through it. Instances join the
 * list on creation and leave when React drops them; the event names exported here must match those
 * the view emits.
 */
package com.ixroria.view;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class VideoToolsEmptyViewManager extends SimpleViewManager<VideoToolsEmptyView>{

    /**
     * Static, so it is shared by every manager; views stay referenced here until dropped.
     */
    public static List<VideoToolsEmptyView> sViews = new ArrayList<VideoToolsEmptyView>();

    @Override
    public String getName() {
        return "VideoTools";
    }

    @Override
    protected VideoToolsEmptyView createViewInstance(ThemedReactContext reactContext) {
        VideoToolsEmptyView videoToolsEmptyView =  new VideoToolsEmptyView(reactContext);
        sViews.add(videoToolsEmptyView);
        return videoToolsEmptyView;
    }

    @Override
    public void onDropViewInstance(VideoToolsEmptyView view) {
        super.onDropViewInstance(view);
        if(sViews.contains(view)) {
            sViews.remove(view);
        }
    }

    /**
     * Linear search returning the first view with a matching id, or null when none matches, for
     * example after the view was dropped.
     */
    public static VideoToolsEmptyView getVideoToolsEmptyView(int id){
        VideoToolsEmptyView videoToolsEmptyView = null;
        for(VideoToolsEmptyView view : sViews){
            if(view.getId() == id){
                videoToolsEmptyView = view;
                break;
            }
        }
        return videoToolsEmptyView;
    }

    @Override
    protected void onAfterUpdateTransaction(VideoToolsEmptyView view) {
        super.onAfterUpdateTransaction(view);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Each direct event maps to the JavaScript prop name that receives it.
        builder.put("onDownloadBegin", MapBuilder.of("registrationName", "onDownloadBegin"));
        builder.put("onMashupBegin", MapBuilder.of("registrationName", "onMashupBegin"));
        builder.put("onMashupProgress", MapBuilder.of("registrationName", "onMashupProgress"));

        return builder.build();
    }
}
