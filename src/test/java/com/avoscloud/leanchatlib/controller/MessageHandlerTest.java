/*
 * Sets up a session for "n1", loads conversation "team-n", and has "n2" send a text to it. It
 * checks the notification's title and text and the unread count emitted with UPDATE_CONVERSATION.
 * It then delivers the notification's intent to the activity and expects GOTO_CONVERSATION for the
 * same conversation.
 */
package com.avoscloud.leanchatlib.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixroria.leancloud.ChatTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A message for a conversation that is not on screen raises a notification that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void incomingMessageNotifiesAndTheNotificationOpensItsConversation() throws Exception {
        chat = new ChatTestSupport("n1", "Ann");
        chat.manager.callNativeMethod("IMViewManager", "updateLastMessagesInfoWithConversationIds",
                ChatTestSupport.ids("team-n", false));
        ChatTestSupport.idle();

        ChatTestSupport.send("n2", "team-n", ChatTestSupport.text("training moved", "n2", "Bob"));

        NotificationManager nm = (NotificationManager) chat.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's NotificationManager shadow records each posted notification; this takes
        // the first one.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(notification).getContentTitle().toString());
        assertEquals("training moved", shadowOf(notification).getContentText().toString());
        // One message, so the unread count is 1.
        assertEquals(1, chat.emitted("UPDATE_CONVERSATION").get(0).getInt("unread"));

        // getSavedIntent gives the intent the PendingIntent was built from, and the test hands it
        // to onNewIntent, as a tap would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        chat.activity.onNewIntent(open);
        ChatTestSupport.idle();
        assertEquals("team-n", chat.emitted("GOTO_CONVERSATION").get(0).getString("conversationId"));
    }
}
