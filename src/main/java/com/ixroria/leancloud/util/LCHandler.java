/*
 * Runs IM setup work on the looper it is built with. What 1 hands the client id, conversation id
 * and callback of an AVClientMsgObject to ChatManagerWrapper.putChatManager; what 2 joins the
 * AVIMConversation in obj. A failed join posts the same what 2 message again two seconds later,
 * with no retry limit, so it repeats until a join succeeds.
 */
package com.ixroria.leancloud.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.ixroria.leancloud.ReOpenAVClientCallback;
import com.ixroria.util.LogUtil;

public class LCHandler extends Handler {

    private String TAG = LCHandler.class.getSimpleName();

    public LCHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // A message whose obj has another type is dropped without logging.
                if (msg.obj instanceof AVClientMsgObject) {
                    AVClientMsgObject object = (AVClientMsgObject) msg.obj;
                    ChatManagerWrapper.getInstance().putChatManager(object.mClientId, object.mConversationId,
                            object.mReCallback);
                }
                break;
            case 2:
                // join conversation
                if (msg.obj instanceof AVIMConversation) {
                    final AVIMConversation avimConversation = (AVIMConversation) msg.obj;
                    if (avimConversation != null) {
                        avimConversation.join(new AVIMConversationCallback() {
                            @Override
                            public void done(AVIMException e) {
                                if (e == null) {
                                    LogUtil.d(TAG, "testlcim join success = " + avimConversation.getConversationId());
                                } else {
                                    e.printStackTrace();
                                    LogUtil.d(TAG, "testlcim join fail = " + avimConversation.getConversationId());
                                    // The retry carries the same conversation through this
                                    // handler's own queue, so it runs on the same looper after the
                                    // delay.
                                    Message msgNew = obtainMessage(2);
                                    msgNew.obj = avimConversation;
                                    sendMessageDelayed(msgNew, 2 * 1000);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Payload for what 1; it has no constructor, so the fields stay null until the sender fills
     * them in.
     */
    public static class AVClientMsgObject {
        public String mClientId;
        public String mConversationId;
        public ReOpenAVClientCallback mReCallback;
    }
}
