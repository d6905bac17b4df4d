// Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext, registers every package's native modules (by JS name) and view managers (by name), and carries JS's calls into them.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {

    private static final String TAG = "ReactNative";

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private final List<Class<? extends JavaScriptModule>> mJSModules = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;
    private UIManagerModule mUIManager;
    private Activity mResumedActivity;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    /**
     * React Native builds this through ReactInstanceManager.builder(), which also takes a bundle
     * and other options; here only the packages are used, and the developer-support flag is only
     * logged.
     */
    ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = packages;
        Log.d(TAG, "ReactInstanceManager: " + packages.size() + " packages, developer support " + useDeveloperSupport);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Creates the ReactApplicationContext once (here at once, not on a background thread) and
     * asks every package for its modules and view managers.
     */
    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        DisplayMetricsHolder.initDisplayMetrics(mApplication.getResources().getDisplayMetrics());
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // A later module with the same name replaces an earlier one without error; React
                // Native throws unless the new module's canOverrideExistingModule() returns true.
                mNativeModules.put(module.getName(), module);
                Log.d(TAG, "registered module " + module.getName() + " from " + reactPackage.getClass().getName());
            }
            mJSModules.addAll(reactPackage.createJSModules());
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                mViewManagers.put(manager.getName(), manager);
                Log.d(TAG, "registered view manager " + manager.getName() + " from " + reactPackage.getClass().getName());
            }
        }
        mUIManager = new UIManagerModule(context, mViewManagers);
        mNativeModules.put(mUIManager.getName(), mUIManager);
        mCurrentReactContext = context;
        if (mResumedActivity != null) {
            context.onHostResume(mResumedActivity);
        }
    }

    public NativeModule getNativeModule(String jsName) {
        return mNativeModules.get(jsName);
    }

    public ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    /**
     * Calls the @ReactMethod methodName of the module registered as moduleName, as the JS bundle
     * would. A Promise or Callback left out is made here; what it is given goes back to JS as a
     * JSCall on "moduleName.methodName".
     */
    public void callNativeMethod(String moduleName, String methodName, Object... args) {
        createReactContextInBackground();
        NativeModule module = mNativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module registered as " + moduleName);
        }
        // If a name is overloaded, whichever annotated method getMethods() lists first is the one
        // called; React Native rejects two @ReactMethods with one name when it collects a module's
        // methods.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] callArgs = new Object[types.length];
            String caller = moduleName + "." + methodName;
            for (int i = 0; i < types.length; i++) {
                Object arg = i < args.length ? args[i] : null;
                if (arg == null && types[i] == Promise.class) {
                    arg = new JSPromise(mCurrentReactContext, caller);
                } else if (arg == null && types[i] == Callback.class) {
                    arg = new JSCallback(mCurrentReactContext, caller, i);
                } else if (arg instanceof Number) {
                    arg = toNumber((Number) arg, types[i]);
                }
                callArgs[i] = arg;
            }
            Log.d(TAG, "JS -> " + caller);
            try {
                method.invoke(module, callArgs);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error in " + caller, e.getCause());
            }
            return;
        }
        throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName);
    }

    private static Object toNumber(Number n, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        }
        return n;
    }

    int attachRootView(ReactRootView rootView) {
        createReactContextInBackground();
        int tag = mUIManager.addRootView(rootView);
        mCurrentReactContext.callJS(new JSCall("AppRegistry", "runApplication",
                new Object[]{rootView.getJSModuleName(), tag, rootView.getLaunchOptions()}));
        return tag;
    }

    void detachRootView(ReactRootView rootView) {
        if (mCurrentReactContext == null) {
            return;
        }
        mUIManager.removeRootView(rootView.getRootViewTag());
        mCurrentReactContext.callJS(new JSCall("AppRegistry", "unmountApplicationComponentAtRootTag",
                new Object[]{rootView.getRootViewTag()}));
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mResumedActivity = activity;
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause() {
        mResumedActivity = null;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public void onHostDestroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy();
        }
    }

    /**
     * Modules are dropped without being told; React Native's destroy tears down the catalyst
     * instance, which calls each module's onCatalystInstanceDestroy().
     */
    void destroy() {
        Log.d(TAG, "ReactInstanceManager destroyed");
        mCurrentReactContext = null;
        mNativeModules.clear();
        mViewManagers.clear();
    }

    /**
     * JS is told of the back press; no bundle runs here to handle it, so the activity's default
     * runs.
     */
    public void onBackPressed() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.callJS(new JSCall("RCTDeviceEventEmitter", "emit", new Object[]{"hardwareBackPress", null}));
        }
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    private static class JSPromise implements Promise {
        private final ReactContext mContext;
        private final String mCaller;

        JSPromise(ReactContext context, String caller) {
            mContext = context;
            mCaller = caller;
        }

        @Override
        public void resolve(Object value) {
            mContext.callJS(new JSCall(mCaller, "resolve", new Object[]{value}));
        }

        @Override
        public void reject(String code, String message) {
            mContext.callJS(new JSCall(mCaller, "reject", new Object[]{code, message}));
        }

        @Override
        public void reject(String code, Throwable e) {
            mContext.callJS(new JSCall(mCaller, "reject", new Object[]{code, e.getMessage()}));
        }

        @Override
        public void reject(Throwable e) {
            // The code reaches JS as null; React Native's promise fills in its default error code
            // instead.
            mContext.callJS(new JSCall(mCaller, "reject", new Object[]{null, e.getMessage()}));
        }

        @Override
        public void reject(String message) {
            mContext.callJS(new JSCall(mCaller, "reject", new Object[]{null, message}));
        }
    }

    private static class JSCallback implements Callback {
        private final ReactContext mContext;
        private final String mCaller;
        private final int mIndex;

        JSCallback(ReactContext context, String caller, int index) {
            mContext = context;
            mCaller = caller;
            mIndex = index;
        }

        @Override
        public void invoke(Object... args) {
            // Each call goes to JS again; React Native's callback throws when native code invokes
            // it a second time.
            mContext.callJS(new JSCall(mCaller, "callback" + mIndex, args));
        }
    }
}
