// Stand-in for React Native's BaseJavaModule: base of the Java modules the bridge calls.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
}
