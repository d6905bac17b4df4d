/*
 * Feeds a RecyclerView with chat messages, choosing a view type from each message's kind and from
 * whether the current user sent it, then creating and binding the matching holder. setMessageList
 * replaces the list with the sorted result, addMessageList puts older pages in front, and
 * addMessage appends. View type codes are built as base 100 for others' messages or 200 for the
 * current user's, plus a per-kind offset, and onCreateViewHolder maps them back to holders.
 * Binding also decides, per position, whether to show a time label by comparing a message with the
 * one before it.
 */
package com.avoscloud.leanchatlib.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.viewholder.ChatItemAudioHolder;
import com.avoscloud.leanchatlib.viewholder.ChatItemHolder;
import com.avoscloud.leanchatlib.viewholder.ChatItemImageHolder;
import com.avoscloud.leanchatlib.viewholder.ChatItemTextHolder;
import com.avoscloud.leanchatlib.viewholder.ChatItemVideoHolder;
import com.avoscloud.leanchatlib.viewholder.CommonViewHolder;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.util.Constants;
import com.ixroria.leancloud.util.IMUtils;
import com.ixroria.leancloud.util.ProcessErrorMessageUtil;
import com.ixroria.util.VideoThumbLoader;

import java.util.ArrayList;
import java.util.List;

