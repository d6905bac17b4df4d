// Stand-in for React Native's UIManagerModule ("UIManager"): JS makes, commands and drops native views through it.
package com.facebook.react.uimanager;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ReactNative";
    private final Map<String, ViewManager> mViewManagers;
    private final Map<Integer, View> mViews = new HashMap<>();
    private final Map<Integer, ViewManager> mManagerOfView = new HashMap<>();
    private int mNextRootViewTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, Map<String, ViewManager> viewManagers) {
        super(reactContext);
        mViewManagers = viewManagers;
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public int addRootView(ReactRootView rootView) {
        int tag = mNextRootViewTag;
        mNextRootViewTag += 10;
        mViews.put(tag, rootView);
        return tag;
    }

    public void removeRootView(int rootViewTag) {
        mViews.remove(rootViewTag);
    }

    public View resolveView(int tag) {
        return mViews.get(tag);
    }

    /**
     * Makes the view with the manager named className in the root view's context, gives it the tag
     * as id, sets its props and adds it to the root view.
     */
    @ReactMethod
    @SuppressWarnings("unchecked")
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        ViewManager manager = mViewManagers.get(className);
        if (manager == null) {
            throw new IllegalArgumentException("No ViewManager registered for " + className);
        }
        ViewGroup root = (ViewGroup) mViews.get(rootViewTag);
        View view = manager.createView(new ThemedReactContext(getReactApplicationContext(), root.getContext()));
        view.setId(tag);
        mViews.put(tag, view);
        mManagerOfView.put(tag, manager);
        if (props != null) {
            manager.updateProperties(view, props);
        } else {
            manager.onAfterUpdateTransaction(view);
        }
        root.addView(view);
        Log.d(TAG, "created view " + tag + " " + className + " in root " + rootViewTag);
    }

    @ReactMethod
    @SuppressWarnings("unchecked")
    public void dispatchViewManagerCommand(int reactTag, int commandId, ReadableArray commandArgs) {
        mManagerOfView.get(reactTag).receiveCommand(mViews.get(reactTag), commandId, commandArgs);
    }

    @ReactMethod
    @SuppressWarnings("unchecked")
    public void dropView(int tag) {
        View view = mViews.remove(tag);
        ViewManager manager = mManagerOfView.remove(tag);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        manager.onDropViewInstance(view);
    }
}
