/*
 * Hands React Native the one ImagePickerModule and keeps a reference to it so activity code can
 * forward results to the module. The reference is set only once createNativeModules has run;
 * before that, getModuleInstance returns null.
 */
package com.ixroria.imagepicker;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ImagePickerModule and keeps the instance, which MainActivity feeds with results.
 */
public class ImagePickerPackage implements ReactPackage {
    private ImagePickerModule mModuleInstance;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each time the bridge builds modules, a new instance replaces the previous reference, so
        // getModuleInstance always returns the module of the latest context.
        mModuleInstance = new ImagePickerModule(reactContext);
        return Collections.<NativeModule>singletonList(mModuleInstance);
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public ImagePickerModule getModuleInstance() {
        return mModuleInstance;
    }
}
