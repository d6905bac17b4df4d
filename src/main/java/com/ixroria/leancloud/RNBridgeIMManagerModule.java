/*
 * A React Native module, exposed to JS as IMViewManager, that keeps the last-message info of
 * conversations in JS up to date and turns score updates into score messages. It listens on the
 * EventBus from the first host resume until host destroy. Incoming non-transient messages and
 * conversation-info updates are sent through RNBridgeManagerModule.emitUpdateConversation with an
 * unread count. Conversation ids from JS are recorded with ChatManagerWrapper and the database,
 * then rooms are fetched and each room's last message is emitted. Score calls build a
 * KTScoreMessage with localized text and post it as OnGameScoreUpdatedEvent.
 */
package com.ixroria.leancloud;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMSingleMessageQueryCallback;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.event.ImTypeMessageEvent;
import com.avoscloud.leanchatlib.model.Room;
import com.avoscloud.leanchatlib.utils.ConversationManager;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.data.DBManager;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.event.OnGameScoreUpdatedEvent;
import com.ixroria.leancloud.event.UpdateConversationInfoEvent;
import com.ixroria.leancloud.event.VideoPlayingEvent;
import com.ixroria.leancloud.util.IMUtils;
import com.ixroria.util.LogUtil;
import com.ixroria.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNBridgeIMManagerModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "IMViewManager";
    private String TAG = RNBridgeIMManagerModule.class.getSimpleName();
    private ReactContext mReactContext;

    /**
     * Ids first seen in the latest updateLastMessagesInfoWithConversationIds call, mapped to their
     * game-or-host flag; cleared on each call and only checked for size.
     */
    private Map<String, Boolean> mNewConversations = new HashMap<>();

    public RNBridgeIMManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Registration waits for host resume and is guarded by isRegistered, so repeated resumes
        // register once; pause keeps the subscription.
        mReactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                if (!EventBus.getDefault().isRegistered(RNBridgeIMManagerModule.this)) {
                    EventBus.getDefault().register(RNBridgeIMManagerModule.this);
                }
            }

            @Override
            public void onHostPause() {
            }

            @Override
            public void onHostDestroy() {
                EventBus.getDefault().unregister(RNBridgeIMManagerModule.this);
            }
        });
    }

    /**
     * EventBus calls this for every ImTypeMessageEvent; the unread logic lives in
     * updateSingleConversation.
     */
    public void onEvent(ImTypeMessageEvent event) {
        // filter transient message
        if (event == null || !IMUtils.isTransientMessage(event.message)) {
            LogUtil.d(TAG, " IMManagerModule ImTypeMessageEvent mConverstaionId === " + event.message.getConversationId());
            //last message
            if (event != null) {
                updateSingleConversation(event);
            }
        }
    }

    /**
     * Emits the message with an unread count of 0, and only when the event carries one.
     */
    public void onEvent(UpdateConversationInfoEvent event) {
        if (event.mMessage != null) {
            RNBridgeManagerModule.getInstance().emitUpdateConversation(event.mMessage, 0);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    // registers conversation ids not known yet and refreshes their last messages
    @ReactMethod
    public void updateLastMessagesInfoWithConversationIds(ReadableMap ids) {
        // ids maps conversation id to whether it is a game or host room, and getBoolean needs each
        // value to be a boolean. Ids ChatManagerWrapper already holds are skipped, so repeating a
        // call fetches nothing. Example: {a:true, b:false} with a already known leaves {b:false};
        // b is stored without a room chat manager, inserted in the database, then one room lookup
        // runs.
        if (ids != null) {
            mNewConversations.clear();
            ReadableMapKeySetIterator it = ids.keySetIterator();
            while (it.hasNextKey()) {
                String id = it.nextKey();
                boolean isGameOrHostRoom = ids.getBoolean(id);
                if (!ChatManagerWrapper.getInstance().containsConversationId(id)) {
                    mNewConversations.put(id, isGameOrHostRoom);
                    ChatManagerWrapper.getInstance().putConversationId(id, isGameOrHostRoom);
                    LogUtil.d(TAG, id + " === conversationId, testlcim, from rn,,, isGameOrHostRoom === " + isGameOrHostRoom);
                    // Only game or host rooms get a chat manager registered by room id.
                    if (isGameOrHostRoom) {
                        ChatManagerWrapper.getInstance().putChatManagerByRoomId(id);
                    }
                    DBManager.getInstance().insertConversationID(id);
                }
            }
            // One room lookup covers all the new ids of this call.
            if (mNewConversations.size() != 0) {
                LogUtil.d(TAG, "mNewConversations.size() === " + mNewConversations.size());
                //find rooms
                updateConversationList();
            }
        }
    }


    /**
     * Finds and caches rooms; if the lookup fails, nothing is emitted.
     */
    public void updateConversationList() {
        ConversationManager conversationManager = ConversationManager.getInstance();
        conversationManager.findAndCacheRooms(new Room.MultiRoomsCallback() {
            @Override
            public void done(List<Room> roomList, AVException exception) {
                if (exception == null) {
                    updateLastMessage(roomList);
                }
            }
        });
    }


    /**
     * A conversation matching one of the three current room ids is emitted with unread 0 and then
     * cleared in its client's rooms table; any other conversation is emitted with its Room's
     * stored unread count, or 0 when no Room is found.
     */
    public void updateSingleConversation(final ImTypeMessageEvent event) {
        //Single conversation
        LogUtil.d(TAG, "updateSingleConversation( )");
        String conversationId = event.conversation.getConversationId();
        int roomUnreadCount = 0;
        if (conversationId.equals(IMUtils.sCurrentTeamRoomId) || conversationId.equals(IMUtils.sCurrentGameRoomId) || conversationId.equals(IMUtils.sCurrentHostRoomId)) {
            // send msg
            RNBridgeManagerModule.getInstance().emitUpdateConversation(event.message, roomUnreadCount);
            // clear unread count
            String avClientId = ChatManagerWrapper.getInstance().getAVClientId(conversationId);
            LogUtil.d(TAG, conversationId + " room exists");
            // Without a client id there is no rooms table to clear; the update has already gone
            // out with 0.
            if (avClientId != null) {
                ChatManagerWrapper.getInstance().getRoomsTable(avClientId).clearUnread(conversationId);
            }
        } else {
            LogUtil.d(TAG, conversationId + " room not exists");
            Room room = ChatManagerWrapper.getInstance().getRoomByConversationId(conversationId);
            if (room != null) {
                roomUnreadCount = room.getUnreadCount();
            }
            // send msg
            RNBridgeManagerModule.getInstance().emitUpdateConversation(event.message, roomUnreadCount);
        }
    }

    /**
     * Runs one asynchronous last-message query per room that has a conversation, so the results
     * may arrive in any order.
     */
    private void updateLastMessage(final List<Room> roomList) {
        LogUtil.d(TAG, " updateLastMessage( , )  room size === " + roomList.size());
        for (final Room room : roomList) {
            LogUtil.d(TAG, roomList.size() + " = size, updateLastMessage( , ) room id = " + room.getConversationId());
            AVIMConversation conversation = room.getConversation();
            if (conversation != null) {
                conversation.getLastMessage(new AVIMSingleMessageQueryCallback() {
                    @Override
                    public void done(final AVIMMessage avimMessage, AVIMException e) {
                        // A video-tag message has no text to show, so it is not reported as the last message.
                        if (e == null && avimMessage != null && !(avimMessage instanceof KTVideoTagMessage)) {
                            RNBridgeManagerModule.getInstance().emitUpdateConversation(avimMessage, room.getUnreadCount());
                        }
                    }
                });
            }
        }
    }


    /**
     * Picks one text variant: game over wins over an edited section, which wins over a new score.
     * Example: scoreOurs "3" and scoreTheirs "2" give nowScore "3:2"; with isGameOver true the
     * text comes from game_over_final with "3:2". I18n carries the template resource string, and
     * I18n_Vars its values in order.
     */
    @ReactMethod
    public void triggerGameScoreMessage(String gameId, String gameRoomId, String scoreOurs, String scoreTheirs
            , String sectionKey, boolean isSectionEdited, boolean isGameOver, String scores) {
        String nowScore = scoreOurs + ":" + scoreTheirs;
        // Display value of the section key, used only in the edited-section text and vars.
        String sectionValue = StringUtil.getStringValue(sectionKey);
        LogUtil.d(TAG, gameId + " = gameId,,, triggerGameScoreMessage gameRoomId = " + gameRoomId);
        LogUtil.d(TAG, "triggerGameScoreMessage now score = " + nowScore);
        LogUtil.d(TAG, "triggerGameScoreMessage sectionKey = " + sectionKey + " ,,, sectionValue = " + sectionValue);

        KTScoreMessage msg = new KTScoreMessage();
        Map<String, Object> map = IMUtils.getCommonAVIMMessageAttrs();
        map.put(KTScoreMessage.KEY_ISGAMEOVER, isGameOver);
        map.put(KTScoreMessage.KEY_GAME_ID, gameId);
        map.put(KTScoreMessage.KEY_GAMECONVERSATIONID, gameRoomId);
        map.put(KTScoreMessage.KEY_SCOREOURS, scoreOurs);
        map.put(KTScoreMessage.KEY_SCORETHEIRS, scoreTheirs);
        map.put(KTScoreMessage.KEY_SCORESECTION, sectionKey);
        map.put(KTScoreMessage.KEY_SCORETIME, "");
        // Update time as epoch milliseconds, in string form.
        map.put(KTScoreMessage.KEY_UPDATETIME, String.valueOf(System.currentTimeMillis()));
        map.put(KTScoreMessage.KEY_SCORES, scores);
        if (isGameOver) {
            map.put("I18n", App.ctx.getString(R.string.game_over));
            map.put("I18n_Vars", new String[]{nowScore});
            map.put(KTScoreMessage.KEY_MSG_TEXT, App.ctx.getString(R.string.game_over_final, nowScore));
        } else if (isSectionEdited) {
            map.put("I18n", App.ctx.getString(R.string.update_game_score));
            map.put("I18n_Vars", new String[]{sectionValue, nowScore});
            // Lines up with I18n_Vars by position: the section key goes with the first var, and
            // null with the score.
            map.put("I18n_Inner", new String[]{sectionKey, null});
            map.put(KTScoreMessage.KEY_MSG_TEXT, App.ctx.getString(R.string.updated_game_score, sectionValue, nowScore));
        } else {
            map.put("I18n", App.ctx.getString(R.string.new_game_score));
            map.put("I18n_Vars", new String[]{nowScore});
            map.put(KTScoreMessage.KEY_MSG_TEXT, App.ctx.getString(R.string.new_game_score_ours, nowScore));
        }
        msg.setAttrs(map);
        // Nothing is sent here; the message only leaves as an OnGameScoreUpdatedEvent on the
        // EventBus.
        sendScoreMsg(gameRoomId, msg);
    }

    @ReactMethod
    public void willPlayGameRoomVideoUrl(final String videoUrl) {
        // A sticky post, so subscribers that register later still get the latest video URL.
        EventBus.getDefault().postSticky(new VideoPlayingEvent(videoUrl));
    }

    public void sendScoreMsg(String gameRoomId, KTScoreMessage msg) {
        EventBus.getDefault().post(new OnGameScoreUpdatedEvent(gameRoomId, msg));
    }
}
