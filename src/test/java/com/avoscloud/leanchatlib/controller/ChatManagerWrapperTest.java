/*
 * Checks end to end that a text message from one client of a conversation reaches another client
 * of it. Two clients join "team1", u1 sends, and the test waits until both the send callback and
 * an EventBus ImTypeMessageEvent have arrived. It then checks that the send reported no error, and
 * that the event carries the conversation id, the text, and the sender name given to setUserInfo.
 */
package com.avoscloud.leanchatlib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avoscloud.leanchatlib.event.ImTypeMessageEvent;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.util.IMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerWrapperTest {
    private final List<ImTypeMessageEvent> mReceived = new ArrayList<>();

    /**
     * EventBus calls public methods named onEvent on registered objects, chosen by the event's
     * type.
     */
    public void onEvent(ImTypeMessageEvent event) {
        mReceived.add(event);
    }

    @Test
    public void twoClientsOfOneConversationExchangeATextMessage() throws Exception {
        final ChatManagerWrapper cmw = ChatManagerWrapper.getInstance();
        cmw.setUserInfo("u1", "Ann", "a.png");
        cmw.putChatManager("u1", "team1");
        cmw.putChatManager("u2", "team1");
        EventBus.getDefault().register(this);
        waitFor(() -> cmw.isIMClientOpened("u1") && cmw.isIMClientOpened("u2"));

        final KTTextMessage msg = new KTTextMessage();
        msg.setText("hello");
        // Attributes come from IMUtils; the last assertion reads the sender's name back out of the
        // received message.
        msg.setAttrs(IMUtils.getCommonAVIMMessageAttrs());
        final List<AVIMException> sent = new ArrayList<>();
        cmw.getConversation("u1", "team1").sendMessage(msg, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // A null exception means the send succeeded. It is kept so the assertion runs on
                // the test thread.
                sent.add(e);
            }
        });
        waitFor(() -> !sent.isEmpty() && !mReceived.isEmpty());
        EventBus.getDefault().unregister(this);
        assertNull(sent.get(0));

        ImTypeMessageEvent event = mReceived.get(0);
        assertEquals("team1", event.conversation.getConversationId());
        assertEquals("hello", ((KTTextMessage) event.message).getText());
        assertEquals("Ann", IMUtils.getSimpleUserInfo(event.message).getUserName());
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, idling the main looper on each round so callbacks
     * posted there can run. The final assertTrue fails the test if the condition never became
     * true.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
