/*
 * Follows a LeanCloud push from broadcast to notification to JS event. "game-l" is first
 * registered as a game conversation through updateLastMessagesInfoWithConversationIds. Then an
 * LC_PUSH broadcast with channel and JSON data extras is sent, and the posted notification is read
 * from the shadow NotificationManager. Replaying its content intent into the activity must emit
 * SYSTEM_PUSH_MESSAGE carrying the push's gameId.
 */
package com.ixroria.leancloud.receiver;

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
 * A LeanCloud push for a known game room becomes a notification that opens the game room.
 */
@RunWith(RobolectricTestRunner.class)
public class LCPushReceiverTest {
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        chat.close();
    }

    @Test
    public void pushNotifiesAndTheNotificationRoutesToTheGameRoom() throws Exception {
        chat = new ChatTestSupport("l1", "Ann");
        // The room is registered before the push arrives, because only a push for a known game
        // room is expected to notify.
        chat.manager.callNativeMethod("IMViewManager", "updateLastMessagesInfoWithConversationIds",
                ChatTestSupport.ids("game-l", true));

        // setPackage makes the broadcast explicit to this app's own package.
        Intent push = new Intent("com.ixbetia.bristol.LC_PUSH").setPackage(chat.activity.getPackageName());
        push.putExtra("com.avos.avoscloud.Channel", "public");
        // The alert's tags are expected to be stripped in the content text, so "<zp_a>Lions</zp_a>
        // started" shows as "Lions started".
        push.putExtra("com.avos.avoscloud.Data", "{\"title\":\"Kick-off\",\"alert\":\"<zp_a>Lions</zp_a> started\","
                + "\"type\":14,\"gameRoomId\":\"game-l\",\"teamId\":\"team1\",\"gameId\":\"game7\"}");
        chat.activity.sendBroadcast(push);
        ChatTestSupport.idle();

        NotificationManager nm = (NotificationManager) chat.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lions started", shadowOf(notification).getContentText().toString());
        // getSavedIntent returns the intent inside the notification's PendingIntent, and handing
        // it to onNewIntent acts as a tap on the notification.
        chat.activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        ChatTestSupport.idle();
        assertEquals("game7", chat.emitted("SYSTEM_PUSH_MESSAGE").get(0).getString("gameId"));
    }
}
