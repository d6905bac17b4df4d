// Stand-in for React Native's RCTNativeAppEventEmitter: app-wide events sent to JS.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public interface RCTNativeAppEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
}
