/*
 * Subclasses inherit the React lifecycle forwarding and the measured margin; the instance manager
 * is fetched once in onCreate from the application, which must implement ReactApplication.
 */
package com.ixroria;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Base of the native screens that host React Native sub-screens (capture, tagging): they render
 * their ReactRootViews with the app's one ReactInstanceManager, which follows this screen while
 * it is in front. Their windows draw under a translucent navigation bar, so mRightMargin gives
 * the room that bar takes at the right edge (landscape), 0 when it takes none there.
 */
public class KTActivity extends Activity implements DefaultHardwareBackBtnHandler {
    protected ReactInstanceManager mReactInstanceManager;
    protected float mRightMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactInstanceManager = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        Display display = getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        // Real size includes the navigation bar and usable size excludes it; 2340 real minus 2214
        // usable width gives 126, while a bottom bar leaves both equal and gives 0.
        mRightMargin = Math.max(0, real.x - usable.x);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing this as the back handler lets React Native fall back to
        // invokeDefaultOnBackPressed when JavaScript does not consume back.
        mReactInstanceManager.onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactInstanceManager.onHostPause();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls Activity's own handling, skipping any onBackPressed override in a subclass.
        super.onBackPressed();
    }
}
