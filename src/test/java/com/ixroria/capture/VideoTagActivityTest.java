/*
 * Follows the video-tag review flow. RNBridgeManager.openVideoTagReview starts VideoTagActivity
 * with the clip and its ids, and a React board inside the activity reports a tag back through
 * dispatchNativeEvent. A voice-over is recorded with two taps, and closing the screen returns the
 * tags as the activity result while SAVE_VIDEO_TAG goes to JS. The clip is an empty file that
 * ShadowMediaPlayer gives a 3000 ms duration, and RECORD_AUDIO is granted so the voice-over can
 * record. CaptureActivityTest.await reads the JS event at the end.
 */
package com.ixroria.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoTagActivityTest {

    @Test
    public void openVideoTagReviewTagsTheClipAddsAVoiceOverAndSavesTheTags() throws Exception {
        RNBridgeManagerModule.onDestory();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager manager = ((ReactApplication) main.getApplication()).getReactNativeHost().getReactInstanceManager();
        File clip = new File(main.getCacheDir(), "20260101-10_00_00.mp4");
        assertTrue(clip.createNewFile());
        // The file is empty, so the player's 3000 ms duration comes from this registered info, not
        // from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        WritableMap tagData = Arguments.createMap();
        tagData.putString("videoUrl", clip.getAbsolutePath());
        tagData.putString("mediaId", "media-1");
        tagData.putInt("taggedEventId", 3);
        manager.callNativeMethod("RNBridgeManager", "openVideoTagReview", tagData);
        // The started activity is read from MainActivity, so the module must start
        // VideoTagActivity through that activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoTagActivity.class.getName(), intent.getComponent().getClassName());
        // The event id passed in is 3, but the result below expects 1, the id the board reports.
        // The board's choice therefore replaces the one given at open.
        assertEquals(3, intent.getIntExtra("taggedEventId", 0));
        VideoTagActivity activity = Robolectric.buildActivity(VideoTagActivity.class, intent).setup().get();

        // The RN board tags a goal by Ann.
        activity.findViewById(R.id.tag_button).performClick();
        // The tag button's click opens this board, a ReactRootView running the VideoTagging JS
        // app.
        ReactRootView board = (ReactRootView) activity.findViewById(R.id.white_board);
        assertEquals("VideoTagging", board.getJSModuleName());
        WritableArray users = Arguments.createArray();
        users.pushString("user-1");
        WritableMap done = Arguments.createMap();
        done.putInt("taggedEventId", 1);
        done.putArray("taggedUserIds", users);
        done.putString("taggedUserNames", "Ann");
        // The event is addressed by its name and by the board's module name. Its payload carries
        // the new event id, the tagged user ids and the display names.
        manager.callNativeMethod("RNBridgeManager", "dispatchNativeEvent", "onTagDone", "VideoTagging", done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The payload carries no title, so the button text joins a label the activity derives for
        // event id 1 with taggedUserNames, separated by a comma and a space.
        assertEquals("Goal, Ann", ((TextView) activity.findViewById(R.id.tag_button)).getText().toString());
        // The closed board's React app is unmounted, so the instance manager no longer holds it.
        assertNull(((UIManagerModule) manager.getNativeModule("UIManager")).resolveView(board.getRootViewTag()));

        // A voice-over: the first tap records, the second keeps it.
        TextView audioButton = (TextView) activity.findViewById(R.id.audio_button);
        audioButton.performClick();
        audioButton.performClick();
        // After the second tap, the button shows the saved-voice-over string from resources.
        assertEquals(activity.getString(R.string.tag_audio_saved), audioButton.getText().toString());
        activity.findViewById(R.id.close_button).performClick();

        // The result is checked right after the close click with no idle, so setting it must
        // happen within the click.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("taggedEventId", 0));
        // The user ids come back as an ArrayList extra equal to the single id pushed from JS.
        assertEquals(Collections.singletonList("user-1"), result.getStringArrayListExtra("taggedUserIds"));
        String voiceOver = result.getStringExtra("taggedAudio");
        // The voice-over path is generated, so only its .aac suffix is fixed.
        assertTrue(voiceOver.endsWith(".aac"));
        // The JS payload must carry the clip path and mediaId given at open together with the same
        // voice-over path. The review keeps its input data all the way to the save.
        ReadableMap saved = (ReadableMap) CaptureActivityTest.await(manager, "SAVE_VIDEO_TAG").args[1];
        assertEquals(clip.getAbsolutePath(), saved.getString("videoUrl"));
        assertEquals(voiceOver, saved.getString("taggedAudio"));
        assertEquals("media-1", saved.getString("mediaId"));
    }
}
