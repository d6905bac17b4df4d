/*
 * A plain holder that pairs an event name and its source module with a React Native map payload.
 * Its fields are public and can be changed.
 */
package com.ixroria;

import com.facebook.react.bridge.ReadableMap;

public class RNBridgeNativeEvent {

    public String event;
    public String fromModule;
    public ReadableMap data;

    public RNBridgeNativeEvent(String event, String fromModule, ReadableMap data) {
        this.event = event;
        this.fromModule = fromModule;
        this.data = data;
    }
}
