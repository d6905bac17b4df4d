/*
 * Starts the application and MainActivity from a deep link and checks the start-up as a whole.
 * App.ctx and MainActivity.getActivity expose the instances, and the React instance manager holds
 * the registered native modules and view managers. The link is held back until JS reports it is
 * ready, and only then is it emitted once as OPEN_URL.
 */
package com.ixroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAppAndMainActivityRegistersModulesAndHandsTheDeepLinkToJsOnceReady() {
        // Clears the ready state an earlier test may have left, so the link must wait for
        // jsRuntimeDidReady.
        RNBridgeManagerModule.onDestory();
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.ctx);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zepp://ixroria/startapp/act/team/7"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertSame(activity, MainActivity.getActivity());

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        assertSame(RNBridgeManagerModule.getInstance(), manager.getNativeModule("RNBridgeManager"));
        for (String name : new String[]{"VideoToolsManager", "SNSManager", "ZPAudio", "IMViewManager"}) {
            assertEquals(name, manager.getNativeModule(name).getName());
        }
        for (String name : new String[]{"VideoTools", "ZPVideoCapture", "KTReactVideoView"}) {
            assertEquals(name, manager.getViewManager(name).getName());
        }

        // The link waits for the JS runtime, then goes to JS as OPEN_URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of idling without the ready call must emit nothing.
        assertEquals(0, openUrls(manager).size());
        manager.callNativeMethod("RNBridgeManager", "jsRuntimeDidReady");
        // The held link is delivered through main-looper work after the ready call, so the looper
        // is idled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<JSCall> opened = openUrls(manager);
        assertEquals(1, opened.size());
        // The emitted map's path is the link with its leading segments up to act removed; the link
        // in this test becomes "/team/7".
        assertEquals("/team/7", ((ReadableMap) opened.get(0).args[1]).getString("path"));
    }

    /**
     * Collects every emit call whose event name in args[0] is OPEN_URL, so a duplicate delivery
     * would show up as a second entry.
     */
    private static List<JSCall> openUrls(ReactInstanceManager manager) {
        List<JSCall> calls = new ArrayList<>();
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            if (call.method.equals("emit") && "OPEN_URL".equals(call.args[0])) {
                calls.add(call);
            }
        }
        return calls;
    }
}
