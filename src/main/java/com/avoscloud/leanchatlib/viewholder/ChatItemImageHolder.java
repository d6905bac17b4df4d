/*
 * Image message row: adds the image layout into the base content area and shows the local file
 * when present, else the remote url.
 */
package com.avoscloud.leanchatlib.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixroria.R;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Chat row for image messages: the local file when it is still there, else the uploaded url.
 */
public class ChatItemImageHolder extends ChatItemHolder {
  protected ImageView contentView;

  public ChatItemImageHolder(Context context, ViewGroup root, boolean isLeft, int roomType) {
    super(context, root, isLeft, roomType);
  }

  @Override
  public void initView() {
    super.initView();
    // This runs inside the base constructor. contentView has no initializer, so the value set here
    // is not reset after the base constructor returns.
    contentLayout.addView(View.inflate(getContext(), R.layout.chat_item_image, null));
    contentView = (ImageView) itemView.findViewById(R.id.chat_item_image_iv);
  }

  @Override
  public void bindData(Object o) {
    super.bindData(o);
    if (o instanceof KTImageMessage) {
      KTImageMessage imageMessage = (KTImageMessage) o;
      String localPath = imageMessage.getLocalFilePath();
      String uri = !TextUtils.isEmpty(localPath) && new File(localPath).exists()
          ? "file://" + localPath : imageMessage.getFileUrl();
      // Cleared first so a recycled row never shows the previous image while loading, or at all
      // when there is no uri.
      contentView.setImageDrawable(null);
      if (!TextUtils.isEmpty(uri)) {
        ImageLoader.getInstance().displayImage(uri, contentView);
      }
    }
  }
}
