/*
 * Robolectric tests that drive the KTReactVideoView native component the way React Native's JS
 * side would, through UIManager calls on the app's ReactInstanceManager: createView,
 * dispatchViewManagerCommand and dropView. Each call is followed by an idle of the main looper, so
 * the queued UI work and the fake MediaPlayer time run before the next check. ShadowMediaPlayer
 * stands in for real decoding, with a duration set per data source, so the timing of play, end and
 * repeat follows the looper clock. Results are read back from the KTVideoView found inside the
 * created view and from the receiveEvent calls recorded on the React context.
 */
package com.ixroria.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.danikula.videocache.HttpProxyCacheServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.video.proxy.ProxyMananger;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KTReactVideoViewManagerTest {

    @Test
    public void playsTheSourceWithItsVoiceOverTakesCommandsAndSendsItsEvents() throws Exception {
        // setup() takes the activity through create, start and resume, so the React root view is
        // already the first child of the content view when it is looked up below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        File video = new File(activity.getCacheDir(), "clip.mp4");
        File voice = new File(activity.getCacheDir(), "voice.aac");
        // The files stay empty; only their paths matter, because the shadow player takes its
        // durations from the MediaInfo registered for each path.
        assertTrue(video.createNewFile() && voice.createNewFile());
        // MediaInfo(4000, 0) makes the video last 4000 ms and prepare with no delay; the
        // voice-over lasts 6000 ms, so the video always ends first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ReactInstanceManager manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        WritableMap source = Arguments.createMap();
        source.putString("videoUrl", video.getAbsolutePath());
        source.putString("audioUrl", voice.getAbsolutePath());
        WritableMap props = Arguments.createMap();
        props.putMap("source", source);
        props.putBoolean("paused", false);
        props.putBoolean("repeat", true);
        // Tag 42 is the React view tag for the new view; the events helper filters on 42 too, so
        // it only works with this tag.
        manager.callNativeMethod("UIManager", "createView", 42, "KTReactVideoView", root.getRootViewTag(), props);
        shadowOf(Looper.getMainLooper()).idle();
        // The KTVideoView is looked up by R.id.video_view under the view that UIManager resolves
        // for tag 42.
        KTVideoView videoView = (KTVideoView) ((UIManagerModule) manager.getNativeModule("UIManager")).resolveView(42).findViewById(R.id.video_view);
        assertTrue(videoView.isPlaying());
        // args[2] is the event payload, after the tag and the event name; the duration is in
        // seconds, so the 4000 ms MediaInfo shows up as 4.0.
        assertEquals(4.0, ((ReadableMap) events(manager, "onVideoLoad").get(0).args[2]).getDouble("duration"), 0);

        WritableArray seconds = Arguments.createArray();
        seconds.pushDouble(1.5);
        // Command 2 with [1.5] seeks to 1.5 s, which the player reports as 1500 ms.
        manager.callNativeMethod("UIManager", "dispatchViewManagerCommand", 42, 2, seconds);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, videoView.getCurrentPosition());

        // The video ends first; with repeat on it starts again only when the voice-over ends too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // After 2600 ms the video is at 1500 + 2600 = 4100 ms, past its 4000 ms end, so exactly
        // one onVideoEnd has been sent and the video stays stopped while the voice-over still
        // runs.
        assertEquals(1, events(manager, "onVideoEnd").size());
        assertFalse(videoView.isPlaying());
        // 3500 ms more makes 6100 ms of looper time since playback began, past the voice-over's
        // 6000 ms even if the seek did not move it, so repeat starts the video again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(videoView.isPlaying());

        // Command 1 is sent with no arguments; afterwards the position must be 0.
        manager.callNativeMethod("UIManager", "dispatchViewManagerCommand", 42, 1, Arguments.createArray());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, videoView.getCurrentPosition());

        // A dropped view stays stopped when the main activity pauses and resumes.
        manager.callNativeMethod("UIManager", "dropView", 42);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void seeksToTheStartWithNoArgumentsAndDropsTheCacheListenerOfAnEarlierSource() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProxyMananger.getInstance(activity.getApplicationContext());
        // Every data source gets 4000 ms with no delay, whatever path the view hands the player
        // for an HTTP source, since that path is not known in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ReactInstanceManager manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Port 0 lets the system pick a free loopback port; the origin answers with 100000 zero
        // bytes and a fixed Content-Length.
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/first.mp4", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[100000]);
            exchange.close();
        });
        origin.start();
        String first = "http://127.0.0.1:" + origin.getAddress().getPort() + "/first.mp4";
        WritableMap source = Arguments.createMap();
        source.putString("videoUrl", first);
        WritableMap props = Arguments.createMap();
        props.putMap("source", source);
        props.putBoolean("paused", false);
        // viewControlType is sent as an explicit null, so the view is also created with a null
        // value for that prop.
        props.putNull("viewControlType");
        manager.callNativeMethod("UIManager", "createView", 43, "KTReactVideoView", root.getRootViewTag(), props);
        // Unlike idle(), idleFor moves the looper clock on by 1000 ms, so the fake player has
        // played at least 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        KTVideoView videoView = (KTVideoView) ((UIManagerModule) manager.getNativeModule("UIManager")).resolveView(43).findViewById(R.id.video_view);
        assertTrue(videoView.getCurrentPosition() >= 1000);
        // A null argument array for command 2 must seek to 0 and not fail.
        manager.callNativeMethod("UIManager", "dispatchViewManagerCommand", 43, 2, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, videoView.getCurrentPosition());

        // Another source, then the view goes: the first source's cache progress no longer reaches it.
        videoView.setSource("http://127.0.0.1:9/second.mp4", null);
        manager.callNativeMethod("UIManager", "dropView", 43);
        HttpProxyCacheServer proxy = ProxyMananger.getInstance(activity).getProxy();
        final boolean[] cached = {false};
        // The test's own listener sets the flag once the first URL's cache reaches 100 percent;
        // the one-element array lets the lambda change it.
        proxy.registerCacheListener((file, url, percent) -> cached[0] |= percent == 100, first);
        // Reading the whole proxied stream makes the proxy fetch and cache all of the first
        // source, which reports progress to every listener still registered for that URL.
        new URL(proxy.getProxyUrl(first)).openStream().readAllBytes();
        // Cache callbacks arrive through the main looper, so it is idled between sleeps; the wait
        // ends at 100 percent or after 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !cached[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        origin.stop(0);
        // A true flag proves progress was delivered, so an absence of log lines below means the
        // view's listener was gone, not that no progress ran.
        assertTrue(cached[0]);
        // A KTVideoView log line containing onCacheAvailable would show that the dropped view
        // still received the first source's progress.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KTVideoView")) {
            assertFalse(item.msg, item.msg.contains("onCacheAvailable"));
        }
    }

    /**
     * Collects, in the order they were made, the receiveEvent calls the React context recorded for
     * view tag 42 with the given event name; only the first test creates tag 42.
     */
    private static List<JSCall> events(ReactInstanceManager manager, String name) {
        List<JSCall> events = new ArrayList<>();
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            if (call.method.equals("receiveEvent") && call.args[0].equals(42) && call.args[1].equals(name)) {
                events.add(call);
            }
        }
        return events;
    }
}
