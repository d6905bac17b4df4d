/*
 * Checks that score, video-tag and system messages arriving in a game conversation from another
 * user reach JS. The conversation is first registered as a game room. Each message gets sender
 * attrs plus its own keys and is sent into "game-m" from m2. Then ON_GAME_STATE_CHANGED,
 * VIDEO_TAG_UPDATED and UPDATED_GAME_BANNER must each carry a value taken from their message.
 */
package com.ixroria.leancloud.util;

import static org.junit.Assert.assertEquals;

import com.ixroria.leancloud.ChatTestSupport;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * The handlers login registers turn incoming score, video-tag and system messages into JS events.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerRegisterTest {
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void incomingScoreTagAndSystemMessagesReachJS() throws Exception {
        chat = new ChatTestSupport("m1", "Ann");
        // Marked true as a game conversation, so the module knows "game-m" before the messages
        // arrive.
        chat.manager.callNativeMethod("IMViewManager", "updateLastMessagesInfoWithConversationIds",
                ChatTestSupport.ids("game-m", true));

        KTScoreMessage score = new KTScoreMessage();
        Map<String, Object> attrs = ChatTestSupport.attrs("m2", "Bob");
        // The conversation id key ties the score to "game-m"; scoreOurs "4" must come back
        // unchanged as a string.
        attrs.put(KTScoreMessage.KEY_GAMECONVERSATIONID, "game-m");
        attrs.put(KTScoreMessage.KEY_SCOREOURS, "4");
        score.setAttrs(attrs);
        ChatTestSupport.send("m2game-m", "game-m", score);
        KTVideoTagMessage tag = new KTVideoTagMessage();
        // A fresh attrs map per message keeps one message's keys out of the next message's attrs.
        attrs = ChatTestSupport.attrs("m2", "Bob");
        attrs.put(KTVideoTagMessage.VIDEO_URL, "http://files/v5");
        attrs.put(KTVideoTagMessage.TAGGED_EVENT_ID, 2);
        // The tagged list holds m1, the logged-in user, and the event must carry it as a string
        // array.
        attrs.put(KTVideoTagMessage.TAGGED_USERIDS, Arrays.asList("m1"));
        tag.setAttrs(attrs);
        ChatTestSupport.send("m2game-m", "game-m", tag);
        KTSystemMessage system = new KTSystemMessage();
        attrs = ChatTestSupport.attrs("m2", "Bob");
        attrs.put("gameId", "game7");
        // An int type that must come back as an int (14) in UPDATED_GAME_BANNER.
        attrs.put("type", 14);
        system.setAttrs(attrs);
        ChatTestSupport.send("m2game-m", "game-m", system);

        assertEquals("4", chat.emitted("ON_GAME_STATE_CHANGED").get(0).getString("scoreOurs"));
        assertEquals("m1", chat.emitted("VIDEO_TAG_UPDATED").get(0).getArray("taggedUserIds").getString(0));
        assertEquals(14, chat.emitted("UPDATED_GAME_BANNER").get(0).getInt("type"));
    }
}
