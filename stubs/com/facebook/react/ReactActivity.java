// Stand-in for React Native's ReactActivity: shows a ReactRootView for getMainComponentName() and hands the activity's life to the ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public abstract class ReactActivity extends Activity implements DefaultHardwareBackBtnHandler {

    private ReactRootView mReactRootView;

    protected abstract String getMainComponentName();

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactRootView = new ReactRootView(this);
        mReactRootView.startReactApplication(getReactInstanceManager(), getMainComponentName(), null);
        setContentView(mReactRootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactInstanceManager().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactInstanceManager().onHostDestroy();
        // The JS runtime lives as long as the main activity: its end ends the runtime.
        ((ReactApplication) getApplication()).getReactNativeHost().clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the activity's own handling runs; React Native's ReactActivity also passes the
        // result on to the ReactInstanceManager.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the activity sees the intent; React Native's ReactActivity hands it to the
        // ReactInstanceManager when one exists.
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        getReactInstanceManager().onBackPressed();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
