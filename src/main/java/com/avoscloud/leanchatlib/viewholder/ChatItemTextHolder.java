/*
 * Renders text-style chat rows. initView picks one of three text layouts by room type and side,
 * and bindData fills that TextView from a text, score or system message. Text and score messages
 * are localized using the message attrs, then passed through emotion replacement. System messages
 * instead toggle whole areas of the inherited row (name, content layout, system banner, time) and
 * may wire a tap that asks the React Native bridge to open a game room or a recap. bindData relies
 * on contentView having been assigned by initView.
 */
package com.avoscloud.leanchatlib.viewholder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.controller.EmotionHelper;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.util.Constants;
import com.ixroria.leancloud.util.IMUtils;

public class ChatItemTextHolder extends ChatItemHolder {
  protected TextView contentView;

  public ChatItemTextHolder (Context context, ViewGroup root, boolean isLeft, int roomType) {
    super(context, root, isLeft, roomType);
  }

  @Override
  public void initView() {
    super.initView();
    // Host rooms always use the left text layout whatever isLeft says; other rooms choose left or
    // right by isLeft. Each branch looks up its own view id, so an id must match the layout
    // inflated beside it.
    if (mRoomType == Constants.ROOM_TYPE_HOST) {
      contentLayout.addView(View.inflate(getContext(), R.layout.kt_chat_left_text_item, null));
      contentView = (TextView) itemView.findViewById(R.id.chat_left_text_tv);
    } else {
      if (isLeft) {
        contentLayout.addView(View.inflate(getContext(), R.layout.kt_chat_send_left_text_item, null));
        contentView = (TextView) itemView.findViewById(R.id.chat_send_left_text_tv);
      } else {
        contentLayout.addView(View.inflate(getContext(), R.layout.kt_chat_send_right_text_item, null));
        contentView = (TextView) itemView.findViewById(R.id.chat_send_text);
      }
    }
  }

  @Override
  public void bindData(Object o) {
    super.bindData(o);
    AVIMMessage message = (AVIMMessage) o;
    // The first two checks test message and the third tests o; both refer to the same object.
    if (message instanceof KTTextMessage) {
      KTTextMessage textMessage = (KTTextMessage) message;
      String text = IMUtils.getI18nTextFromAVIMMessage(textMessage.getText(), textMessage.getAttrs());
      contentView.setText(EmotionHelper.replace(getContext(), text));
    } else if (message instanceof KTScoreMessage) {
      String text = IMUtils.getI18nTextFromAVIMMessage(((KTScoreMessage) message).getMsgText(), ((KTScoreMessage) message).getAttrs());
      contentView.setText(EmotionHelper.replace(getContext(), text));
    } else if (o instanceof KTSystemMessage) {
      KTSystemMessage systemMessage = (KTSystemMessage) o;
      processSystemMessageUI(systemMessage);
      // The listener is either set or cleared on every system-message bind, so a recycled row does
      // not keep the tap action of an earlier system message.
      if (NotificationUtils.hasAction(systemMessage.getType())) {
        contentView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // When a type matches both checks, the game room wins and the recap is not opened.
            if (NotificationUtils.gotoGameRoom(systemMessage.getType())) {
              RNBridgeManagerModule.getInstance().emitGoToGameRoom(systemMessage.getTeamId(), systemMessage.getGameId());
            } else if (NotificationUtils.gotoRecap(systemMessage.getType())) {
              RNBridgeManagerModule.getInstance().emitGoToGameRecap(systemMessage.getTeamId(), systemMessage.getGameId());
            }
          }
        });
      } else {
        contentView.setOnClickListener(null);
      }
    }
  }

  /**
   * Chooses one of three presentations: a host-room banner, a centred line for game rooms or
   * listed types, or an ordinary bubble.
   */
  private void processSystemMessageUI(KTSystemMessage message) {
    if (mRoomType == Constants.ROOM_TYPE_HOST) {
      nameView.setVisibility(View.GONE);
      contentLayout.setVisibility(View.GONE);
      mTvSystem.setVisibility(View.VISIBLE);
      mSystemContent.setVisibility(View.VISIBLE);
      mSystemContent.setText(message.getMsgText());
    } else if (mRoomType == Constants.ROOM_TYPE_GAME || NotificationUtils.isShowSystemMsgUI(message.getType())) {
      //game 直接显示在中间
      timeView.setVisibility(View.GONE);
      mSystemContent.setVisibility(View.VISIBLE);
      mRLChatContent.setVisibility(View.GONE);
      mSystemContent.setText(message.getMsgText());
      // With a receivers list, the centred line stays visible only if it contains the current
      // user's id. For example, receivers ["a","b"] and current user "c" hides it. A null list
      // shows it to everyone.
      JSONArray receivers = message.getReceivers();

      if (receivers != null) {
        if (receivers.contains(ChatManagerWrapper.getInstance().getUserId())) {
          mSystemContent.setVisibility(View.VISIBLE);
        } else {
          mSystemContent.setVisibility(View.GONE);
        }
      } else {
        //receivers字段为null，表示该系统消息要向群组成员
        mSystemContent.setVisibility(View.VISIBLE);
      }
      mSystemContent.setText(message.getMsgText());
    } else {
      // Any other system message renders like a normal bubble and can carry highlighted text.
      timeView.setVisibility(View.VISIBLE);
      mSystemContent.setVisibility(View.GONE);
      mRLChatContent.setVisibility(View.VISIBLE);
      setTextForSystemMessage(message.getMsgText());
    }
  }

  /**
   * Colours only the first tagged span red. The end index is found after the opening tag is
   * removed, so both indices refer to the final string. For "Win <zp_a>3</zp_a> pts": start is 4,
   * the text becomes "Win 3</zp_a> pts", end is 5, and the span 4..5 covers "3" in "Win 3 pts".
   */
  private void setTextForSystemMessage(String msgText) {
    if (!TextUtils.isEmpty(msgText) && msgText.contains("<zp_a>")) {
      int start = msgText.indexOf("<zp_a>");
      msgText = msgText.replace("<zp_a>", "");
      int end = msgText.indexOf("</zp_a>");
      msgText = msgText.replace("</zp_a>", "");

      SpannableStringBuilder sb = new SpannableStringBuilder(msgText);
      sb.setSpan(new ForegroundColorSpan(App.ctx.getResources().getColor(R.color.kt_red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      contentView.setText(sb);
    } else {
      contentView.setText(msgText);
    }
  }
}
