/*
 * Manages the typed-message handlers for score, video tag and system messages, kept in a single
 * instance. registerMessageHandlers first removes every handler this class holds and then
 * registers all three anew, so a second call does not leave duplicates registered through this
 * class. Score messages post a GameOverEvent when the game has ended and always go to the React
 * Native bridge; video tag messages go to both EventBus and the bridge; system messages update the
 * game banner through the bridge. Handler references are kept so the same instances can be
 * unregistered later.
 */
package com.ixroria.leancloud.util;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.event.GameOverEvent;
import com.ixroria.leancloud.event.VideoTagReceivedEvent;
import com.ixroria.util.LogUtil;

import de.greenrobot.event.EventBus;

public class MessageHandlerRegister {

    private String TAG = MessageHandlerRegister.class.getSimpleName();
    /**
     * Each holds the instance given to AVIMMessageManager, or null when not registered;
     * unregistering needs that same instance.
     */
    private AVIMTypedMessageHandler mScoreMsgHandler = null;
    private AVIMTypedMessageHandler mAVVideoTagMsgHandler = null;
    private AVIMTypedMessageHandler mAVSystemMessageHandler = null;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization ensures only one exists even with concurrent first calls.
     */
    private static class Holder {
        public static MessageHandlerRegister sInstance = new MessageHandlerRegister();
    }

    public static MessageHandlerRegister getInstance() {
        return Holder.sInstance;
    }

    public void registerMessageHandlers() {
        // Clearing first keeps existing handlers from staying registered beside the new ones.
        unregisterMessageHandlers();

        registerGameScoreMessage();
        registerAVVideoTagMessageHandler();
        registerAVSystemMessageHandler();

    }

    /**
     * 注册比分通知监听
     */
    private void registerGameScoreMessage() {
        LogUtil.d(TAG, " === registerGameScoreMessage ==== ");
        mScoreMsgHandler = new AVIMTypedMessageHandler<KTScoreMessage>() {
            @Override
            public void onMessage(KTScoreMessage msg, AVIMConversation conv, AVIMClient client) {
                LogUtil.d(TAG, " registerGameScoreMessage callback");
                if (msg != null) {
                    LogUtil.d(TAG, " registerGameScoreMessage callback enter if!");

                    // For a finished game the GameOverEvent is posted before the score goes to the
                    // bridge.
                    if (msg.isGameOver()) {
                        //code to notification extrenal system to update
                        EventBus.getDefault().post(new GameOverEvent(msg.getGameConversationId()));
                    }

                    // Emitted for every non-null score message, whether or not the game is over.
                    RNBridgeManagerModule.getInstance().emitScoreMessage(msg);
                }
            }
        };

        AVIMMessageManager.registerMessageHandler(KTScoreMessage.class, mScoreMsgHandler); // 注册消息句柄
    }

    /**
     * 增加视频标记信息
     */
    private void registerAVVideoTagMessageHandler() {
        LogUtil.d(TAG, "registerAVVideoTagMessageHandler ");
        mAVVideoTagMsgHandler = new AVIMTypedMessageHandler<KTVideoTagMessage>() {
            @Override
            public void onMessage(KTVideoTagMessage msg, AVIMConversation conv, AVIMClient client) {
                LogUtil.d(TAG, " KTVideoTagMessage callback");
                if (msg != null) {
                    LogUtil.d(TAG, " KTVideoTagMessage callback enter if!");

                    // The EventBus gets the whole message, while the bridge gets only its URL,
                    // event id, user ids, audio and title.
                    EventBus.getDefault().post(new VideoTagReceivedEvent(msg));
                    RNBridgeManagerModule.getInstance().emitVideoTagUpdated(msg.getVideoUrl(), msg.getTaggedEventId()
                            , msg.getTaggedUserIds(), msg.getTaggedAudio(), msg.getTitle());
                }
            }
        };

        AVIMMessageManager.registerMessageHandler(KTVideoTagMessage.class, mAVVideoTagMsgHandler); // 注册消息句柄
    }


    private void registerAVSystemMessageHandler() {
        LogUtil.d(TAG, "registerAVSystemMessageHandler ");
        mAVSystemMessageHandler = new AVIMTypedMessageHandler<KTSystemMessage>() {
            @Override
            public void onMessage(KTSystemMessage msg, AVIMConversation conv, AVIMClient client) {
                LogUtil.d(TAG, " KTSystemMessage callback");
                if (msg != null) {
                    LogUtil.d(TAG, " KTSystemMessage callback enter if!");
                    // Only the game id and type reach the bridge.
                    RNBridgeManagerModule.getInstance().emitUpdateGameBanner(msg.getGameId(), msg.getType());
                }
            }
        };

        AVIMMessageManager.registerMessageHandler(KTSystemMessage.class, mAVSystemMessageHandler); // 注册消息句柄
    }

    public void unregisterMessageHandlers() {

        // Score and video tag handlers are removed here too, so after this call none of the three
        // remain registered through this class.
        unregisterTransientMessageHandlers();

        if (mAVSystemMessageHandler != null) {
            AVIMMessageManager.unregisterMessageHandler(KTSystemMessage.class, mAVSystemMessageHandler);
            mAVSystemMessageHandler = null;
        }

    }

    /**
     * Removes only the score and video tag handlers, leaving the system handler in place; fields
     * already null are skipped.
     */
    public void unregisterTransientMessageHandlers() {

        if (mScoreMsgHandler != null) {
            AVIMMessageManager.unregisterMessageHandler(KTScoreMessage.class, mScoreMsgHandler);
            mScoreMsgHandler = null;
        }

        if (mAVVideoTagMsgHandler != null) {
            AVIMMessageManager.unregisterMessageHandler(KTVideoTagMessage.class, mAVVideoTagMsgHandler);
            mAVVideoTagMsgHandler = null;
        }

    }

}
