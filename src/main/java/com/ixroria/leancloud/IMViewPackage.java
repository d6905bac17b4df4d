/*
 * Creates the chat's native module and its view manager each time React Native builds a context.
 * It adds no JS modules of its own.
 */
package com.ixroria.leancloud;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the chat with React Native: the native module "IMViewManager" and the view "IMView".
 */
public class IMViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module on each call, bound to the context passed in.
        return Arrays.<NativeModule>asList(new RNBridgeIMManagerModule(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return new ArrayList<>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view manager is built without the context, unlike the module.
        return Arrays.<ViewManager>asList(new IMViewManager());
    }
}
