// Stands in for LeanCloud's IM conversation (com.avos.avoscloud.im.v2.AVIMConversation): send, history and join against the in-process server.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMSingleMessageQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMFileMessage;

import java.util.List;

public class AVIMConversation {
    public static final int TRANSIENT_MESSAGE_FLAG = 0x10;
    private static final int NOT_OPENED = 4101;

    private final AVIMClient mClient;
    private final String mConversationId;

    AVIMConversation(AVIMClient client, String conversationId) {
        mClient = client;
        mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    /**
     * join only records the client in the local server; no AVIMConversationEventHandler method is
     * called, whereas LeanCloud notifies the conversation's members when a client joins.
     */
    public void join(final AVIMConversationCallback callback) {
        AVIMException error = notOpened();
        if (error == null) {
            LocalIMServer.addMember(mConversationId, mClient.getClientId());
        }
        post(callback, error);
    }

    public void sendMessage(AVIMMessage message, AVIMConversationCallback callback) {
        sendMessage(message, 0, callback);
    }

    /**
     * Stamps the message (conversation, sender client id, id, server time, status), keeps it unless the
     * flag says transient, and delivers it to the other open clients of the conversation. A file
     * message uploads its file first.
     */
    public void sendMessage(final AVIMMessage message, final int messageFlag, final AVIMConversationCallback callback) {
        message.setConversationId(mConversationId);
        message.setFrom(mClient.getClientId());
        AVIMException error = notOpened();
        if (error != null) {
            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
            post(callback, error);
            return;
        }
        final AVFile file = message instanceof AVIMFileMessage ? ((AVIMFileMessage) message).getAVFile() : null;
        if (file != null && file.getUrl() == null) {
            file.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e != null) {
                        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        post(callback, new AVIMException(e.getCode(), e.getMessage()));
                    } else {
                        ((AVIMFileMessage) message).onFileSaved();
                        deliver(message, messageFlag, callback);
                    }
                }
            }, null);
        } else {
            deliver(message, messageFlag, callback);
        }
    }

    private void deliver(AVIMMessage message, int messageFlag, AVIMConversationCallback callback) {
        // Only the transient bit of messageFlag is read here; LeanCloud also takes a receipt flag
        // to ask for delivery receipts, which this stub ignores.
        LocalIMServer.Stored stored = LocalIMServer.store(mConversationId, mClient.getClientId(), message.getContent(),
                (messageFlag & TRANSIENT_MESSAGE_FLAG) == 0);
        message.setMessageId(stored.id);
        message.setTimestamp(stored.timestamp);
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
        for (String memberId : LocalIMServer.members(mConversationId)) {
            final AVIMClient receiver = AVIMClient.peekInstance(memberId);
            // A member whose client is not open at send time is skipped and never gets this
            // message through a handler later, unlike LeanCloud, which delivers offline messages
            // once that client reconnects.
            if (receiver == null || receiver == mClient || !receiver.isOpened()) {
                continue;
            }
            final AVIMMessage received = stored.toMessage();
            final AVIMConversation conversation = receiver.getConversation(mConversationId);
            AVOSCloud.runOnMain(new Runnable() {
                @Override
                public void run() {
                    AVIMMessageManager.dispatch(received, conversation, receiver);
                }
            });
        }
        post(callback, null);
    }

    /**
     * The newest 20 messages, oldest first.
     */
    public void queryMessages(AVIMMessagesQueryCallback callback) {
        queryMessages(null, 0, 20, callback);
    }

    /**
     * Up to limit messages older than the given one, oldest first.
     */
    public void queryMessages(String msgId, long timestamp, int limit, final AVIMMessagesQueryCallback callback) {
        final AVIMException error = notOpened();
        final List<AVIMMessage> messages = error == null ? LocalIMServer.query(mConversationId, msgId, timestamp, limit) : null;
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(messages, error);
            }
        });
    }

    public void getLastMessage(final AVIMSingleMessageQueryCallback callback) {
        final AVIMException error = notOpened();
        final List<AVIMMessage> last = error == null ? LocalIMServer.query(mConversationId, null, 0, 1) : null;
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(last == null || last.isEmpty() ? null : last.get(0), error);
            }
        });
    }

    private AVIMException notOpened() {
        return mClient.isOpened() ? null : new AVIMException(NOT_OPENED, "client " + mClient.getClientId() + " is not open");
    }

    private static void post(final AVIMConversationCallback callback, final AVIMException error) {
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }
}
