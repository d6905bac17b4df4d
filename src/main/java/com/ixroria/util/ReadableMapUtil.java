/*
 * Null-tolerant readers for React Native ReadableMap values. Each returns the value under a key,
 * or a default when the map or name is null or the key is missing. The numeric and boolean readers
 * also fall back when the value is JS null, while the string, map and array readers do not check
 * for that.
 */
package com.ixroria.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;

public class ReadableMapUtil {


    public static ReadableMap getMap(ReadableMap readableMap, String name) {

        if (readableMap != null && name != null && readableMap.hasKey(name)) {
            return readableMap.getMap(name);
        }

        return null;
    }

    public static String getString(ReadableMap readableMap, String name) {
        return getString(readableMap, name, null);
    }
    public static String getString(ReadableMap readableMap, String name, String defaultStr) {

        if (readableMap != null && name != null && readableMap.hasKey(name)) {
            return readableMap.getString(name);
        }

        return defaultStr;
    }

    public static int getInt(ReadableMap readableMap, String name) {
        // Integer.MIN_VALUE is returned as the marker for a missing or null value.
        return getInt(readableMap, name, Integer.MIN_VALUE);
    }

    public static int getInt(ReadableMap readableMap, String name, int defaultValue) {

        if (readableMap != null && name != null && readableMap.hasKey(name) && !readableMap.isNull(name)) {
            return readableMap.getInt(name);
        }
        return defaultValue;
    }

    public static boolean getBoolean(ReadableMap readableMap, String name, boolean defaultValue) {

        if (readableMap != null && name != null && readableMap.hasKey(name) && !readableMap.isNull(name)) {
            return readableMap.getBoolean(name);
        }
        return defaultValue;
    }

    public static double getDouble(ReadableMap readableMap, String name, double defaultValue) {

        if (readableMap != null && name != null && readableMap.hasKey(name) && !readableMap.isNull(name)) {
            return readableMap.getDouble(name);
        }
        return defaultValue;
    }

    // 只获取是String的数组
    public static String[] getStringArray(ReadableMap readableMap, String name) {


        // Each element is read with getString, so the array is expected to hold only strings. An
        // absent key gives null, and an empty array gives a zero-length result.
        if(readableMap != null && name != null && readableMap.hasKey(name)){

            ReadableArray ra  = readableMap.getArray(name);

            if (ra != null) {
                int size = ra.size();
                String[] result = new String[size];
                for (int i = 0; i < size; i++) {
                    result[i] = ra.getString(i);
                }
                return result;
            }

        }

        return null;
    }

    public static ReadableArray getReadableArray(ReadableMap readableMap, String name){
        return getReadableArray(readableMap, name, false);
    }

    public static ReadableArray getReadableArray(ReadableMap readableMap, String name, boolean force){

        if(readableMap != null && name != null && readableMap.hasKey(name)){

            return readableMap.getArray(name);

        }

        // With force, a missing key yields a new empty array instead of null, so callers can call
        // size() without a null check.
        if(force == false){
            return null;
        }

        // 强制返回对象，防止空指针
        return new WritableNativeArray();
    }

}
