/*
 * Shows one chat audio message. initView adds a layout chosen by room type and side to the shared
 * content area, then finds the play button and duration label. bindData fills those views from a
 * KTAudioMessage, so it depends on initView having found them. When no local copy exists, the
 * button is pointed at a per-message cache path and an asynchronous download fills that file.
 */
package com.avoscloud.leanchatlib.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avoscloud.leanchatlib.utils.LocalCacheUtils;
import com.avoscloud.leanchatlib.utils.PathUtils;
import com.avoscloud.leanchatlib.view.PlayButton;
import com.ixroria.R;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.util.Constants;

public class ChatItemAudioHolder extends ChatItemHolder {
  protected TextView durationView;
  protected PlayButton playButton;
  public ChatItemAudioHolder (Context context, ViewGroup root,
                              boolean isLeft, int roomType) {
    super(context, root, isLeft, roomType);
  }

  @Override
  public void initView() {
    super.initView();
    // The host-room layout takes precedence over the left/right choice.
    if(mRoomType == Constants.ROOM_TYPE_HOST) {
      contentLayout.addView(View.inflate(getContext(), R.layout.chat_item_leftpart_audio, null));
    } else if (isLeft) {
      contentLayout.addView(View.inflate(getContext(), R.layout.chat_item_left_audio, null));
    } else {
      contentLayout.addView(View.inflate(getContext(), R.layout.chat_item_right_audio, null));
    }
    playButton = (PlayButton) itemView.findViewById(R.id.chat_play_button);
    durationView = (TextView) itemView.findViewById(R.id.chat_audio_duration);
  }

  @Override
  public void bindData(Object o) {
    super.bindData(o);
    if (o instanceof KTAudioMessage) {
      KTAudioMessage audioMessage = (KTAudioMessage) o;
      // Rounds the duration to whole units, so 3.6 shows as 4".
      durationView.setText(String.format("%.0f\"", audioMessage.getDuration()));
      String localFilePath = audioMessage.getLocalFilePath();
      if (!TextUtils.isEmpty(localFilePath)) {
        playButton.setPath(localFilePath);
      } else {
        // The path is derived from the message id, so the same message always maps to the same
        // cache file. The button gets that path before the download finishes.
        String filePath = PathUtils
          .getChatFilePath(getContext(), audioMessage.getMessageId());
        playButton.setPath(filePath);
        // download the audio file into the local cache path
        LocalCacheUtils.downloadFileAsync(
          audioMessage.getFileUrl(), filePath);
      }
    }
  }
}
