package com.ixroria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (mvn -o test -Dtest=Launcher -Drobolectric.logging=stdout [-Dstart.url=zepp://ixroria/startapp/act/...]):
 * Robolectric creates App from the manifest and starts MainActivity (by the deep link if given),
 * then this does what the JS bundle does first, RNBridgeManager.jsRuntimeDidReady(), and prints
 * what comes back to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        RNBridgeManagerModule.onDestory();
        App app = (App) RuntimeEnvironment.getApplication();
        String url = System.getProperty("start.url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("started " + app.getClass().getName() + " and " + activity.getClass().getName());

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        manager.callNativeMethod("RNBridgeManager", "jsRuntimeDidReady");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            System.out.println("to JS: " + call);
        }
    }
}
