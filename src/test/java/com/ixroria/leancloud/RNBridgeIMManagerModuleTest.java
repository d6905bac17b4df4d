/*
 * Drives the "IMViewManager" native module through the React instance manager, using the method
 * names and argument lists the JS side uses, then checks what the module emits back or writes into
 * a conversation. Each test builds a ChatTestSupport for one user and seeds conversations with
 * ChatTestSupport.send. It then invokes the module method and waits with idle() or waitFor for
 * queued work to finish. Last, it reads events by name from chat.emitted or reads a conversation's
 * history.
 */
package com.ixroria.leancloud;

import static com.ixroria.leancloud.ChatTestSupport.last;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.R;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The native module "IMViewManager", called as the JS bundle calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class RNBridgeIMManagerModuleTest {
    /**
     * Assigned at the start of every test and closed in tearDown, which calls close without a null
     * check, so a test must create it before anything that can throw.
     */
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void updateLastMessagesInfoSendsEachNewConversationsLastMessage() throws Exception {
        chat = new ChatTestSupport("a1", "Ann");
        ChatTestSupport.send("a2", "team-a", ChatTestSupport.text("see you at 6", "a2", "Bob"));
        ChatTestSupport.send("a2game-a", "game-a", ChatTestSupport.text("3:1 now", "a2", "Bob"));

        // One conversation is flagged false and the other true, so both flag values are covered,
        // and each id is expected to yield exactly one UPDATE_CONVERSATION event.
        WritableMap ids = Arguments.createMap();
        ids.putBoolean("team-a", false);
        ids.putBoolean("game-a", true);
        chat.manager.callNativeMethod("IMViewManager", "updateLastMessagesInfoWithConversationIds", ids);
        // Lets the asynchronous lookups finish before the emitted events are read.
        ChatTestSupport.idle();

        List<ReadableMap> updates = chat.emitted("UPDATE_CONVERSATION");
        assertEquals(2, updates.size());
        // The order of the two updates is not fixed, so the expected text is chosen by id; the
        // format is sender name, colon, text, e.g. Bob and "3:1 now" give "Bob: 3:1 now".
        for (ReadableMap update : updates) {
            assertEquals(update.getString("id").equals("team-a") ? "Bob: see you at 6" : "Bob: 3:1 now", update.getString("text"));
        }
    }

    @Test
    public void triggerGameScoreMessageSendsTheScoreToTheOpenGameRoom() throws Exception {
        chat = new ChatTestSupport("s1", "Ann");
        // Opens chat view 21 as a game room on "game-s", the room the score call below targets.
        chat.mountChat(21, Constants.ROOM_TYPE_GAME, "game-s");

        // "3" and "2" are our and their scores: they must come back as "3:2" in the message text
        // and its first i18n var, and "3" as scoreOurs.
        chat.manager.callNativeMethod("IMViewManager", "triggerGameScoreMessage", "game1", "game-s", "3", "2", "", false, false, "[]");
        ChatTestSupport.idle();

        KTScoreMessage score = (KTScoreMessage) last(ChatTestSupport.history("s2game-s", "game-s"));
        assertEquals("New score: 3:2", score.getMsgText());
        assertEquals("3:2", score.getI18nVars()[0]);
        assertEquals("3", chat.emitted("ON_GAME_STATE_CHANGED").get(0).getString("scoreOurs"));
    }

    @Test
    public void willPlayGameRoomVideoUrlMarksThatVideoPlaying() throws Exception {
        chat = new ChatTestSupport("w1", "Ann");
        final IMView view = chat.mountChat(22, Constants.ROOM_TYPE_GAME, "game-w");
        // A 1024-byte zero-filled file in the cache dir gives the video message a real local path.
        File clip = new File(chat.activity.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write(new byte[1024]);
        out.close();
        KTVideoMessage video = new KTVideoMessage(clip.getPath());
        video.setAttrs(ChatTestSupport.attrs("w2", "Bob"));
        ChatTestSupport.send("w2game-w", "game-w", video);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_chat);
        // Polls until the list holds the one video row, so the play call below has a row to mark.
        ChatTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });

        // The message's file URL is what picks the video to mark as playing.
        chat.manager.callNativeMethod("IMViewManager", "willPlayGameRoomVideoUrl", video.getFileUrl());
        ChatTestSupport.idle();
        // Forces a layout pass so getChildAt(0) returns a bound row.
        ChatTestSupport.layout(view);

        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_video_play).getVisibility());
        assertEquals(video.getFileUrl(), chat.emitted("GAME_ROOM_RECEIVED_NEW_VIDEO").get(0).getString("videoUrl"));
    }
}
