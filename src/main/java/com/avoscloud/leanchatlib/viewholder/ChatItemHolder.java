/*
 * Base row for one chat message in a RecyclerView. The constructor picks the left or right layout
 * by isLeft and then calls initView. Subclasses override initView to add their own body to
 * contentLayout after the shared views are looked up. bindData resets visibility left over from a
 * recycled row, fills in time, name and avatar, and shows progress or the error marker according
 * to the message's status. A tap on the error marker posts a resend event for the bound message on
 * the default EventBus.
 */
package com.avoscloud.leanchatlib.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avoscloud.leanchatlib.event.ImTypeMessageResendEvent;
import com.avoscloud.leanchatlib.utils.Utils;
import com.ixroria.R;
import com.ixroria.leancloud.entity.SimpleUserInfo;
import com.ixroria.leancloud.util.IMUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * A chat row: time, avatar, name, send status and a content area (contentLayout) that each
 * message type fills in initView. Also inflates the video body and its tag views, which the video
 * holder adds.
 */
public class ChatItemHolder extends CommonViewHolder {

  protected boolean isLeft;
  protected int mRoomType;

  /**
   * The message last bound. The resend click reads it when tapped, so it always resends what the
   * row currently shows.
   */
  protected AVIMMessage message;
  protected ImageView avatarView;
  protected TextView timeView;
  protected TextView nameView;
  protected LinearLayout contentLayout;
  protected View statusLayout;
  protected View progressBar;
  protected TextView errorView;
  protected TextView mTvSystem;
  protected TextView mSystemContent;
  protected View mRLChatContent;

  /**
   * Inflated with no parent, so it appears only once a subclass adds it to a layout.
   */
  protected View mLLVideoBody;
  protected ImageView tagAudioImg;
  protected TextView tagTeamTxt;
  protected ImageView tagEventImg;
  protected TextView tagEventTxt;
  protected TextView mTvHighLight;

  private String mConversationId;

  public ChatItemHolder(Context context, ViewGroup root, boolean isLeft, int roomType) {
    super(context, root, isLeft ? R.layout.chat_item_left_layout : R.layout.chat_item_right_layout);
    this.isLeft = isLeft;
    this.mRoomType = roomType;
    // initView runs from the base constructor, so an override runs before the subclass's own field
    // initializers and constructor body, and it may use only what the base has set.
    initView();
  }

  public void initView() {
    avatarView = (ImageView) itemView.findViewById(R.id.chat_item_avatar);
    timeView = (TextView) itemView.findViewById(R.id.chat_item_time);
    nameView = (TextView) itemView.findViewById(R.id.chat_item_name);
    contentLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_content);
    statusLayout = itemView.findViewById(R.id.chat_item_layout_status);
    progressBar = itemView.findViewById(R.id.chat_item_progress);
    errorView = (TextView) itemView.findViewById(R.id.chat_item_tv_error);
    mTvSystem = (TextView) itemView.findViewById(R.id.chat_item_tv_system);
    mSystemContent = (TextView) itemView.findViewById(R.id.chat_item_tv_system_content);
    mRLChatContent = itemView.findViewById(R.id.chat_item_layout_chat_content);

    // One video body is inflated per holder, not per bind, so its views are reused across
    // messages.
    mLLVideoBody = View.inflate(getContext(), R.layout.chat_item_video_body, null);
    tagTeamTxt = (TextView) mLLVideoBody.findViewById(R.id.tv_tag_team);
    tagEventImg = (ImageView) mLLVideoBody.findViewById(R.id.iv_tag_event);
    tagEventTxt = (TextView) mLLVideoBody.findViewById(R.id.tv_tag_event);
    mTvHighLight = (TextView) mLLVideoBody.findViewById(R.id.tv_high_light);

    errorView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventBus.getDefault().post(new ImTypeMessageResendEvent(message));
      }
    });
  }

  public void setConversationId(String conversationId) {
    mConversationId = conversationId;
  }

  @Override
  public void bindData(Object o) {
    message = (AVIMMessage) o;
    // A recycled row may have been a system row before.
    mTvSystem.setVisibility(View.GONE);
    mSystemContent.setVisibility(View.GONE);
    mRLChatContent.setVisibility(View.VISIBLE);
    contentLayout.setVisibility(View.VISIBLE);

    timeView.setText(Utils.millisecsToDateString(message.getTimestamp()));
    SimpleUserInfo userInfo = IMUtils.getSimpleUserInfo(message);
    nameView.setText(userInfo.getUserName());
    // An empty avatar falls back to the default drawable, so a recycled row never keeps the
    // previous sender's picture.
    if (!TextUtils.isEmpty(userInfo.getUserAvatar())) {
      ImageLoader.getInstance().displayImage(userInfo.getUserAvatar(), avatarView);
    } else {
      avatarView.setImageResource(R.drawable.chat_default_avatar);
    }

    // Failed shows the tappable error marker and sending shows the progress bar. Each of those
    // branches sets both children, because a recycled row may be showing either. Any other status
    // hides the whole status area.
    AVIMMessage.AVIMMessageStatus status = message.getMessageStatus();
    if (status == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed) {
      statusLayout.setVisibility(View.VISIBLE);
      errorView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    } else if (status == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending) {
      statusLayout.setVisibility(View.VISIBLE);
      errorView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      statusLayout.setVisibility(View.GONE);
    }
  }

  /**
   * bindData does not touch this visibility, so it survives rebinding until it is changed here
   * again.
   */
  public void showTimeView(boolean isShow) {
    timeView.setVisibility(isShow ? View.VISIBLE : View.GONE);
  }

  public void showUserName(boolean isShow) {
    nameView.setVisibility(isShow ? View.VISIBLE : View.GONE);
  }
}
