/*
 * Registers the native component named IMView with React Native and pairs each created view with a
 * new ChatController. Props set from JS are logged and handed to that view's controller, and
 * onAfterUpdateTransaction tells it when a prop batch is done. Host resume and pause are passed on
 * to every controller. Dropping a view destroys its own controller, while host destroy destroys
 * all of them. The manager adds itself as a lifecycle listener on every createViewInstance call
 * and keeps only the latest context.
 */
package com.ixroria.leancloud;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.ixroria.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One manager serves every IMView. Each view owns one ChatController in mControllers, keyed by view
 * identity. Every prop and lifecycle call reaches the controller only through this map.
 */
public class IMViewManager extends ViewGroupManager<IMView> implements LifecycleEventListener {
    /**
     * Context from the latest createViewInstance; onHostDestroy unregisters through it and then
     * sets it to null.
     */
    private ReactContext mReactContext;
    private String TAG = IMViewManager.class.getSimpleName();
    private HashMap<IMView, ChatController> mControllers = new HashMap<>();

    public IMViewManager() {
        super();
        LogUtil.d(TAG, "IMViewManager( )");
    }

    @Override
    public String getName() {
        return "IMView";
    }

    @Override
    protected IMView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        IMView view = new IMView(reactContext);
        ChatController chatController = new ChatController(reactContext, view);
        // The controller must be in the map before any prop arrives, since every setter below
        // looks the view up here.
        mControllers.put(view, chatController);
        LogUtil.d(TAG, view + " creatViewInstance( ) " + chatController);
        // Makes this manager receive host resume, pause and destroy for its controllers.
        reactContext.addLifecycleEventListener(this);
        return view;
    }

    @Override
    public void onHostResume() {
        LogUtil.d(TAG, "IMViewManager onHostResume()");
        processResumeOrPause(true);
    }

    @Override
    public void onHostPause() {
        LogUtil.d(TAG, "IMViewManager onHostPause()");
        processResumeOrPause(false);
    }

    @Override
    public void onHostDestroy() {
        LogUtil.d(TAG, "IMViewManager onHostDestroy()");
        // After this, prop setters, onAfterUpdateTransaction and pause/resume find no controller
        // and do nothing. Each controller is destroyed first, so none stays subscribed to events.
        for (ChatController controller : mControllers.values()) {
            // onDestory is the controller's method name as it stands.
            controller.onDestory();
        }
        mControllers.clear();
        mReactContext.removeLifecycleEventListener(this);
        mReactContext = null;
    }

    /**
     * Calls onResume or onPause on each controller; with no live views it does nothing.
     */
    private void processResumeOrPause(boolean isOnResume) {
        Iterator<Map.Entry<IMView, ChatController>> iter = mControllers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<IMView, ChatController> entry = iter.next();
            ChatController controller = entry.getValue();
            if (isOnResume) {
                controller.onResume();
            } else {
                controller.onPause();
            }
        }
    }

    /**
     * Destroys and forgets the controller of a view React Native removes; a view already emptied
     * by onHostDestroy is skipped by the null check.
     */
    @Override
    public void onDropViewInstance(IMView view) {
        super.onDropViewInstance(view);
        if (mControllers.get(view) != null) {
            mControllers.get(view).onDestory();
            mControllers.remove(view);
        }
    }

    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final IMView view) {
        super.addEventEmitters(reactContext, view);
    }


    /**
     * Lets the controller act once after all the prop setters of one update have run.
     */
    @Override
    protected void onAfterUpdateTransaction(IMView view) {
        super.onAfterUpdateTransaction(view);
        LogUtil.d(TAG, "onAfterUpdateTransaction");
        if (mControllers.get(view) != null) {
            mControllers.get(view).onAfterUpdateTransaction();
        }
    }


    @Override
    public void receiveCommand(IMView root, int commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
    }


    /**
     * false leaves the layout of the children to React Native.
     */
    @Override
    public boolean needsCustomLayoutForChildren() {
        return false;
    }

    /**
     * Each setter forwards only while the view still has a controller; a prop that arrives after
     * removal is only logged.
     */
    @ReactProp(name = "roomType")
    public void setRoomType(IMView view, int roomType) {
        LogUtil.d(TAG, "roomType === " + roomType);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setRoomType(roomType);
        }
    }

    @ReactProp(name = "gameConversationId")
    public void setGameConversationId(IMView view, String gameConversationId) {
        LogUtil.d(TAG, "gameConversationId === " + gameConversationId);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setGameConverstaionId(gameConversationId);
        }
    }

    @ReactProp(name = "conversationId")
    public void setConversationId(IMView view, String conversationId) {
        LogUtil.d(TAG, "conversationId === " + conversationId);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setConversation(conversationId);
        }
    }

    /**
     * Only logged; no controller receives the user id.
     */
    @ReactProp(name = "currentUserId")
    public void setCurrentUserId(IMView view, String currentUserId) {
        LogUtil.d(TAG, "currentUserId === " + currentUserId);
    }

    @ReactProp(name = "teamId")
    public void setTeamId(IMView view, String teamId) {
        LogUtil.d(TAG, "teamId === " + teamId);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setTeamId(teamId);
        }
    }

    @ReactProp(name = "gameId")
    public void setGameId(IMView view, String gameId) {
        LogUtil.d(TAG, "gameId === " + gameId);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setGameId(gameId);
        }
    }

    @ReactProp(name = "conversationReadonly")
    public void setConversationReadonly(IMView view, boolean conversationReadonly) {
        LogUtil.d(TAG, "conversationReadonly === " + conversationReadonly);
        if (mControllers.get(view) != null) {
            mControllers.get(view).setConversationReadonly(conversationReadonly);
        }
    }

    /**
     * Maps each native event name to the JS prop that receives it, so the receiveEvent calls in
     * IMView reach the matching handlers; POST_VIDEO is a global event and needs no entry here.
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder builder = MapBuilder.builder();
        builder.put("onTapHighlightCapture", MapBuilder.of("registrationName", "onTapHighlightCapture"));
        builder.put("onTapInvite", MapBuilder.of("registrationName", "onTapInvite"));
        builder.put("onTapVideoMessage", MapBuilder.of("registrationName", "onTapVideoMessage"));
        builder.put("onReceiveGameOverMessage", MapBuilder.of("registrationName", "onReceiveGameOverMessage"));
        return builder.build();
    }
}