public class MultipleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Codes for others' messages are 100 plus a kind offset: text 101, image 102, audio 103,
   * location 104, video 105.
   */
  private final int ITEM_LEFT = 100;
  private final int ITEM_LEFT_TEXT = ITEM_LEFT + 1;
  private final int ITEM_LEFT_IMAGE = ITEM_LEFT + 2;
  private final int ITEM_LEFT_AUDIO = ITEM_LEFT + 3;
  private final int ITEM_LEFT_LOCATION = ITEM_LEFT + 4;
  private final int ITEM_LEFT_VIDEO = ITEM_LEFT + 5;

  /**
   * The current user's messages use 200 plus the same offsets, so ITEM_RIGHT_VIDEO is 205; the two
   * ranges stay apart while offsets stay below 100.
   */
  private final int ITEM_RIGHT = ITEM_LEFT * 2;
  private final int ITEM_RIGHT_TEXT = ITEM_RIGHT + 1;
  private final int ITEM_RIGHT_IMAGE = ITEM_RIGHT + 2;
  private final int ITEM_RIGHT_AUDIO = ITEM_RIGHT + 3;
  private final int ITEM_RIGHT_LOCATION = ITEM_RIGHT + 4;
  private final int ITEM_RIGHT_VIDEO = ITEM_RIGHT + 5;

  /**
   * The index in this list is the adapter position, and getFirstMessage reads index 0.
   */
  private List<AVIMMessage> messageList;
  /**
   * Passed to every bound ChatItemHolder on each bind.
   */
  private boolean isShowUserName = true;

  private String mAVClientId;
  private String mConversationId;
  private int mRoomType;

  /**
   * One loader is shared by every video holder this adapter creates.
   */
  private VideoThumbLoader mVideoThumbLoader;

  public VideoThumbLoader getVideoThumbLoader() {
    return mVideoThumbLoader;
  }

  /**
   * Client id, conversation id and room type stay unset, so mRoomType is 0 and holders get a null
   * conversation id.
   */
  public MultipleItemAdapter() {
    messageList = new ArrayList<>();
    mVideoThumbLoader = new VideoThumbLoader();
  }

  public MultipleItemAdapter(String avClientId, String conversationId, int roomType) {
    messageList = new ArrayList<>();
    mVideoThumbLoader = new VideoThumbLoader();
    mAVClientId = avClientId;
    mConversationId= conversationId;
    mRoomType = roomType;
  }

  /**
   * The list is cleared first, so a null result from sortMessage leaves it empty rather than
   * keeping old items. The RecyclerView is not notified here; the caller must do that.
   */
  public void setMessageList(List<AVIMMessage> messages) {
    messageList.clear();
    List<AVIMMessage> list = ProcessErrorMessageUtil.getInstance().sortMessage(messages, mConversationId);
    if (list != null) {
      messageList.addAll(list);
    }
  }

  public void addMessageList(List<AVIMMessage> messages) {
    // Older pages are filtered like the latest one (no transient or unsupported messages); a null
    // conversation id merges no stored failed messages, which the latest page already holds.
    messageList.addAll(0, ProcessErrorMessageUtil.getInstance().sortMessage(messages, null));
  }

  /**
   * Appends as is, with no sorting or filtering and no change notification.
   */
  public void addMessage(AVIMMessage message) {
    messageList.add(message);
  }

  /**
   * Returns null when the list is empty.
   */
  public AVIMMessage getFirstMessage() {
    return messageList != null && messageList.size() > 0 ? messageList.get(0) : null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ChatItemHolder holder = null;
    switch (viewType) {
    case ITEM_LEFT_TEXT:
      holder = new ChatItemTextHolder(parent.getContext(), parent, true, mRoomType);
      break;

    case ITEM_RIGHT_TEXT:
      holder = new ChatItemTextHolder(parent.getContext(), parent, false, mRoomType);
      break;

    case ITEM_LEFT_IMAGE:
      holder = new ChatItemImageHolder(parent.getContext(), parent, true, mRoomType);
      break;

    case ITEM_RIGHT_IMAGE:
      holder = new ChatItemImageHolder(parent.getContext(), parent, false, mRoomType);
      break;

    case ITEM_LEFT_AUDIO:
      holder = new ChatItemAudioHolder(parent.getContext(), parent, true, mRoomType);
      break;

    case ITEM_RIGHT_AUDIO:
      holder = new ChatItemAudioHolder(parent.getContext(), parent, false, mRoomType);
      break;

    case ITEM_LEFT_VIDEO:
      holder = new ChatItemVideoHolder(parent.getContext(), parent, true, mRoomType, mVideoThumbLoader);
      break;

    case ITEM_RIGHT_VIDEO:
      holder = new ChatItemVideoHolder(parent.getContext(), parent, false, mRoomType, mVideoThumbLoader);
      break;

    default:
      holder = new ChatItemTextHolder(parent.getContext(), parent, true, mRoomType);
      break;
    }
    // Each holder gets the conversation id given at construction, which is null with the
    // no-argument constructor.
    holder.setConversationId(mConversationId);
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((CommonViewHolder) holder).bindData(messageList.get(position));
    if (holder instanceof ChatItemHolder) {
      // In a host room every message shows its time; in other rooms shouldShowTime decides.
      if (mRoomType == Constants.ROOM_TYPE_HOST) {
        ((ChatItemHolder) holder).showTimeView(true);
      } else {
        ((ChatItemHolder) holder).showTimeView(shouldShowTime(position));
      }
      ((ChatItemHolder) holder).showUserName(isShowUserName);
    }
  }

  @Override
  public int getItemViewType(int position) {
    AVIMMessage message = messageList.get(position);
    if (null == message) {
      return 8888;
    }
    if (message instanceof AVIMTypedMessage) {
      AVIMTypedMessage msg = (AVIMTypedMessage) message;
      boolean isMe = fromMe(msg);
      if (msg.getMessageType() == AVIMReservedMessageType.TextMessageType.getType()) {
        return isMe ? ITEM_RIGHT_TEXT : ITEM_LEFT_TEXT;
      } else if (msg.getMessageType() == AVIMReservedMessageType.AudioMessageType.getType()) {
        return isMe ? ITEM_RIGHT_AUDIO : ITEM_LEFT_AUDIO;
      } else if (msg.getMessageType() == AVIMReservedMessageType.ImageMessageType.getType()) {
        return isMe ? ITEM_RIGHT_IMAGE : ITEM_LEFT_IMAGE;
      } else if (msg.getMessageType() == AVIMReservedMessageType.LocationMessageType.getType()) {
        return isMe ? ITEM_RIGHT_LOCATION : ITEM_LEFT_LOCATION;
      } else if (msg.getMessageType() == AVIMReservedMessageType.VideoMessageType.getType()) {
        return isMe ? ITEM_RIGHT_VIDEO : ITEM_LEFT_VIDEO;
      }
      else if (message instanceof KTScoreMessage) {
        return isMe ? ITEM_RIGHT_TEXT : ITEM_LEFT_TEXT;
      }
      else {
        // Any other typed message gets the bare base code, 100 or 200.
        return isMe ? ITEM_RIGHT : ITEM_LEFT;
      }
    } else {
      return 8888;
    }
  }

  @Override
  public int getItemCount() {
    return messageList.size();
  }

  /**
   * Position 0 always shows its time. Otherwise the time shows only when the gap to the previous
   * message exceeds 120000 ms. For example, timestamps 1,000,000 and 1,120,000 differ by exactly
   * 120000 and hide it, while 1,120,001 shows it.
   */
  private boolean shouldShowTime(int position) {
    if (position == 0) {
      return true;
    } else {
      AVIMMessage preMessage = messageList.get(position - 1);
      long lastTime = preMessage.getTimestamp();
      AVIMMessage curMessage = messageList.get(position);
      long curTime = curMessage.getTimestamp();
      return curTime - lastTime > 2 * 60 * 1000;
    }
  }

  /**
   * Raises the per-type pool limits above RecyclerView's default of 5, so long chats keep more
   * holders for reuse: text 25, audio 15, and 10 for the rest. Pass the RecyclerView this adapter
   * is attached to.
   */
  public void resetRecycledViewPoolSize(RecyclerView recyclerView) {
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_LEFT_TEXT, 25);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_LEFT_IMAGE, 10);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_LEFT_AUDIO, 15);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_LEFT_LOCATION, 10);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_LEFT_VIDEO, 10);

    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_RIGHT_TEXT, 25);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_RIGHT_IMAGE, 10);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_RIGHT_AUDIO, 15);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_RIGHT_LOCATION, 10);
    recyclerView.getRecycledViewPool().setMaxRecycledViews(ITEM_RIGHT_VIDEO, 10);
  }

  /**
   * Compares the current user id from ChatManagerWrapper with the sender id IMUtils reads from the
   * message. It needs setUserInfo to have set a user id, because equals is called on that id.
   */
  private boolean fromMe(AVIMTypedMessage msg) {
    String selfId = ChatManagerWrapper.getInstance().getUserId();
    return selfId.equals(IMUtils.getSimpleUserInfo(msg).getUserId());
  }

}
