/*
 * A FrameLayout inflated from view_chat that reports chat actions to the JavaScript side of React
 * Native. Video taps, highlight-capture requests and game-over notices go out as direct events
 * tied to this view's id through RCTEventEmitter. A sent video is both posted on the EventBus and
 * broadcast app-wide as POST_VIDEO through RCTNativeAppEventEmitter. The constructor casts its
 * context, so the view can only be built with a ReactContext.
 */
package com.ixroria.leancloud;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.entity.VideoInfo;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.event.VideoSentEvent;
import com.ixroria.util.AppUtils;
import com.ixroria.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IMView extends FrameLayout {

    private String TAG = IMView.class.getSimpleName();

    private ReactContext mReactContext;
    private RCTNativeAppEventEmitter mEmitter;

    public IMView(Context context) {
        super(context);
        // The cast throws ClassCastException unless the context is a ReactContext, such as the
        // ThemedReactContext that IMViewManager passes in.
        mReactContext = (ReactContext) context;
        initView(context);
        // Looked up once and kept for emitPostVideo; the direct events look up RCTEventEmitter
        // again on every call.
        mEmitter = mReactContext.getJSModule(RCTNativeAppEventEmitter.class);

    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_chat, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtil.d(TAG, "onAttachedToWindow()");
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * EventBus subscribers get the VideoSentEvent first, then the same VideoInfo is reported to
     * JavaScript.
     */
    public void onVideoSent(VideoInfo videoInfo) {
        EventBus.getDefault().post(new VideoSentEvent(videoInfo));
        // JS Push
        emitPostVideo(videoInfo);
    }

    /**
     * Sends onTapVideoMessage to this view's JS handler; thumbUrl carries the video URL itself.
     * Only the first locally stored tag for the fileId is read; its audio, event id and user names
     * are added only when present, and the names become the title, so a video with no tags sends
     * no title at all.
     */
    public void onVideoPlay(VideoInfo videoInfo) {
        LogUtil.d(TAG, "onVideoPlay( ) ,,, videoInfo === " + videoInfo.toString());
        WritableMap event = Arguments.createMap();
        event.putString("teamId", videoInfo.teamId);
        event.putString("gameId", videoInfo.gameId);
        event.putString("fileId", videoInfo.fileId);
        event.putString("videoUrl", videoInfo.videoUrl);
        event.putString("thumbUrl", videoInfo.videoUrl);
        ArrayList<VideoTagInfo> videoTagInfos = VideoTagManager.getVideoTagInfoFromLocal(videoInfo.fileId);
        if (videoTagInfos != null && videoTagInfos.size() > 0) {
            VideoTagInfo tagInfo = videoTagInfos.get(0);
            String taggedAudio = tagInfo.getTaggedAudio();
            String mediaTitle = tagInfo.getTaggedUserNames();
            if (!TextUtils.isEmpty(taggedAudio)) {
                event.putString(KTVideoTagMessage.TAGGED_AUDIO, taggedAudio);
            }
            // The comparison with null shows the event id is a boxed value; it is checked before
            // being unboxed into putInt.
            if (tagInfo.getTaggedEventId() != null) {
                event.putInt(KTVideoTagMessage.TAGGED_EVENT_ID, tagInfo.getTaggedEventId());
            }
            if (!TextUtils.isEmpty(mediaTitle)) {
                event.putString("title", mediaTitle);
            }
        }
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onTapVideoMessage", event);
    }

    public void onTakeVideo() {
        showHighlightCapture();
    }

    /**
     * Builds the POST_VIDEO payload; title is added only when non-empty, while null strings such
     * as messageId are put as they are.
     */
    private void emitPostVideo(VideoInfo videoInfo) {
        LogUtil.d(TAG, "emitPostVideo( ) ,,, videoInfo === " + videoInfo.toString());
        WritableMap event = Arguments.createMap();
        event.putString("teamId", videoInfo.teamId);
        event.putString("gameId", videoInfo.gameId);
        event.putString("fileId", videoInfo.fileId);
        event.putBoolean("isCollection", videoInfo.isCollection);
        event.putInt("width", videoInfo.width);
        event.putInt("height", videoInfo.height);
        event.putInt("length", videoInfo.length);
        event.putString("localPath", videoInfo.localPath);
        if (!TextUtils.isEmpty(videoInfo.title)) {
            event.putString("title", videoInfo.title);
        }

        event.putString("messageId", videoInfo.messageId);
        // WritableMap has no long type, so both long times are stored as doubles, which hold them
        // exactly up to 2^53.
        event.putDouble("timestamp", videoInfo.timestamp);
        event.putDouble("clientCreatedTime", videoInfo.clientCreatedTime);
        event.putString("deviceId", AppUtils.getDeviceId(App.ctx));
        // Optional side file named after the video, e.g. clip.mp4 gives clip.mp4.meta; its lines
        // are joined without separators, parsed as JSON, and longitude, latitude and heading are
        // copied only when present.
        File metaFile = new File(videoInfo.localPath + ".meta");
        if (metaFile.exists()) {
            // Read and parse errors are swallowed and the event is still emitted; keys copied
            // before a failing getDouble stay in the event.
            try (BufferedReader br = new BufferedReader(new FileReader(metaFile))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                if (sb.length() > 0) {
                    JSONObject metaJson = new JSONObject(sb.toString());
                    String[] metaKeys = {"longitude", "latitude", "heading"};
                    for (String key : metaKeys) {
                        if (metaJson.has(key)) {
                            event.putDouble(key, metaJson.getDouble(key));
                        }
                    }
                }
            } catch (IOException | JSONException e) {
            }
        }
        // Broadcast as an app-wide event by name, not tied to this view's id like the other
        // events.
        mEmitter.emit("POST_VIDEO", event);
    }

    public void showHighlightCapture() {
        // This event carries no payload.
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onTapHighlightCapture", null);
    }

    public void endGame(String conversationId) {
        WritableMap map = Arguments.createMap();
        map.putString("conversationId", conversationId);
        mReactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onReceiveGameOverMessage", map);
    }

    /**
     * Besides the normal request, posts a pass that measures this view with EXACTLY its current
     * width and height and lays it out at its current bounds, so the children are laid out again
     * while this view keeps its size.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(new Runnable() {
            @Override
            public void run() {
                measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                layout(getLeft(), getTop(), getRight(), getBottom());
            }
        });
    }
}
