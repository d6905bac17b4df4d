// Stand-in for React Native's ReadableArray: a JS array handed to Java.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    double getDouble(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
