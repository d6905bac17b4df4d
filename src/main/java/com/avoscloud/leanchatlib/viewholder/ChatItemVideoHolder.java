/*
 * Renders video chat rows: a thumbnail, a play-state marker and tag labels (audio icon, sport
 * event icon and name, tagged user names, or a fallback "tag in time" line with the message
 * timestamp). bindData copies the message's file details into mVideoInfo and fills tags from a
 * local cache or, when none are cached, from an asynchronous server query. It marks the row as
 * playing when a sticky VideoPlayingEvent names the same URL, then loads a thumbnail from a sized
 * URL or from a local file via the VideoThumbLoader. Taps post a VideoPlayEvent on EventBus
 * carrying mVideoInfo. The tag views, mTvHighLight and mLLVideoBody come from the base holder.
 */
package com.avoscloud.leanchatlib.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.entity.VideoInfo;
import com.ixroria.leancloud.data.LcApiService;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.event.VideoPlayEvent;
import com.ixroria.leancloud.event.VideoPlayingEvent;
import com.ixroria.sporttag.SportTagInfo;
import com.ixroria.util.VideoThumbLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatItemVideoHolder extends ChatItemHolder {
  private String TAG = ChatItemVideoHolder.class.getSimpleName();
  /**
   * The thumb loader is used only when a message has no file URL but its local copy exists on
   * disk.
   */
  public ChatItemVideoHolder(Context context, ViewGroup root, boolean isLeft, int roomType, VideoThumbLoader videoThumbLoader) {
    super(context, root, isLeft, roomType);
    mContext = context;
    mVideoThumbLoader = videoThumbLoader;
  }

  protected ImageView contentView;
  protected ImageView mIvVideoIcon;
  private TextView mTvVideoPlaying;
  private ImageView mImgPlayingIcon;
  /**
   * Overwritten on each bind, and replaced by an empty one for a message with no file. The click
   * handler posts this object, so a click always carries the most recently bound message's video.
   */
  private VideoInfo mVideoInfo = new VideoInfo();
  private Context mContext;
  private VideoThumbLoader mVideoThumbLoader;
  /**
   * Converts a 103 by 58 unit size to pixels by display density, truncating. At density 2.0 this
   * gives 206 by 116. The values are used only inside the thumbnail URL.
   */
  private final int WIDTH = (int) (103 * Utils.getDisplayDensity());
  private final int HEIGHT = (int) (58 * Utils.getDisplayDensity());
  /**
   * Recomputed on every bind from the sticky playing event; it is never carried over from an
   * earlier message.
   */
  private boolean mIsShowVideoPlaying = false;//是否显示视频播放状态
  @Override
  public void initView() {
    super.initView();
    // The inherited video body must be added before the lookups below, because they search
    // itemView and find its children only once it is attached.
    contentLayout.addView(mLLVideoBody);
    contentView = (ImageView) itemView.findViewById(R.id.chat_video_contents_iv);
    mIvVideoIcon = (ImageView) itemView.findViewById(R.id.chat_video_icon_iv);
    mTvVideoPlaying = (TextView) itemView.findViewById(R.id.tv_video_play);
    mImgPlayingIcon = (ImageView) itemView.findViewById(R.id.img_play);
    tagAudioImg = (ImageView) itemView.findViewById(R.id.iv_tag_img);

    // The handler reads the mVideoInfo field at click time, so it follows whichever VideoInfo the
    // latest bind assigned.
    contentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventBus.getDefault().post(new VideoPlayEvent(mVideoInfo));
      }
    });
  }

  /**
   * Shows either the playing label and icon or the plain video icon, never both.
   */
  private void setVideoPlayingBgVisibility(boolean isShow) {
    if (isShow) {
      mTvVideoPlaying.setVisibility(View.VISIBLE);
      mImgPlayingIcon.setVisibility(View.VISIBLE);
      mIvVideoIcon.setVisibility(View.GONE);
    } else {
      mTvVideoPlaying.setVisibility(View.GONE);
      mImgPlayingIcon.setVisibility(View.GONE);
      mIvVideoIcon.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void bindData(Object o) {
    super.bindData(o);
    final AVIMMessage message = (AVIMMessage) o;
    if (message instanceof KTVideoMessage) {
      KTVideoMessage msg = (KTVideoMessage) message;
      // Without a file, nothing below runs: the row shows no thumbnail or tags, and a tap plays
      // nothing, rather than keeping what the previous bind left.
      if (msg.getFile() == null) {
        mVideoInfo = new VideoInfo();
        ImageLoader.getInstance().displayImage(null, contentView);
        contentView.setBackgroundResource(R.color.chat_video_bg);
        setVideoTagInfo(new VideoTagInfo(), message);
        return;
      }
      // These writes reuse the same VideoInfo object rather than creating a new one per bind.
      mVideoInfo.conversationId = msg.getConversationId();
      mVideoInfo.title = msg.getAVFile().getName();
      mVideoInfo.fileId = msg.getAVFile().getObjectId();
      mVideoInfo.videoUrl = msg.getAVFile().getUrl();
      mVideoInfo.localPath = msg.getLocalFilePath();

      if (mVideoInfo.fileId != null) {
        // The local cache is tried first, and only its first entry is shown.
        ArrayList<VideoTagInfo> videoTagInfoList = VideoTagManager.getVideoTagInfoFromLocal(mVideoInfo.fileId);
        if (videoTagInfoList != null && videoTagInfoList.size() > 0) {
          setVideoTagInfo(videoTagInfoList.get(0), message);
        } else {
          // No tags of a message bound earlier stay while the query runs or when it finds none.
          setVideoTagInfo(new VideoTagInfo(), message);
          ArrayList<String> fileIds = new ArrayList<>();
          fileIds.add(mVideoInfo.fileId);
          LcApiService.getInstance().queryVideoTags(fileIds, new LcApiService.CallBackListener() {
            @Override
            public void responseBack(Object object) {
              ArrayList<VideoTagInfo> videoTagInfoList = (ArrayList<VideoTagInfo>) object;
              // The answer is dropped if the holder has been bound to another message meanwhile.
              if (message == ChatItemVideoHolder.this.message && videoTagInfoList != null && videoTagInfoList.size() > 0) {
                setVideoTagInfo(videoTagInfoList.get(0), message);
              }
            }
          });
        }
      }else{
        // Without a file id, no tags can be looked up, so the row falls back to the timestamp
        // highlight line.
        tagTeamTxt.setVisibility(View.GONE);
        tagEventImg.setVisibility(View.GONE);
        tagEventTxt.setVisibility(View.GONE);
        mTvHighLight.setVisibility(View.VISIBLE);
        mTvHighLight.setText(App.ctx.getResources().getString(R.string.kt_home_video_tag_in_time) + "(" + Utils.millisecsToDateString(message.getTimestamp()) + ")");
      }
      // A sticky event stays available after posting, so rows bound after playback began still
      // show the playing state. A missing event or event URL counts as not playing.
      VideoPlayingEvent event = EventBus.getDefault().getStickyEvent(VideoPlayingEvent.class);
      if (event != null && event.mVideoUrl != null && event.mVideoUrl.equals(msg.getAVFile().getUrl())) {
        mIsShowVideoPlaying = true;
      } else {
        mIsShowVideoPlaying = false;
      }

      setVideoPlayingBgVisibility(mIsShowVideoPlaying);

      String localFilePath = mVideoInfo.localPath;
      // The remote URL takes priority. The local file is used only when the URL is empty and the
      // file exists; with neither, the thumbnail is left untouched. At density 2.0 the URL ends
      // with "?vframe/jpg/offset/0/w/206/h/116".
      if (!TextUtils.isEmpty(mVideoInfo.videoUrl)) {
        String url = mVideoInfo.videoUrl + "?vframe/jpg/offset/0" + "/w/" + WIDTH + "/h/" + HEIGHT;
        ImageLoader.getInstance().displayImage(url, contentView, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String imageUri, View view) {

          }

          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

          }

          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The loaded bitmap is also set as the view background once loading completes.
            view.setBackground(new BitmapDrawable(loadedImage));
          }

          @Override
          public void onLoadingCancelled(String imageUri, View view) {

          }
        });
      } else if (!TextUtils.isEmpty(localFilePath) && new File(localFilePath).exists()) {
        contentView.setTag(localFilePath);
        mVideoThumbLoader.showThumbByAsynctack(localFilePath, contentView);
      }
    }
  }

  /**
   * Each tag group is shown only when its value is present. The highlight line appears only when
   * there is neither an event nor user names; audio alone does not suppress it, so an audio-only
   * tag shows both the icon and the highlight line.
   */
  private void setVideoTagInfo(VideoTagInfo videoTagInfo, AVIMMessage message) {
    boolean isShowTagFlag = false;
    if (TextUtils.isEmpty(videoTagInfo.getTaggedAudio())) {
      tagAudioImg.setVisibility(View.GONE);
    } else {
      tagAudioImg.setVisibility(View.VISIBLE);
    }

    // A null or zero event id means no event tag.
    if (videoTagInfo.getTaggedEventId() == null || videoTagInfo.getTaggedEventId() == 0) {
      tagEventTxt.setVisibility(View.GONE);
      tagEventImg.setVisibility(View.GONE);
    } else {
      tagEventTxt.setVisibility(View.VISIBLE);
      tagEventImg.setVisibility(View.VISIBLE);
      setTagEvent(videoTagInfo);
      isShowTagFlag = true;
    }

    if (TextUtils.isEmpty(videoTagInfo.getTaggedUserNames())) {
      tagTeamTxt.setVisibility(View.GONE);
    } else {
      tagTeamTxt.setVisibility(View.VISIBLE);
      tagTeamTxt.setText(videoTagInfo.getTaggedUserNames());
      isShowTagFlag = true;
    }
    if (isShowTagFlag) {
      mTvHighLight.setVisibility(View.GONE);
    } else {
      mTvHighLight.setVisibility(View.VISIBLE);
      mTvHighLight.setText(App.ctx.getResources().getString(R.string.kt_home_video_tag_in_time) + "(" + Utils.millisecsToDateString(message.getTimestamp()) + ")");
    }
  }

  /**
   * Searches the sport tag list linearly for the tagged id. The icon is resolved by prefixing the
   * tag's small icon name, and the label by looking up the tag's name key as a string resource. If
   * no entry matches, the event views keep whatever content they already had.
   */
  private void setTagEvent(VideoTagInfo videoTagInfo) {
    List<SportTagInfo> sportTags = VideoTagManager.getSportTags();
    if (sportTags != null) {
      for (SportTagInfo sportTag : sportTags) {
        // Unboxing is safe here only because the caller enters this method after ruling out a null
        // event id.
        if (sportTag.getId() == videoTagInfo.getTaggedEventId().intValue()) {
          String smallIconName = sportTag.getSmall_icon_name();
          int iconId = App.ctx.getResources().getIdentifier("assets_images_" + smallIconName, "drawable", App.ctx.getPackageName());
          tagEventImg.setImageResource(iconId);

          String keyName = sportTag.getName_key();
          int keyNameId = App.ctx.getResources().getIdentifier(keyName, "string", App.ctx.getPackageName());
          keyName = App.ctx.getString(keyNameId);
          tagEventTxt.setText(keyName);

          break;
        }
      }
    } else {
      // With no sport tag list loaded, the event icon and name stay hidden even though an id is
      // present.
      tagEventImg.setVisibility(View.GONE);
      tagEventTxt.setVisibility(View.GONE);
    }
  }
}
