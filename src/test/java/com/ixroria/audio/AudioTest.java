/*
 * Exercises voice-clip recording and playback at three levels under Robolectric's media shadows:
 * the ZPAudio native module driven as JS drives it, the AudioPlayer wrapper, and the chat
 * PlayButton. The first test reads the calls the bridge recorded toward JS through find, which
 * scans them in order and returns the first match. ShadowMediaPlayer media info registered per
 * data source sets each clip's duration. The main looper is moved by hand, so completion and
 * preparation callbacks run only when a test idles it.
 */
package com.ixroria.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avoscloud.leanchatlib.view.PlayButton;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.ixroria.leancloud.ChatTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void recordsPlaysAndDeletesAVoiceClipWithItsEvents() throws Exception {
        ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.callNativeMethod("ZPAudio", "startRecording");
        // The volume timer ticks every 200 ms on its own thread.
        ChatTestSupport.waitFor(() -> find(manager, "RCTNativeAppEventEmitter", "emit") != null);
        manager.callNativeMethod("ZPAudio", "stopRecording");
        // The startRecording promise is checked only after stopRecording, so it must have resolved
        // by then at the latest.
        assertTrue(find(manager, "ZPAudio.startRecording", "resolve") != null);
        // find returns the first emit on the list, so this checks that the earliest app event sent
        // during recording was the volume one.
        assertTrue(find(manager, "RCTNativeAppEventEmitter", "emit").args[0].equals("onCurrentAudioVolume"));
        String url = ((ReadableMap) find(manager, "ZPAudio.stopRecording", "resolve").args[0]).getString("url");
        assertTrue(url.endsWith(".aac"));

        // The module hands back only a path, so the test creates the file itself. That gives play
        // something to open and gives the later delete something to remove, which makes the final
        // exists check meaningful.
        File clip = new File(url);
        assertTrue(clip.createNewFile());
        // Registers a 1000 ms clip. Idling 1100 ms below moves the clock 100 ms past its end, so
        // the shadow player completes and the module emits onAudioPlayComplete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        manager.callNativeMethod("ZPAudio", "play", url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        List<JSCall> calls = manager.getCurrentReactContext().getJSCalls();
        // The last recorded call is checked rather than the first match, so completion must come
        // after every earlier call to JS.
        assertEquals("onAudioPlayComplete", calls.get(calls.size() - 1).args[0]);

        manager.callNativeMethod("ZPAudio", "delete");
        assertFalse(clip.exists());
    }

    @Test
    public void audioPlayerStartsANewTrackAtItsBeginningAndStopsWhilePreparing() {
        // Every source gets a 4000 ms duration. After 1000 ms of playback the first track is
        // partway in, so a position of 0 after switching shows that the new track starts from its
        // beginning.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioPlayer player = new AudioPlayer();
        player.setAudioSource("/voice-1.aac");
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        player.setAudioSource("/voice-2.aac");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        // A player call in a state the device refuses fails here too.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            player.setAudioSource("/voice-1.aac");
            // No idle runs between these two calls, so stopPlayback reaches the player before
            // preparation of the new source has finished.
            player.stopPlayback();
        } finally {
            // Cleared in finally, so the stricter behaviour never carries over to later tests in
            // the same JVM, even when a call above throws.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }

    /** A chat voice row whose file can't be opened stops showing as playing, with no crash. */
    @Test
    public void aVoiceClipThatCannotBeOpenedEndsItsPlayButton() {
        // Setting this path as the data source of any shadow player throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/lost.aac"), new IOException("unreadable"));
        PlayButton button = new PlayButton(RuntimeEnvironment.getApplication());
        button.setPath("/lost.aac");
        // No idle follows the click, so the button must already have left its playing state when
        // performClick returns.
        button.performClick();
        assertFalse(button.isPlaying());
    }

    /**
     * Returns the first recorded call to JS that matches both module and method, or null when
     * there is none. Callers test against null for presence, and a later call with the same pair
     * is never returned.
     */
    private static JSCall find(ReactInstanceManager manager, String module, String method) {
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            if (call.module.equals(module) && call.method.equals(method)) {
                return call;
            }
        }
        return null;
    }
}
