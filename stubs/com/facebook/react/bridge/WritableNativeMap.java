// Stand-in for React Native's WritableNativeMap: a JS object kept here in a Java map.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    private Object value(String name) {
        if (!mMap.containsKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        return mMap.get(name);
    }

    @Override
    public boolean hasKey(String name) {
        return mMap.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mMap.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) value(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) mMap.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mMap.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> it = mMap.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return it.hasNext();
            }

            @Override
            public String nextKey() {
                return it.next();
            }
        };
    }

    @Override
    public void putNull(String key) {
        mMap.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        mMap.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        mMap.put(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        mMap.putAll(((WritableNativeMap) source).mMap);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WritableNativeMap && mMap.equals(((WritableNativeMap) o).mMap);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
