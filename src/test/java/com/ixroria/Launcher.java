/*
 * A runnable entry point rather than a check: it asserts nothing and prints the started classes,
 * an optional update prompt's text and install URI, and every call made to JS. It reaches the
 * update flow only when a check URL is given.
 */
package com.ixroria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.ixbetia.updatehelper.DownLoadService;
import com.ixbetia.updatehelper.R;
import com.ixbetia.updatehelper.ui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start (mvn -B test -Dtest=Launcher -Drobolectric.logging=stdout [-Dstart.url=zepp://ixroria/startapp/act/...]):
 * Robolectric creates App from the manifest and starts MainActivity (by the deep link if given),
 * then this does what the JS bundle does first, RNBridgeManager.jsRuntimeDidReady(), and prints
 * what comes back to JS. With -Dupdatehelper.check_url=... (an update server), it then checks for
 * an update as the settings screen does, RNBridgeManager.checkUpdate(), and plays the user and the
 * host on the prompt: its download button, the download service, the install.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws InterruptedException {
        // Clears the module's state from earlier runs in this JVM, so the ready call below is the
        // first one.
        RNBridgeManagerModule.onDestory();
        App app = (App) RuntimeEnvironment.getApplication();
        String url = System.getProperty("start.url");
        // Without start.url, the activity starts as a launcher icon tap would start it.
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("started " + app.getClass().getName() + " and " + activity.getClass().getName());

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        manager.callNativeMethod("RNBridgeManager", "jsRuntimeDidReady");
        // Four seconds of idling let a held link, the daily check and other delayed start-up work
        // run before the calls are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        if (System.getProperty("updatehelper.check_url") != null) {
            checkUpdate(app, manager);
        }
        // The printout includes the answers from checkUpdate when the update flow ran.
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            System.out.println("to JS: " + call);
        }
    }

    private void checkUpdate(App app, ReactInstanceManager manager) throws InterruptedException {
        // Storage permission lets the download write the APK; clearing started activities makes
        // the prompt the first activity found afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).clearNextStartedActivities();
        manager.callNativeMethod("RNBridgeManager", "checkUpdate");
        Intent prompt = null;
        // Polls up to 500 times at 10 ms; no prompt means no newer release or a failed check, and
        // the method then returns quietly.
        for (int i = 0; i < 500 && prompt == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadowOf(app).getNextStartedActivity();
        }
        if (prompt == null) {
            return;
        }
        Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("update prompt: " + ((TextView) dialog.findViewById(R.id.md_title)).getText()
                + " / " + ((TextView) dialog.findViewById(R.id.md_message)).getText());
        dialog.findViewById(R.id.md_positive).performClick();
        // A new latest dialog means the mobile-data confirmation opened instead of the download
        // starting.
        if (ShadowDialog.getLatestDialog() != dialog) {
            // Not on Wi-Fi: the user confirms the download over mobile data.
            ShadowDialog.getLatestDialog().findViewById(R.id.md_positive).performClick();
        }
        Intent download = shadowOf(app).getNextStartedService();
        // handleIntent runs the whole download on the test thread before the install is read.
        Robolectric.buildIntentService(DownLoadService.class, download).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent's data is the Uri of the downloaded APK.
        System.out.println("install: " + shadowOf(app).getNextStartedActivity().getData());
    }
}
