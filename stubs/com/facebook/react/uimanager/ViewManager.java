// Stand-in for React Native's ViewManager: makes a native view for JS, sets its @ReactProp props and runs its commands.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        addEventEmitters(reactContext, view);
        return view;
    }

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    public void onDropViewInstance(T view) {
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /**
     * Hands each prop to the setter whose @ReactProp has its name (a JS null gives the setter's
     * default), then ends the batch with onAfterUpdateTransaction.
     */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            String name = prop.name();
            Class<?> type = method.getParameterTypes()[1];
            boolean isNull = props.isNull(name);
            Object value;
            if (type == boolean.class) {
                value = isNull ? prop.defaultBoolean() : props.getBoolean(name);
            } else if (type == int.class) {
                value = isNull ? 0 : props.getInt(name);
            } else if (type == float.class) {
                value = isNull ? 0f : (float) props.getDouble(name);
            } else if (type == double.class) {
                value = isNull ? 0d : props.getDouble(name);
            } else if (type == String.class) {
                value = props.getString(name);
            } else if (type == ReadableArray.class) {
                value = props.getArray(name);
            } else {
                value = props.getMap(name);
            }
            try {
                method.invoke(this, view, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error setting prop " + name + " of " + getName(), e.getCause());
            }
        }
        onAfterUpdateTransaction(view);
    }
}
