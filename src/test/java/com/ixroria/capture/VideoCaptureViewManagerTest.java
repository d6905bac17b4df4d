/*
 * Mounts the ZPVideoCapture native view through the UIManager as JS would, with a 5-second capture
 * duration and a conversation id. It then checks that a save command writes the clip into the
 * internal video directory and posts one SendEvent for that conversation on EventBus.
 * CaptureActivityTest supplies the frame size, the camera feed and await, so the same copying
 * encoder makes the file exactly ten frames long. Chat collects every SendEvent delivered while it
 * is registered, and is unregistered at the end so later tests on the default bus never feed it.
 */
package com.ixroria.capture;

import static org.junit.Assert.assertEquals;

import android.view.TextureView;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.leancloud.event.SendEvent;
import com.ixroria.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureViewManagerTest {

    /**
     * A subscriber on the default EventBus. EventBus finds the onEvent method by its name, and the
     * list grows by one per SendEvent it receives.
     */
    public static class Chat {
        final List<SendEvent> sent = new ArrayList<>();

        public void onEvent(SendEvent event) {
            sent.add(event);
        }
    }

    @Test
    public void zpVideoCaptureSavesOnCommandForItsConversation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager manager = ((ReactApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(CaptureActivityTest.FRAME_BYTES,
                CaptureActivityTest.FRAME_BYTES, (in, out) -> out.put(in)));
        Chat chat = new Chat();
        EventBus.getDefault().register(chat);
        ReactRootView root = (ReactRootView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);

        WritableMap props = Arguments.createMap();
        props.putInt("captureDuration", 5);
        props.putString("conversationId", "conv-1");
        // 7 is the view's React tag. The same tag resolves the view, addresses the command and
        // drops the view.
        manager.callNativeMethod("UIManager", "createView", 7, "ZPVideoCapture", root.getRootViewTag(), props);
        VideoCaptureView view = (VideoCaptureView) ((UIManagerModule) manager.getNativeModule("UIManager")).resolveView(7);
        CaptureActivityTest.feedCamera((TextureView) view.findViewById(R.id.cameraPreview_textureView));
        // The command is sent only after the view has reported onCaptureStart, so the camera has
        // delivered frames and capture is under way.
        CaptureActivityTest.await(manager, "onCaptureStart");
        // This command, dispatched with an empty argument list, is what produces the onCaptureSave
        // view event awaited below.
        manager.callNativeMethod("UIManager", "dispatchViewManagerCommand", 7, 1, Arguments.createArray());

        // A view event's payload is args[2], after the tag and the event name.
        String url = ((ReadableMap) CaptureActivityTest.await(manager, "onCaptureSave").args[2]).getString("url");
        assertEquals(new File(FileUtil.getVideoInternalDir()), new File(url).getParentFile());
        assertEquals(10 * CaptureActivityTest.FRAME_BYTES, new File(url).length());
        // Exactly one SendEvent must reach the bus for this save, and it must carry the
        // conversation id from the props and the same path JS was given.
        assertEquals(1, chat.sent.size());
        assertEquals("conv-1", chat.sent.get(0).conversationId);
        assertEquals(url, chat.sent.get(0).filePath);

        // Dropping the view must stop capture and send onCaptureStop while it is being torn down.
        manager.callNativeMethod("UIManager", "dropView", 7);
        CaptureActivityTest.await(manager, "onCaptureStop");
        EventBus.getDefault().unregister(chat);
    }
}
