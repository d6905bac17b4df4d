/*
 * Supplies React Native with this app's native modules and view managers for the given context;
 * every module except RNBridgeManager, and every view manager, is constructed fresh on each call.
 */
package com.ixroria;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixroria.audio.Audio;
import com.ixroria.capture.VideoCaptureViewManager;
import com.ixroria.sns.SNSManagerModule;
import com.ixroria.video.KTReactVideoViewManager;
import com.ixroria.view.VideoToolsEmptyViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own modules and views: RNBridgeManager (its shared instance is made here),
 * VideoToolsManager, SNSManager, ZPAudio and the VideoTools, ZPVideoCapture and
 * KTReactVideoView view managers.
 */
public class KTReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return Arrays.<NativeModule>asList(
                RNBridgeManagerModule.getInstance(reactContext),
                new RNVideoToolsManagerModule(reactContext),
                new SNSManagerModule(reactContext),
                new Audio(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are declared; the empty list is immutable.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // View managers take no context and are new instances on every call.
        return Arrays.<ViewManager>asList(
                new VideoToolsEmptyViewManager(),
                new VideoCaptureViewManager(),
                new KTReactVideoViewManager());
    }
}
