/*
 * Drives the highlight-capture screen end to end. RNBridgeManager.openHighlightCapture starts
 * CaptureActivity, and the test fakes a location fix, a preference and an H.264 encoder. It then
 * feeds ten preview frames and reads the QUICK_CAPTURE_RESLUT event and the sidecar file written
 * next to the video. feedCamera, idleAll and await are shared with the other capture tests:
 * feedCamera plays the camera, idleAll advances the main looper and the encoder thread, and await
 * polls the recorded JS calls between idles. Because the choreographer is paused, main-thread time
 * moves only as these helpers move it.
 */
package com.ixroria.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.TextureView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.util.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    // Robolectric's camera previews at 640x480 NV21.
    static final int FRAME_BYTES = 640 * 480 * 3 / 2;

    @Test
    public void openHighlightCaptureSavesTheLastSecondsWithTheirSidecar() throws Exception {
        RNBridgeManagerModule.onDestory();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager manager = ((ReactApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager();
        // The device: a network fix, the guide seen before, an encoder taking whole preview frames.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        main.getSharedPreferences("capture.CaptureActivity", Context.MODE_PRIVATE).edit().putBoolean("highlight_guide", true).commit();
        // FRAME_BYTES is 640*480 luma bytes plus a half-size chroma plane: 307200 + 153600 =
        // 460800. The encoder's input and output buffers are each one frame long, and its codec
        // copies input to output unchanged, so the saved file's size is the frame count times
        // FRAME_BYTES.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        // The film strip rolls forever; layout and animation frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);

        // Passes a duration of 3, then a boolean and null. Only the duration is checked, on the
        // intent that gets started.
        manager.callNativeMethod("RNBridgeManager", "openHighlightCapture", 3, true, null);
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("duration", 0));
        // Robolectric only records the start and does not launch the activity, so the test builds
        // CaptureActivity itself from the same intent.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A press before the preview has a surface fails to save; once the animation ends, the
        // button takes presses again.
        activity.findViewById(R.id.btnCapture).performClick();
        // A hundred idleAll rounds move the main clock about 2 s (100 × 20 ms). That time lets the
        // failed first press and its animation play out before the button is checked.
        for (int i = 0; i < 100; i++) {
            idleAll();
        }
        assertTrue(activity.findViewById(R.id.btnCapture).isEnabled());
        feedCamera((TextureView) activity.findViewById(R.id.cameraPreview_textureView));
        activity.findViewById(R.id.btnCapture).performClick();

        // The event's name is in args[0] and its payload in args[1].
        ReadableMap result = (ReadableMap) await(manager, "QUICK_CAPTURE_RESLUT").args[1];
        File video = new File(result.getString("localPath"));
        assertTrue(result.getBoolean("isSuccess"));
        // The clip lands in the local video directory, not in the internal one that ZPVideoCapture
        // uses.
        assertEquals(new File(FileUtil.getVideoLocalDir()), video.getParentFile());
        // Ten frames of 460800 bytes pass through the copying encoder, so the file must be exactly
        // 4608000 bytes, with no frame dropped or added.
        assertEquals(10 * FRAME_BYTES, video.length());
        // The sidecar takes the video's full name with .meta appended and holds the location fix
        // as JSON.
        JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(video + ".meta").toPath())));
        assertEquals(31.2, meta.getDouble("latitude"), 1e-9);
        assertEquals(121.5, meta.getDouble("longitude"), 1e-9);
    }

    /**
     * Plays the display and the camera: the preview gets its surface, then ten frames arrive.
     */
    static Capture feedCamera(TextureView preview) {
        // The preview's surface-texture listener is the Capture object itself, so its display and
        // camera callbacks can be called directly.
        Capture capture = (Capture) preview.getSurfaceTextureListener();
        // The 640x480 surface matches the frame size that FRAME_BYTES assumes.
        capture.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        for (int i = 0; i < 10; i++) {
            // The frames are all zero bytes. Only their count and size are checked, through the
            // file length.
            capture.onPreviewFrame(new byte[FRAME_BYTES], null);
            // Idling after each frame lets both the main looper and the encoder thread handle it
            // before the next frame arrives.
            idleAll();
        }
        return capture;
    }

    /**
     * Runs what is due on the main thread within a frame or so, then what is queued on the
     * encoder's thread.
     */
    static void idleAll() {
        // Each call moves the main clock by 20 ms, so with the choreographer paused, only the
        // frame callbacks due within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The encoder thread is found by name, and a looper whose thread has ended is skipped.
            if (looper.getThread().getName().equals("CircularEncoder") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Waits for the named call from Java to JS (an app event or a view event), idling the loopers.
     */
    static JSCall await(ReactInstanceManager manager, String name) throws InterruptedException {
        // At most 500 rounds, each one idleAll and a 10 ms real sleep. That is about 5 s of wall
        // time and 10 s of main-looper time before the AssertionError.
        for (int i = 0; i < 500; i++) {
            idleAll();
            for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
                // App events carry their name in args[0]. View events carry the view tag in
                // args[0] and the name in args[1], so both positions are tried, and the length
                // check covers calls with a single argument.
                if (name.equals(call.args[0]) || (call.args.length > 1 && name.equals(call.args[1]))) {
                    return call;
                }
            }
            // The real sleep gives the encoder and other background threads time to post their
            // results back.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " sent to JS");
    }
}
