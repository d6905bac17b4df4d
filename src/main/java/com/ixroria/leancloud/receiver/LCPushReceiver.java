/*
 * Turns a push broadcast into a system notification. The JSON string under the Data extra is
 * parsed into a PushMessage, its game room id is mapped to a local conversation id, and a
 * notification is shown whose intent opens MainActivity with the message attached. Broadcasts
 * without that extra are ignored, and malformed JSON is only logged.
 */
package com.ixroria.leancloud.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.google.gson.Gson;
import com.ixroria.MainActivity;
import com.ixroria.data.DBManager;
import com.ixroria.leancloud.entity.PushMessage;
import com.ixroria.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class receive the LeanCloud PUSH message
 */

public class LCPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("LCPushReceiver", "Get Broadcat");

        try {
            String action = intent.getAction();
            String channel = intent.getExtras() != null
                    ? intent.getExtras().getString("com.avos.avoscloud.Channel") : null;

            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().getString("com.avos.avoscloud.Data") != null) {
                // Parsing into a JSONObject first makes malformed data throw JSONException, caught
                // below, before Gson is reached.
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));

                Log.d("LCPushReceiver", "got action " + action + " on channel " + channel + " with:");
                PushMessage message = new Gson().fromJson(json.toString(), PushMessage.class);
                if (null != message) {
                    // The room id is looked up in the local database, and the result is handed to
                    // the notification together with the push type.
                    Long conversationId = DBManager.getInstance().queryConversationId(
                            message.getGameRoomId());
                    Intent lcpushIntent = new Intent(context, MainActivity.class);
                    // This action and the lcpush_message_data key are what the handler of the
                    // intent must read; the message travels as a Serializable extra.
                    lcpushIntent.setAction("com.ixbetia.bristol.receivedlcpushmsg");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("lcpush_message_data", message);
                    lcpushIntent.putExtras(bundle);
                    NotificationUtils.showNotification(context, message.getTitle(), message.getAlert(), lcpushIntent,
                            conversationId, message.getType());
                }
            }


        } catch (JSONException e) {
            // Only JSONException is caught here; runtime exceptions from Gson or the database
            // lookup propagate out of onReceive.
            Log.d("LCPushReceiver", "JSONException: " + e.getMessage());
        }

    }

}
