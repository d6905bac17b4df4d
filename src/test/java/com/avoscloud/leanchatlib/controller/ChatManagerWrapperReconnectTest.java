/*
 * Drives a chat session through ChatTestSupport: it loads a game room, sends the broadcast a
 * returning Wi-Fi connection produces, and then delivers a message from another user. It checks
 * that both clients are open afterwards and that the room counts exactly one unread message.
 */
package com.avoscloud.leanchatlib.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixroria.leancloud.ChatTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * When the network comes back, every IM client is opened again under its own id, so a game room
 * keeps receiving on its per-room client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatManagerWrapperReconnectTest {
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        chat.close();
    }

    // "k1" and "k1game-o" share a bucket of the client map: reopening them while walking the live
    // map met them again and never ended.
    @Test
    public void reconnectReopensEachClientUnderItsOwnId() throws Exception {
        chat = new ChatTestSupport("k1", "Ann");
        // Loads the room "game-o" through the native call. Every step is followed by idle() before
        // the next one.
        chat.manager.callNativeMethod("IMViewManager", "updateLastMessagesInfoWithConversationIds",
                ChatTestSupport.ids("game-o", true));
        ChatTestSupport.idle();

        // A connected Wi-Fi NetworkInfo, carried in CONNECTIVITY_ACTION the way the platform
        // reports that the network is back.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        chat.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        ChatTestSupport.idle();
        // The message is sent only to the room, so it is counted only if the room's client was
        // reopened.
        ChatTestSupport.send("k2game-o", "game-o", ChatTestSupport.text("we lead", "k2", "Bob"));

        ChatManagerWrapper cmw = ChatManagerWrapper.getInstance();
        // Both the user's client and the per-room client must be open again.
        assertEquals(true, cmw.isIMClientOpened("k1game-o") && cmw.isIMClientOpened("k1"));
        // Exactly one unread message: it must be counted once, neither lost nor counted twice.
        assertEquals(1, cmw.getRoomByConversationId("game-o").getUnreadCount());
    }
}
