/*
 * Drives one chat screen backed by a LeanCloud IM conversation. It finds the recycler, refresh
 * layout and input bar inside an IMView, loads and pages history into a MultipleItemAdapter, and
 * sends text, image, audio, video and score messages. Callers set the conversation id, room type
 * and team and game ids, then call onAfterUpdateTransaction. That derives the client id, builds
 * the adapter and, once the IM client is open (at that moment or later via IMClientEvent), runs
 * onLeancloudPass to fetch messages. Input arrives as EventBus events, which every live controller
 * receives, so each handler filters by event tag, conversation id or room type. Static room ids
 * and the host-controller stack in IMUtils are set here and must be undone by onDestory.
 */
package com.ixroria.leancloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avoscloud.leanchatlib.activity.InputBottomBar;
import com.avoscloud.leanchatlib.adapter.MultipleItemAdapter;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.event.ImTypeMessageEvent;
import com.avoscloud.leanchatlib.event.ImTypeMessageResendEvent;
import com.avoscloud.leanchatlib.event.InputBottomBarEvent;
import com.avoscloud.leanchatlib.event.InputBottomBarRecordEvent;
import com.avoscloud.leanchatlib.event.InputBottomBarTextEvent;
import com.avoscloud.leanchatlib.event.KeyBoardEvent;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.avoscloud.leanchatlib.utils.PathUtils;
import com.ixroria.MainActivity;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.data.DBManager;
import com.ixroria.data.dao.VideoUrlMapping;
import com.ixroria.entity.VideoInfo;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.event.GameOverEvent;
import com.ixroria.leancloud.event.HostModeMsgSentEvent;
import com.ixroria.leancloud.event.IMClientEvent;
import com.ixroria.leancloud.event.OnGameScoreUpdatedEvent;
import com.ixroria.leancloud.event.ScrollToBottomEvent;
import com.ixroria.leancloud.event.SendEvent;
import com.ixroria.leancloud.event.UpdateConversationInfoEvent;
import com.ixroria.leancloud.event.VideoPlayEvent;
import com.ixroria.leancloud.event.VideoPlayingEvent;
import com.ixroria.leancloud.event.VideoTagReceivedEvent;
import com.ixroria.leancloud.event.VideoTagUploadedEvent;
import com.ixroria.leancloud.util.Constants;
import com.ixroria.leancloud.util.IMUtils;
import com.ixroria.leancloud.util.ProcessErrorMessageUtil;
import com.ixroria.util.AppUtils;
import com.ixroria.util.FileUtil;
import com.ixroria.util.KTThreadPoolManager;
import com.ixroria.util.LogUtil;
import com.ixbetia.platform.media.MediaComposer;
import com.ixbetia.platform.media.MediaInfoExtractor;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChatController {
    private String TAG = ChatController.class.getSimpleName();

    /**
     * what codes for mHandler: ADAPTER_NOTIFY_MSG only redraws, while SCROLL_TO_BOTTOM may first
     * append the message carried in msg.obj and then scrolls.
     */
    private final int ADAPTER_NOTIFY_MSG = 0x01;
    private final int SCROLL_TO_BOTTOM = 0x02;
    /**
     * Delay in milliseconds before the redraw that VideoTagUploadedEvent schedules.
     */
    private final int DELAY_TIME = 100;

    /**
     * Conversation shown by this controller, set through setConversation before
     * onAfterUpdateTransaction; it is part of the client id (outside team rooms) and of the event
     * tag.
     */
    private String mConverstaionId;
    /**
     * Tag of the last InputBottomBarEvent seen by this controller; canSendImageOrVideo compares it
     * with getEventTag so only the controller whose bar opened the picker sends the picked image.
     */
    private String mRoomIdForVideoAndImageMsg;
    protected AVIMConversation mAVConversation;
    private String mAVClientId;
    protected LinearLayoutManager layoutManager;
    protected MultipleItemAdapter itemAdapter;
    private Context mContext;
    private IMView mIMView;
    protected InputBottomBar inputBottomBar;
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected String localCameraPath;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, so
     * posting here moves adapter updates onto that thread. onDestory nulls it after clearing its
     * queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADAPTER_NOTIFY_MSG:
                    itemAdapter.notifyDataSetChanged();
                    mIMView.requestLayout();
                    break;

                case SCROLL_TO_BOTTOM:
                    // A ScrollToBottomEvent may carry a message, which is appended before the
                    // scroll; without one this case only scrolls.
                    if (msg.obj != null && msg.obj instanceof AVIMMessage) {
                        itemAdapter.addMessage((AVIMMessage) msg.obj);
                        itemAdapter.notifyDataSetChanged();
                    }
                    scrollToBottom();
                    break;

                default:
                    break;
            }
        }
    };

    private boolean mIsHostMode;
    private String mTeamId;
    private String mGameId;
    private int mRoomType;
    private boolean mConversationReadonly;//会话是否只读

    /**
     * Delay in milliseconds before a ScrollToBottomEvent is acted on.
     */
    private final int DELAY_SCROLL_TIME = 500;
    private String mGameConverstaionId;
    /**
     * Shared by all controllers; a Vector so adds from different threads are synchronized.
     * setGameConverstaionId adds to it and nothing in this class removes entries.
     */
    public static Vector<String> sGameConversationIds = new Vector<>();

    public ChatController(Context context, IMView view) {
        LogUtil.d(TAG, "new ChatController( , )");
        mContext = context;
        mIMView = view;
        init();
    }

    /**
     * Runs once from the constructor and registers with EventBus, so each onEvent method below
     * starts receiving events from here until onDestory unregisters.
     */
    private void init() {
        localCameraPath = PathUtils.getPicturePathByCurrentTime(mContext);
        recyclerView = (RecyclerView) mIMView.findViewById(R.id.recycler_chat);
        refreshLayout = (SwipeRefreshLayout) mIMView.findViewById(R.id.swipe_container);
        // Pull-to-refresh stays off until onLeancloudPass turns it on, so older history cannot be
        // requested before the conversation is available.
        refreshLayout.setEnabled(false);
        inputBottomBar = (InputBottomBar) mIMView.findViewById(R.id.input_bottom_bar);
        // At construction mRoomType is still its default of zero; setRoomType later passes the
        // real type to the bar.
        inputBottomBar.setRoomType(mRoomType);
        inputBottomBar.setScrollCallback(new InputBottomBar.ScrollCallback() {
            @Override
            public void handleScrollBottom() {
                scrollToBottom();
            }
        });
        layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        EventBus.getDefault().register(this);
    }

    /**
     * Precondition: setConversation and setRoomType have already run, since both the client id and
     * the static room ids come from them. Team rooms use the plain user id as client id; other
     * rooms append the conversation id, e.g. user "u1" and conversation "c9" give "u1c9".
     */
    public void onAfterUpdateTransaction() {
        if (mRoomType == Constants.ROOM_TYPE_TEAM) {
            mAVClientId = ChatManagerWrapper.getInstance().getUserId();
            IMUtils.sCurrentTeamRoomId = mConverstaionId;
        } else {
            mAVClientId = ChatManagerWrapper.getInstance().getUserId() + mConverstaionId;
            if (mRoomType == Constants.ROOM_TYPE_HOST) {
                IMUtils.sCurrentHostRoomId = mConverstaionId;
                // Only the first host-room call pushes an entry, as props may be updated many
                // times; onDestory pops exactly one, so this push and that pop must stay paired.
                if (!IMUtils.sHostChatControllerHashCode.contains(this.hashCode())) {
                    IMUtils.sHostChatControllerHashCode.push(this.hashCode());
                }
            }
            if (mRoomType == Constants.ROOM_TYPE_GAME) {
                IMUtils.sCurrentGameRoomId = mConverstaionId;
            }
        }

        // The adapter is rebuilt only while it is missing or empty, so repeat calls after messages
        // have loaded keep the current list and listeners.
        if (itemAdapter == null || itemAdapter.getItemCount() <= 0) {
            itemAdapter = new MultipleItemAdapter(mAVClientId, mConverstaionId, mRoomType);
            itemAdapter.resetRecycledViewPoolSize(recyclerView);
            recyclerView.setAdapter(itemAdapter);
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the list resets the input bar; returning false lets the
                    // RecyclerView still handle the touch.
                    inputBottomBar.resetInputBottomBar();
                    return false;
                }
            });
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pages backwards from the oldest message shown: up to 20 messages before its
                    // id and timestamp. With no message shown there is nothing to page from, so
                    // the spinner is just stopped.
                    AVIMMessage message = itemAdapter.getFirstMessage();
                    if (null == message) {
                        refreshLayout.setRefreshing(false);
                    } else {
                        if (mAVConversation != null) {
                            mAVConversation.queryMessages(message.getMessageId(), message.getTimestamp(), 20, new AVIMMessagesQueryCallback() {
                                @Override
                                public void done(List<AVIMMessage> list, AVIMException e) {
                                    refreshLayout.setRefreshing(false);
                                    if (filterException(e) && null != list && list.size() > 0) {
                                        List<AVIMMessage> distinctList = distinct(list);
                                        itemAdapter.addMessageList(distinctList);
                                        itemAdapter.notifyDataSetChanged();
                                        // Positions the list at index size-1 of the loaded batch,
                                        // e.g. 20 older messages scroll to index 19.
                                        layoutManager.scrollToPositionWithOffset(distinctList.size() - 1, 0);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            // The conversation is looked up now, but messages are fetched only if the client for
            // this client id is already open; otherwise IMClientEvent triggers onLeancloudPass
            // later.
            mAVConversation = ChatManagerWrapper.getInstance().getConversation(mAVClientId, mConverstaionId);
            if (ChatManagerWrapper.getInstance().isIMClientOpened(mAVClientId)) {
                onLeancloudPass();
            }
        }
    }

    /**
     * Drops a message only when the very same object appears twice in a row (reference ==, not
     * equals): [a, a, b] becomes [a, b] while [a, b, a] stays unchanged. The given list is changed
     * in place and returned.
     */
    private List<AVIMMessage> distinct(List<AVIMMessage> list) {
        AVIMMessage tempMsg = null;
        for (Iterator<AVIMMessage> msgIter = list.iterator(); msgIter.hasNext(); ) {
            AVIMMessage message = msgIter.next();
            if (tempMsg == message) {
                msgIter.remove();
            } else {
                tempMsg = message;
            }
        }
        return list;
    }

    /**
     * Entry point once the IM client is open, reached from onAfterUpdateTransaction, IMClientEvent
     * or a successful reopen after a send failure. The mHandler and mIMView check makes it do
     * nothing after onDestory. It clears unread counts, enables paging, tags the input bar and
     * loads history.
     */
    private void onLeancloudPass() {
        if (mHandler != null && mIMView != null) {
            mAVConversation = ChatManagerWrapper.getInstance().getConversation(mAVClientId, mConverstaionId);
            ChatManagerWrapper.getInstance().clearUnread(mAVClientId, mConverstaionId);
            refreshLayout.setEnabled(true);
            // The input bar stamps this tag on its events, which is how the text, record and
            // picker handlers tell their own bar apart from other controllers' bars.
            inputBottomBar.setTag(getEventTag());
            NotificationUtils.addTag(mConverstaionId);
            fetchMessages();
        }
    }

    /**
     * Conversation id plus this object's hash, so two controllers on the same conversation still
     * get different tags.
     */
    private String getEventTag() {
        return mConverstaionId + this.hashCode();
    }

    public void setConversation(String conversation) {
        this.mConverstaionId = conversation;
    }

    /**
     * Loads the latest messages with the library's default query and replaces the adapter's list.
     * Setting the adapter again before notifying resets the RecyclerView onto the new list; on
     * error only a log line is written.
     */
    public void fetchMessages() {
        if (mAVConversation != null) {
            mAVConversation.queryMessages(new AVIMMessagesQueryCallback() {
                @Override
                public void done(List<AVIMMessage> messages, AVIMException e) {
                    if (filterException(e)) {
                        itemAdapter.setMessageList(messages);
                        recyclerView.setAdapter(itemAdapter);
                        itemAdapter.notifyDataSetChanged();
                        scrollToBottom();
                    } else {
                        LogUtil.d(TAG, "fetchMessages() fail! " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Scrolls to the last item, then nudges by one pixel, which makes the RecyclerView lay out and
     * settle at the bottom.
     */
    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(itemAdapter.getItemCount() - 1, 0);
        recyclerView.scrollBy(0, 1);
    }

    /**
     * Returns true when there is no error. For an error it prints the stack and passes the message
     * to toast, which does nothing in this class but is protected so a subclass can show it.
     */
    protected boolean filterException(Exception e) {
        if (e != null) {
            e.printStackTrace();
            toast(e.getMessage());
            return false;
        } else {
            return true;
        }
    }

    protected void toast(String s) {
    }

    /**
     * Sends typed text only when a conversation exists, the text is non-empty and the tag matches
     * this controller's input bar.
     */
    public void onEvent(InputBottomBarTextEvent textEvent) {
        if (mAVConversation != null && null != textEvent && !TextUtils.isEmpty(textEvent.sendContent) &&
                getEventTag().equals(textEvent.tag)) {
            sendText(textEvent.sendContent);
        }
    }

    public void onEvent(ImTypeMessageEvent event) {

        // Transient messages are never added to the list.
        if (event != null && IMUtils.isTransientMessage(event.message)) {
            return;
        }
        if (mAVConversation != null && null != event &&
                mAVConversation.getConversationId().equals(event.conversation.getConversationId())) {

            itemAdapter.addMessage(event.message);
            itemAdapter.notifyDataSetChanged();
            scrollToBottom();
            LogUtil.d(TAG, event.conversation.getConversationId() + " iffff receive ImTypeMessageEvent mConverstaionId === " + mConverstaionId);
            //add code to intercept video msg
            AVIMTypedMessage typedMessage = event.message;
            // Incoming video messages of this conversation are also reported to the React Native
            // side with their file id and URL; the cast relies on video-type messages being
            // KTVideoMessage instances.
            if (typedMessage.getMessageType() == AVIMReservedMessageType.VideoMessageType.getType()) {
                KTVideoMessage videoMessage = (KTVideoMessage) typedMessage;
                String fileId = videoMessage.getAVFile().getObjectId();
                String videoUrl = videoMessage.getFileUrl();
                RNBridgeManagerModule.getInstance().emitGameRoomReceivedNewVideo(event.conversation.getConversationId(), fileId, videoUrl);

            }
        } else {
            LogUtil.d(TAG, event.conversation.getConversationId() + " elseeee receive ImTypeMessageEvent mConverstaionId === " + mConverstaionId);
        }
    }

    // 消息重发
    public void onEvent(final ImTypeMessageResendEvent event) {
        if (mAVConversation != null && null != event && null != event.message &&
                mAVConversation.getConversationId().equals(event.message.getConversationId()) &&
                AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed == event.message.getMessageStatus()) {

            if (mAVConversation.getConversationId().equals(event.message.getConversationId())) { // 再校验一次
                mAVConversation.sendMessage(event.message, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (null != e) {
                            LogUtil.d(TAG, "resend failed. mAVConversation = " + mAVConversation + ", mConverstaionId = " + mConverstaionId);
                        } else {
                            LogUtil.d(TAG, "resend success. mAVConversation = " + mAVConversation + ", mConverstaionId = " + mConverstaionId);
                            //delete message from sql db if message sent successfully
                            ProcessErrorMessageUtil.getInstance().deleteErrorMsg(event.message);
                            onMessageSent((AVIMTypedMessage) event.message);
                        }
                        itemAdapter.notifyDataSetChanged();
                        scrollToBottom();
                    }
                });
                // Redraws right away so the list reflects the resend in progress; the callback
                // redraws again when the result arrives.
                itemAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The tag is stored before any check, so every controller records the tag of the latest picker
     * event. Actions 0, 1 and 4 open the gallery, the camera and video capture; other values are
     * ignored.
     */
    public void onEvent(InputBottomBarEvent event) {
        mRoomIdForVideoAndImageMsg = (String) event.tag;
        if (mAVConversation != null && null != event && getEventTag().equals(event.tag)) {
            switch (event.eventAction) {
                case 0:
                    selectImageFromLocal();
                    break;
                case 1:
                    selectImageFromCamera();
                    break;
                case 4:
                    takeVideo();
                    break;
                default:
                    break;
            }
        }
    }

    public void onEvent(InputBottomBarRecordEvent recordEvent) {
        if (mAVConversation != null && null != recordEvent && !TextUtils.isEmpty(recordEvent.audioPath) &&
                getEventTag().equals(recordEvent.tag)) {
            sendAudio(recordEvent.audioPath);
        }
    }

    /**
     * Adds this controller's team and game ids to the video info before handing it to the view, so
     * the player knows which team and game the clip belongs to.
     */
    public void onEvent(VideoPlayEvent event) {
        if (mConverstaionId.equals(event.videoInfo.conversationId)) {
            event.videoInfo.teamId = mTeamId;
            event.videoInfo.gameId = mGameId;
            mIMView.onVideoPlay(event.videoInfo);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ScrollToBottomEvent event) {
        if (mConverstaionId.equals(event.mConversationId)) {
            // The scroll runs DELAY_SCROLL_TIME (500 ms) later on the handler's thread, with the
            // optional message carried in msg.obj.
            Message msg = mHandler.obtainMessage(SCROLL_TO_BOTTOM);
            msg.obj = event.mAvimMessage;
            mHandler.sendMessageDelayed(msg, DELAY_SCROLL_TIME);
        }
    }

    /**
     * 从手机选择照片
     */
    public void selectImageFromLocal() {
        // Request code 102; the picked image comes back as a SendEvent of TYPE_IMAGE and is sent
        // only if canSendImageOrVideo passes.
        AppUtils.gotoPhoto(MainActivity.getActivity(), 102);
    }

    /**
     * 从摄像头获取图片
     */
    public void selectImageFromCamera() {
        // A new time-based path each time; the camera writes the photo there and a TYPE_TAKE_PHOTO
        // SendEvent later sends this same path.
        localCameraPath = PathUtils.getPicturePathByCurrentTime(mContext);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = Uri.fromFile(new File(localCameraPath));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // 开启一个带有返回值的Activity
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            MainActivity.getActivity().startActivityForResult(takePictureIntent, 100);
        }
    }

    /**
     * 从摄像头拍取视频
     */
    public void takeVideo() {
        mIMView.onTakeVideo();
    }

    private void sendText(String content) {
        KTTextMessage message = new KTTextMessage();
        message.setText(content);
        // Every outgoing message, whatever its kind, gets the common attributes from IMUtils.
        message.setAttrs(IMUtils.getCommonAVIMMessageAttrs());
        sendMessage(message);
    }

    private boolean canSendImageOrVideo() {
        LogUtil.d(TAG, getEventTag() + " = getEventTag(),,, canSendImageOrVideo() mRoomIdForVideoAndImageMsgd = " + mRoomIdForVideoAndImageMsg);
        return getEventTag().equals(mRoomIdForVideoAndImageMsg);
    }

    private void sendImage(String imagePath) {
        try {
            KTImageMessage imageMsg = new KTImageMessage(imagePath);
            imageMsg.setAttrs(IMUtils.getCommonAVIMMessageAttrs());
            sendMessage(imageMsg);
        } catch (IOException e) {
            filterException(e);
        }
    }

    private void sendAudio(String audioPath) {
        try {
            KTAudioMessage audioMessage = new KTAudioMessage(audioPath);
            audioMessage.setAttrs(IMUtils.getCommonAVIMMessageAttrs());
            sendMessage(audioMessage);
        } catch (IOException e) {
            filterException(e);
        }
    }

    /**
     * The fast-start copy of a recorded video is written beside it with ".mp4" appended, e.g.
     * "/v/clip" becomes "/v/clip.mp4".
     */
    private String getVideoLocalPathToAVIMVideoMessage(String localPath) {
        return localPath + ".mp4";
    }

    /**
     * Inverse of getVideoLocalPathToAVIMVideoMessage: drops the last four characters, so
     * "/v/clip.mp4" gives back "/v/clip". The input must end in ".mp4" as produced above; null
     * maps to null.
     */
    private String getVideoLocalPathFromAVIMVideoMessage(String path) {
        return path == null ? null : path.substring(0, path.length() - ".mp4".length());
    }

    /**
     * Runs on the KTThreadPoolManager pool from the SendEvent handler. ffmpegFastStart writes
     * pathOut, and only when progress reports 100 is the message built from that file and sent.
     */
    private void sendVideo(final String path) {
        final long timeStart = System.currentTimeMillis();
        final String pathOut = getVideoLocalPathToAVIMVideoMessage(path);
        try {
            MediaComposer mc = new MediaComposer(new MediaComposer.MediaComposerProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if (progress == 100) {
                        LogUtil.d(TAG, path + " sendVideo() ffmpegFastStart ==== " + (System.currentTimeMillis() - timeStart) + " " + pathOut);
                        try {
                            KTVideoMessage msg = new KTVideoMessage(pathOut);
                            // The client-created time is taken from the original recording, not
                            // from the re-encoded copy.
                            msg.setClientCreatedTime(new File(path).lastModified());
                            Map<String, Object> attributes = IMUtils.getCommonAVIMMessageAttrs();
                            AVFile avFile = msg.getAVFile();
                            if (avFile != null) {
                                // Owner, team and game ids go into the file's metadata when the
                                // file and its metadata map exist; otherwise the message is sent
                                // without them.
                                Map<String, Object> metaData = avFile.getMetaData();
                                if (metaData != null) {
                                    metaData.put("owner", ChatManagerWrapper.getInstance().getUserId());
                                    metaData.put("teamId", mTeamId);
                                    metaData.put("gameId", mGameId);
                                }
                            }
                            appendAttrsForVideoMsg(attributes, pathOut);
                            msg.setAttrs(attributes);
                            sendMessage(msg);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mc.ffmpegFastStart(mContext, FileUtil.getVideoCollectionDir(), path, pathOut);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Width and height are always 854 by 480; rotation comes from the file and falls back to 0
     * when extraction throws.
     */
    private void appendAttrsForVideoMsg(Map<String, Object> attributes, String videoPath) {
        attributes.put("width", 854);
        attributes.put("height", 480);
        int rotate = 0;
        try {
            final MediaInfoExtractor.MediaInfo mediaInfo = MediaInfoExtractor.extract(videoPath);
            rotate = mediaInfo.degree;
            LogUtil.d(TAG, videoPath + " = video path, video rotate = " + rotate);

        } catch (Exception e) {
        }
        attributes.put("rotate", rotate);
    }

    /**
     * Optimistic send: the message gets a timestamp and sender and is shown at once, before the
     * network call. Non-text messages are marked as sending. If there is no conversation the
     * message stays in the list and is never sent.
     */
    public void sendMessage(final AVIMTypedMessage message) {
        message.setTimestamp(System.currentTimeMillis());
        message.setFrom(ChatManagerWrapper.getInstance().getUserId());
        itemAdapter.addMessage(message);
        if (!(message instanceof KTTextMessage)) {
            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
        }
        itemAdapter.notifyDataSetChanged();
        scrollToBottom();
        LogUtil.d(TAG, mAVConversation + "  sendMessage( ) mAVClientId === " + mAVClientId);
        if (mAVConversation != null) {
            mAVConversation.sendMessage(message, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (null != e) {
                        LogUtil.d(TAG, "sendMessage( ) callback fail!!! " + e.getMessage());
                        e.printStackTrace();
                        // The failed message is stored through ProcessErrorMessageUtil, the same
                        // store the resend path deletes from after a successful resend.
                        ProcessErrorMessageUtil.getInstance().updateMessage(message);
                        // With no chat manager for this client id the client is reopened; on
                        // success onLeancloudPass reloads the conversation and history.
                        if (null == ChatManagerWrapper.getInstance().getChatManager(mAVClientId)) {
                            ChatManagerWrapper.getInstance().putChatManager(mAVClientId, mConverstaionId, new ReOpenAVClientCallback() {
                                @Override
                                public void onSuccess() {
                                    onLeancloudPass();
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                        }
                    } else {
                        LogUtil.d(TAG, "sendMessage( ) callback success!");
                        onMessageSent(message);
                        // After a video upload succeeds, its remote URL is saved in the database
                        // against the local file path.
                        if (message instanceof KTVideoMessage) {
                            KTVideoMessage videoMessage = (KTVideoMessage) message;
                            VideoUrlMapping urlMapping = new VideoUrlMapping();
                            AVFile avFile = videoMessage.getAVFile();
                            if (avFile != null) {
                                urlMapping.setUrl(avFile.getUrl());
                                urlMapping.setVideo_file(videoMessage.getLocalFilePath());
                                LogUtil.d(TAG, "video url = " + avFile.getUrl() + " , local path" + videoMessage.getLocalFilePath());
                                DBManager.getInstance().insertVideoUrlMapping(urlMapping);
                            }
                        }
                    }
                    // Runs after both success and failure, so the list always redraws with the
                    // message's final status.
                    itemAdapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            });
        }
    }

    /**
     * Post-send work shared by first sends and resends.
     */
    private void onMessageSent(AVIMTypedMessage message) {
        //update last message in conversation list, except in host mode
        if (mRoomType != Constants.ROOM_TYPE_HOST) {
            EventBus.getDefault().post(new UpdateConversationInfoEvent(message));
        }

        if (message instanceof KTScoreMessage) {
            RNBridgeManagerModule.getInstance().emitScoreMessage((KTScoreMessage) message);
        }

        if (message.getMessageType() == AVIMReservedMessageType.VideoMessageType.getType()) {
            KTVideoMessage vm = (KTVideoMessage) message;

            //add encoded local path for video message
            VideoInfo videoInfo = new VideoInfo();
            // Removes the ".mp4" suffix so the info points at the original recording rather than
            // the fast-start copy.
            videoInfo.localPath = getVideoLocalPathFromAVIMVideoMessage(vm.getLocalFilePath());
            videoInfo.teamId = mTeamId;
            videoInfo.gameId = mGameId;
            videoInfo.fileId = vm.getAVFile().getObjectId();
            videoInfo.isCollection = false;
            videoInfo.width = 854;
            videoInfo.height = 480;
            // Duration in seconds becomes milliseconds, e.g. 2.5 s gives 2500.
            videoInfo.length = (int) (vm.getDuration() * 1000);
            videoInfo.title = "";
            videoInfo.messageId = message.getMessageId();
            videoInfo.timestamp = message.getTimestamp();
            videoInfo.clientCreatedTime = vm.getClientCreatedTime();

            // Although the VideoInfo is built for every room, only game rooms hand it to the view.
            if (mRoomType == Constants.ROOM_TYPE_GAME) {
                mIMView.onVideoSent(videoInfo);
            }
        }
    }

    /**
     * 处理游戏推来的记分牌消息
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(OnGameScoreUpdatedEvent event) {
        if (null != event && null != event.mKTScoreMessage && mRoomType == Constants.ROOM_TYPE_GAME &&
                event.mGameRoomId.equals(mConverstaionId)) {
            sendMessage(event.mKTScoreMessage);
        }
    }

    /**
     * Completes the wait begun in onAfterUpdateTransaction: when the client for this client id
     * reports it is open, history is loaded.
     */
    public void onEvent(IMClientEvent event) {
        if (event.mClientId.equals(mAVClientId) && event.mOpened) {
            onLeancloudPass();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(HostModeMsgSentEvent event) {
        // Appends only in a game room whose game id matches, but redraws and scrolls in every room
        // that gets the event.
        if (event.gameId.equals(mGameId) && mRoomType == Constants.ROOM_TYPE_GAME) {
            itemAdapter.addMessage(event.msg);
        }
        itemAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(GameOverEvent event) {
        // Ends the game in the view only for the game room whose conversation matches the event.
        if (mIMView != null && mConverstaionId.equals(event.mGameConversationId) && mRoomType == Constants.ROOM_TYPE_GAME) {
            mIMView.endGame(event.mGameConversationId);
        }
    }

    @SuppressWarnings("unused")
    public void onResume() {
        // Adds the conversation id back to NotificationUtils' tags while the screen is visible;
        // onPause removes it.
        if (mAVConversation != null) {
            NotificationUtils.addTag(mAVConversation.getConversationId());
        }

    }

    // 离开该页面后，将 conversationId 从通知Tag中除去
    @SuppressWarnings("unused")
    public void onPause() {
        if (mAVConversation != null) {
            NotificationUtils.removeTag(mAVConversation.getConversationId());
        }
    }

    /**
     * Must run once per controller. It unregisters from EventBus, clears the video thumbnail
     * loader and resets the static room id for this room type. Host rooms pop one entry from the
     * hash-code stack, matching the single push in onAfterUpdateTransaction. Nulling mIMView makes
     * late onLeancloudPass calls do nothing.
     */
    public void onDestory() {
        LogUtil.d(TAG, "destory come in ..");
        EventBus.getDefault().unregister(this);
        if (itemAdapter != null) {
            itemAdapter.getVideoThumbLoader().clear();
        }
        mIMView = null;
        NotificationUtils.removeTag(mConverstaionId);
        if (mRoomType == Constants.ROOM_TYPE_HOST) {
            IMUtils.sCurrentHostRoomId = null;
            IMUtils.sHostChatControllerHashCode.pop();
        } else if (mRoomType == Constants.ROOM_TYPE_GAME) {
            IMUtils.sCurrentGameRoomId = null;
        } else if (mRoomType == Constants.ROOM_TYPE_TEAM) {
            IMUtils.sCurrentTeamRoomId = null;
        }
        if (mHandler != null) {
            // Drops any pending delayed scroll or redraw so none runs after teardown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public void onEvent(final SendEvent event) {
        // Recorded videos are sent only from a game room whose conversation matches, and on the
        // thread pool, since sendVideo re-encodes the file.
        if (event.type == SendEvent.TYPE_TAKE_VIDEO) {
            if (mConverstaionId.equals(event.conversationId) && mRoomType == Constants.ROOM_TYPE_GAME) {
                KTThreadPoolManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        sendVideo(event.filePath);
                    }
                });
            }
        } else if (canSendImageOrVideo()) {
            if (event.type == SendEvent.TYPE_IMAGE) {
                sendImage(event.filePath);
            } else if (event.type == SendEvent.TYPE_TAKE_PHOTO) {
                sendImage(localCameraPath);
            }
        }
    }

    public void onEvent(VideoTagUploadedEvent event) {
        //sent video tag message to game room
        if (mAVConversation != null && mRoomType == Constants.ROOM_TYPE_GAME) {
            // In a game room the tag message is sent with 0 as the second argument, and it is
            // written to the database without waiting for the send result.
            mAVConversation.sendMessage(event.msg, 0, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (e == null) {
                        LogUtil.d(TAG, "send video tag msg successfully!!!");
                    } else {
                        LogUtil.d(TAG, "send video tag msg !!! exeception ==== " + e.getMessage());
                    }
                }
            });
            //insert video tag message to sql
            DBManager.getInstance().insertOrReplaceVideoTagInfo(event.msg);
        }

        // Every room except team rooms redraws 100 ms later through the handler.
        if (mRoomType != Constants.ROOM_TYPE_TEAM) {
            mHandler.sendEmptyMessageDelayed(ADAPTER_NOTIFY_MSG, DELAY_TIME);
        }
    }

    /**
     * receive video tag
     * insert video tag to sql
     */
    public void onEvent(final VideoTagReceivedEvent event) {
        // Stored for a non-team room when the tag belongs to this conversation or to the game
        // conversation set through setGameConverstaionId.
        if (mRoomType != Constants.ROOM_TYPE_TEAM &&
                (event.msg.getConversationId().equals(mGameConverstaionId) || event.msg.getConversationId().equals(mConverstaionId))) {
            DBManager.getInstance().insertOrReplaceVideoTagInfo(event.msg);
            itemAdapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    /**
     * process keyboard hide event
     */
    @SuppressWarnings("unused")
    public void onEvent(KeyBoardEvent event) {
        if (inputBottomBar != null) {
            inputBottomBar.hideSoftInput();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(VideoPlayingEvent event) {
        // Redraws through the handler so the adapter update runs on the handler's thread.
        mHandler.sendEmptyMessage(ADAPTER_NOTIFY_MSG);
    }

    /**
     * 设置团队id
     */
    public void setTeamId(String teamId) {
        mTeamId = teamId;
    }


    /**
     * 设置 gameId
     */
    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    /**
     * 设置会话是否只读
     */
    public void setConversationReadonly(boolean conversationReadonly) {
        // A read-only conversation hides the input bar entirely.
        mConversationReadonly = conversationReadonly;
        inputBottomBar.setVisibility(mConversationReadonly ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置房间类型
     */
    public void setRoomType(int roomType) {
        mRoomType = roomType;
        // Host mode is derived only here, so it follows every change of room type.
        mIsHostMode = (mRoomType == Constants.ROOM_TYPE_HOST);
        if (inputBottomBar != null) {
            inputBottomBar.setRoomType(mRoomType);
        }
    }

    /**
     * 设置game相关的
     */
    public void setGameConverstaionId(String gameConverstaionId) {
        mGameConverstaionId = gameConverstaionId;
        // Adds the id to the shared list at most once.
        if (!sGameConversationIds.contains(gameConverstaionId)) {
            sGameConversationIds.add(gameConverstaionId);
        }
    }

}
