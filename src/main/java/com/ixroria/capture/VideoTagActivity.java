/*
 * Lets the user attach a sport-event tag, tagged user ids and a recorded voice-over to a video,
 * then reports the choices back. onCreate reads the current tags from the intent and starts
 * looping playback. The tag button hands off to a React "VideoTagging" screen, whose
 * RNBridgeNativeEvent reply arrives through EventBus and updates the tag fields. The audio button
 * cycles through record, stop and remove, driven by AudioRecorder callbacks, and the shared flags
 * mTagging and mRecording keep the two modes from overlapping. modified() compares the current
 * fields with the intent extras, and onClose uses it to choose between RESULT_OK with the changes
 * and RESULT_CANCELED.
 */
package com.ixroria.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.ixroria.KTActivity;
import com.ixroria.R;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.RNBridgeNativeEvent;
import com.ixroria.audio.AudioRecorder;
import com.ixroria.leancloud.event.VideoSentEvent;
import com.ixroria.permission.PermissionManager;
import com.ixroria.permission.PermissionUtil;
import com.ixroria.sporttag.SportTagInfo;
import com.ixroria.util.ReadableMapUtil;
import com.ixroria.util.ResUtil;
import com.ixroria.video.KTVideoView;
import com.ixroria.video.VideoController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class VideoTagActivity extends KTActivity implements AudioRecorder.AudioRecorderListener {
    private static final String TAG = VideoTagActivity.class.getSimpleName();

    private KTVideoView mVideoView;
    private TextView mTagButton;
    private TextView mAudioButton;
    private ImageButton mCloseButton;
    private ImageView mAudioDoneImage;
    private LinearLayout mAudioIndicator;
    private TextView mAudioCountdown;
    private View mContentContainer;
    private ReactRootView mWhiteBoard;
    private String mVideoUrl;
    /**
     * In milliseconds; starts from the capture limit and is replaced by the player's duration once
     * the video is prepared, so the recording countdown matches the actual clip.
     */
    private long mVideoDuration = Capture.VIDEO_DURATION * 1000L;

    /**
     * Fourteen bar views around the countdown, built on the first recording; indices 0 to 6 sit
     * left of the countdown and 7 to 13 right of it.
     */
    private ArrayList<View> mSticks;
    private boolean mTagging;
    private AudioRecorder mAudioRecorder;
    /**
     * Newest volume first, at most seven entries, fed by onCurrentAudioVolume and drawn by
     * renderSticks.
     */
    private ArrayList<Double> mVolumes;
    private boolean mRecording;
    /**
     * Wall-clock start of the current recording, used only for the countdown.
     */
    private long mRecordStartTime;

    /**
     * Holds the URL passed in with the intent, a path returned by the recorder, or null when no
     * audio is attached.
     */
    private String mTaggedAudioUrl;
    private int mTaggedEventId;
    private ArrayList<String> mTaggedUserIds;
    private String mTitle;
    private String mFileId;
    private String mMediaId;
    private ReadableArray mNewGameParticipantsIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoUrl = getIntent().getStringExtra("videoUrl");
        // Without a video there is nothing to tag; the other extras and views are left unset,
        // which onDestroy checks for.
        if (mVideoUrl == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        mMediaId = getIntent().getStringExtra("mediaId");
        mFileId = getIntent().getStringExtra("fileId");
        mTitle = getIntent().getStringExtra("taggedUserNames");
        // 0 means no event is tagged, here and in every other use of this field.
        mTaggedEventId = getIntent().getIntExtra("taggedEventId", 0);
        mTaggedUserIds = getIntent().getStringArrayListExtra("taggedUserIds");
        mTaggedAudioUrl = getIntent().getStringExtra("taggedAudio");
        setContentView(R.layout.activity_video_tagging);
        mContentContainer = findViewById(R.id.tagging_view);

        mTagButton = (TextView)findViewById(R.id.tag_button);
        mAudioButton = (TextView)findViewById(R.id.audio_button);
        mAudioDoneImage = (ImageView)findViewById(R.id.audio_done_image);
        mAudioIndicator = (LinearLayout)findViewById(R.id.audio_indicator);
        mAudioCountdown = (TextView)findViewById(R.id.audio_countdown);
        mWhiteBoard = (ReactRootView)findViewById(R.id.white_board);
        mCloseButton = (ImageButton)findViewById(R.id.close_button);
        mVideoView = (KTVideoView)findViewById(R.id.video_view);
        mVideoView.setVideoController((VideoController)findViewById(R.id.video_controller));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // getDuration is in milliseconds, the same unit as the countdown arithmetic.
                mVideoDuration = mp.getDuration();
            }
        });

        mTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagEvent(v);
            }
        });
        mAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapAudio(v);
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback stops repeating while recording, so reaching the end of the video ends
                // a recording that the user did not stop first.
                if (mRecording) {
                    stopRecording();
                }
            }
        });
        // Any tagged audio is handed over together with the video so it plays along.
        mVideoView.setSource(mVideoUrl, mTaggedAudioUrl);
        mVideoView.start();

        // mRightMargin is inherited; when positive it is applied as the right margin of the
        // content container.
        if (mRightMargin > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentContainer.getLayoutParams();
            params.setMargins(0, 0, (int)mRightMargin, 0);
            mContentContainer.setLayoutParams(params);
        }
        mAudioRecorder = new AudioRecorder(this);
        renderTagButton();
        renderAudioButton();
        // Registered last, so the onEventMainThread handlers only run once every view has been
        // found.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        // Translucent navigation and full-screen UI are reapplied on every resume, not once in
        // onCreate.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        View decorView = window.getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        mAudioRecorder.onHostResume();
        mVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorder and player follow the activity lifecycle; onResume resumes both.
        mAudioRecorder.onHostPause();
        mVideoView.suspend();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing was set up when onCreate finished early
        if (mVideoView == null) {
            return;
        }
        mVideoView.destroyProxy();
        mAudioRecorder.onHostDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Audio that differs from what the intent supplied was recorded here and not saved, so
        // backing out asks the recorder to delete it.
        String intentAudio = getIntent().getStringExtra("taggedAudio");
        if (mTaggedAudioUrl != null && !mTaggedAudioUrl.equals(intentAudio)) {
            mAudioRecorder.delete();
        }
        super.onBackPressed();
    }

    public void onClose(View v) {
        // The React bridge is told about the save, and the caller gets only the fields that are
        // set; mMediaId and the new participant ids go to the bridge only.
        if (modified()) {
            RNBridgeManagerModule.getInstance().emitSaveVideoTag(mVideoUrl, mTaggedEventId, mTaggedUserIds, mTaggedAudioUrl, mTitle, mFileId, mMediaId, mNewGameParticipantsIds);
            Intent data = new Intent();
            if (mTaggedEventId != 0) {
                data.putExtra("taggedEventId", mTaggedEventId);
            }
            if (mTaggedUserIds != null && !mTaggedUserIds.isEmpty()) {
                data.putStringArrayListExtra("taggedUserIds", mTaggedUserIds);
            }
            if (mTaggedAudioUrl != null) {
                data.putExtra("taggedAudio", mTaggedAudioUrl);
            }
            if (mFileId != null) {
                data.putExtra("fileId", mFileId);
            }
            if (mTitle != null) {
                data.putExtra("taggedUserNames", mTitle);
            }
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    public void onTagEvent(View v) {
        // Tagging is refused with a toast during a recording, and a second tap while the board is
        // open is ignored.
        if (mRecording) {
            Toast.makeText(this, getResources().getString(R.string.tag_please_save_audio), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mTagging) {
            return;
        }
        mTagging = true;
        // Content fades out and playback is suspended while the React board fades in over it;
        // onEventMainThread reverses all three.
        mContentContainer.animate().alpha(0).setDuration(300).start();
        mVideoView.suspend();
        mWhiteBoard.setVisibility(View.VISIBLE);
        mWhiteBoard.animate().alpha(1).setDuration(300).start();
        Bundle initialProperties = new Bundle();
        Bundle tagParams = new Bundle();
        if (mTaggedEventId != 0) {
            tagParams.putInt("taggedEventId", mTaggedEventId);
        }
        // User ids are sent as a String array inside the "tagData" bundle, next to the event id
        // when one is set.
        if (mTaggedUserIds != null) {
            tagParams.putStringArray("taggedUserIds", mTaggedUserIds.toArray(new String[mTaggedUserIds.size()]));
        }
        initialProperties.putBundle("tagData", tagParams);
        mWhiteBoard.startReactApplication(mReactInstanceManager, "VideoTagging", initialProperties);
    }

    public void onTapAudio(View v) {
        if (mTagging) {
            return;
        }
        // The single audio button has three states: a running recording is stopped, attached audio
        // is removed, and otherwise a new recording starts.
        if (mRecording) {
            stopRecording();
        } else if (mTaggedAudioUrl != null) {
            // Only a local file path or file URI is deleted from disk; a remote URL is just
            // dropped.
            if (mTaggedAudioUrl.startsWith("/") || mTaggedAudioUrl.startsWith("file://")) {
                mAudioRecorder.delete();
            }
            mTaggedAudioUrl = null;
            mVideoView.setAudioSource(null);
            renderAudioButton();
            renderCloseIcon();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        // Only the microphone group is asked for. A denial leaves the screen as it was.
        String[] permissions = PermissionUtil.getPermissionsFromRN(PermissionUtil.TYPE_MICROPHONE);
        PermissionManager.getInstance(VideoTagActivity.this).requestPermissions(VideoTagActivity.this, new PermissionManager.OnRequestListener() {
            @Override
            public void onSuccess() {
                // Volumes from an earlier take are cleared so the bars start empty.
                if (mVolumes == null) {
                    mVolumes = new ArrayList<>();
                } else {
                    mVolumes.clear();
                }
                if (mSticks == null) {
                    constructSticks();
                }
                // Recording starts from the top of the video with the player muted and not
                // looping, so the completion listener in onCreate ends it at the video's end.
                mVideoView.seekTo(0);
                mVideoView.setRepeat(false);
                mVideoView.setVolume(0.0f);
                // If the recorder does not start, mRecording stays false and the button below is
                // drawn in its idle state.
                if (mAudioRecorder.startRecording()) {
                    mRecording = true;
                    mRecordStartTime = System.currentTimeMillis();
                }
                renderAudioButton();
            }

            @Override
            public void onFail() {

            }

            @Override
            public void onFail(String deniedPermissionName) {

            }
        }, null, permissions);
    }

    private void stopRecording() {
        // The recorder's result becomes both the tagged audio and the video view's audio track,
        // and looping and sound are restored.
        mTaggedAudioUrl = mAudioRecorder.stopRecording();
        mVideoView.setAudioSource(mTaggedAudioUrl);
        mVideoView.setRepeat(true);
        mVideoView.setVolume(1);
        // The button itself is redrawn later by animateAudioDone, after its saved animation.
        renderCloseIcon();
        mRecording = false;
        animateAudioDone();
    }

    public void onEventMainThread(RNBridgeNativeEvent event) {
        // Every event from the VideoTagging module closes the board; only "onTagDone" with data
        // also replaces the tag fields.
        if (!event.fromModule.equals("VideoTagging")) {
            return;
        }
        if (event.event.equals("onTagDone") && event.data != null) {
            mTaggedEventId = ReadableMapUtil.getInt(event.data, "taggedEventId", 0);
            ReadableArray taggedUserIdsArray = ReadableMapUtil.getReadableArray(event.data, "taggedUserIds");
            // An empty or missing array leaves mTaggedUserIds null, so a cleared list compares as
            // unchanged in modified() against an intent that had none.
            if (taggedUserIdsArray != null && taggedUserIdsArray.size() > 0) {
                mTaggedUserIds = new ArrayList<>();
                for (int i = 0; i < taggedUserIdsArray.size(); i ++) {
                    // Null entries are skipped.
                    if (!taggedUserIdsArray.isNull(i)) {
                        mTaggedUserIds.add(taggedUserIdsArray.getString(i));
                    }
                }
            } else {
                mTaggedUserIds = null;
            }
            mTitle = ReadableMapUtil.getString(event.data, "taggedUserNames");
            mNewGameParticipantsIds = ReadableMapUtil.getReadableArray(event.data, "newGameParticipantsIds");
            renderTagButton();
            renderCloseIcon();
        }
        mContentContainer.animate().alpha(1).setDuration(300).start();
        mVideoView.resume();
        mWhiteBoard.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Cleared only after the fade ends, so onTagEvent stays blocked until the board is
                // fully gone.
                mTagging = false;

                // After the fade, the used root view is unmounted and swapped for a fresh one with
                // the same layout params. The next onTagEvent then starts the React app on a clean
                // ReactRootView.
                ViewGroup parent = (ViewGroup)mWhiteBoard.getParent();
                ViewGroup.LayoutParams params = mWhiteBoard.getLayoutParams();
                mWhiteBoard.unmountReactApplication();
                parent.removeView(mWhiteBoard);
                mWhiteBoard = new ReactRootView(VideoTagActivity.this);
                parent.addView(mWhiteBoard, params);
                mWhiteBoard.setAlpha(0);
                mWhiteBoard.setVisibility(View.GONE);
            }
        }).start();
    }

    public void onEventMainThread(VideoSentEvent event) {
        // When the sent-video event names this activity's local video, its fileId is kept so
        // onClose can return it.
        if (event.videoInfo.localPath.equals(mVideoUrl)) {
            mFileId = event.videoInfo.fileId;
        }
    }

    private void constructSticks() {
        mSticks = new ArrayList<>();
        // The countdown is removed and re-added between the two groups of seven bars, so it ends
        // up in the middle.
        mAudioIndicator.removeView(mAudioCountdown);
        DisplayMetrics displayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics();
        for (int i = 0; i < 7; i ++) {
            View stick = new View(this);
            stick.setBackgroundColor(Color.WHITE);
            // Each bar is 2 dp wide with 1 dp on each side and starts at zero height; renderSticks
            // sets the heights.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(2.0f * displayMetrics.density), 0);
            params.setMargins((int)displayMetrics.density, 0, (int)displayMetrics.density, 0);
            mAudioIndicator.addView(stick, params);
            mSticks.add(stick);
        }
        mAudioIndicator.addView(mAudioCountdown);
        for (int i = 0; i < 7; i ++) {
            View stick = new View(this);
            stick.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(2.0f * displayMetrics.density), 0);
            params.setMargins((int)displayMetrics.density, 0, (int)displayMetrics.density, 0);
            mAudioIndicator.addView(stick, params);
            mSticks.add(stick);
        }
    }

    // Latest volumes are drawn outward from the countdown, mirrored on both sides
    private void renderSticks() {
        DisplayMetrics displayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics();
        for (int i = 0; i < 7; i ++) {
            int height = 0;
            if (mVolumes.size() > i) {
                // Heights are in dp: volume minus 50, truncated, integer-divided by 5, plus 4,
                // clamped to 4..12. For example 80 gives 30 / 5 + 4 = 10, 100 gives 14 clamped to
                // 12, and 40 gives 2 raised to 4; a slot with no volume yet stays at 0.
                height = (int)(mVolumes.get(i) - 50D) / 5 + 4;
                if (height > 12) {
                    height = 12;
                } else if (height < 4) {
                    height = 4;
                }
            }
            // Index 7 - i - 1 walks the left group outward from the countdown and i + 7 does the
            // same on the right, so volume i sets both bars at distance i.
            View stick = mSticks.get(7 - i - 1);
            ViewGroup.LayoutParams params = stick.getLayoutParams();
            params.height = (int)(height * displayMetrics.density);
            stick.setLayoutParams(params);
            stick = mSticks.get(i + 7);
            params = stick.getLayoutParams();
            params.height = (int)(height * displayMetrics.density);
            stick.setLayoutParams(params);
        }
    }

    private void renderTagButton() {
        int imageRes = 0;
        String title = null;
        // A matching sport tag supplies the icon, named "assets_images_" plus its icon name, and
        // the localized title, followed by ", " and the user names when they are present.
        if (mTaggedEventId != 0) {
            List<SportTagInfo> sportTags = VideoTagManager.getSportTags();
            if (sportTags != null) {
                for (SportTagInfo tagInfo : sportTags) {
                    if (tagInfo.getId() == mTaggedEventId) {
                        imageRes = ResUtil.getDrawableResId(this, "assets_images_" + tagInfo.getIcon_name_152());
                        title = ResUtil.getString(this, tagInfo.getName_key());
                        if (mTitle != null && !mTitle.isEmpty()) {
                            title = title + ", " + mTitle;
                        }
                        break;
                    }
                }
            }
        }
        // With no matching event, tagged users alone get the users icon and mTitle as title; with
        // nothing tagged the empty icon is used.
        if (imageRes == 0) {
            if (mTaggedUserIds != null && !mTaggedUserIds.isEmpty()) {
                imageRes = R.drawable.viewer_tag_button_users;
                title = mTitle;
            } else {
                imageRes = R.drawable.viewer_tag_button_nothing;
            }
        }
        // Any path that leaves the title null, including users with a null mTitle, falls back to
        // the initial prompt.
        if (title == null) {
            title = getResources().getString(R.string.tag_button_title_initial);
        }
        mTagButton.setCompoundDrawablesWithIntrinsicBounds(0, imageRes, 0, 0);
        mTagButton.setText(title);
    }

    private void renderAudioButton() {
        if (mRecording) {
            mAudioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.viewer_audio_done_button_recording, 0, 0);
            mAudioButton.setText(null);
            mAudioIndicator.setVisibility(View.VISIBLE);
            renderSticks();

            // Remaining seconds, truncated. For example, a 15000 ms video with 4200 ms elapsed
            // gives 10800 / 1000 = 10; the value only refreshes when a new volume arrives and
            // never shows below 0.
            long countdown = (mRecordStartTime + mVideoDuration - System.currentTimeMillis()) / 1000;
            if (countdown < 0) {
                countdown = 0;
            }
            mAudioCountdown.setText(String.format("%d", countdown));
        } else {
            mAudioIndicator.setVisibility(View.GONE);
            if (mTaggedAudioUrl != null) {
                mAudioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.viewer_audio_done_button_audio_added, 0, 0);
                mAudioButton.setText(getResources().getString(R.string.tag_audio_done));
            } else {
                mAudioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.viewer_audio_done_button_initial, 0, 0);
                mAudioButton.setText(getResources().getString(R.string.tag_audio_initial));
            }
        }
    }

    private void animateAudioDone() {
        DisplayMetrics displayMetrics = DisplayMetricsHolder.getScreenDisplayMetrics();
        mAudioIndicator.setVisibility(View.GONE);
        // The button stays disabled for the whole sequence: a 500 ms fade while the done image
        // slides in from 106 dp lower, a 1000 ms pause, then the image fades and the button
        // returns over 500 ms before it is re-enabled.
        mAudioButton.setEnabled(false);
        mAudioButton.setText(R.string.tag_audio_saved);
        mAudioButton.animate().alpha(0).setDuration(500).start();
        mAudioDoneImage.setTranslationY(106 * displayMetrics.density);
        mAudioDoneImage.setVisibility(View.VISIBLE);
        mAudioDoneImage.setAlpha(1);
        mAudioDoneImage.animate().translationY(0).setDuration(500).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAudioDoneImage.animate().alpha(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mAudioDoneImage.setVisibility(View.GONE);
                            }
                        }).start();
                        // Redrawn here so the button already shows the added-audio state as it
                        // fades back in.
                        renderAudioButton();
                        mAudioButton.animate().alpha(1).setDuration(500).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mAudioButton.setEnabled(true);
                            }
                        }).start();
                    }
                }, 1000);
            }
        }).start();
    }

    private boolean modified() {
        // Each field is compared with what the intent supplied; 0 stands for no event on both
        // sides.
        int taggedEventId = getIntent().getIntExtra("taggedEventId", 0);
        if (taggedEventId != mTaggedEventId) {
            return true;
        }
        ArrayList<String> taggedUserIds = getIntent().getStringArrayListExtra("taggedUserIds");
        // The reference check lets two nulls pass; otherwise the lists compare as sets, so order
        // and duplicates are not changes, while null against a non-null list always is.
        if (taggedUserIds != mTaggedUserIds) {
            if (taggedUserIds == null || mTaggedUserIds == null) {
                return true;
            }
            HashSet<String> intentUserSet = new HashSet<>(taggedUserIds);
            HashSet<String> currentUserSet = new HashSet<>(mTaggedUserIds);
            if (!intentUserSet.equals(currentUserSet)) {
                return true;
            }
        }
        String taggedAudio = getIntent().getStringExtra("taggedAudio");
        // Audio counts as changed when one side is null and the other is not, or when both are set
        // but differ; two nulls are unchanged.
        if (taggedAudio != null && !taggedAudio.equals(mTaggedAudioUrl)) {
            return true;
        }
        if (taggedAudio == null && mTaggedAudioUrl != null) {
            return true;
        }
        return false;
    }

    private void renderCloseIcon() {
        // Shows the add icon whenever modified() reports changes, otherwise the plain close icon.
        mCloseButton.setImageResource(modified() ? R.drawable.viewer_back_button_add : R.drawable.viewer_close_button);
    }

    @Override
    public void onCurrentAudioVolume(final double volume) {
        // The recorder may call from another thread, so list and view updates are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Newest at index 0; an eighth, oldest entry is dropped.
                mVolumes.add(0, volume);
                if (mVolumes.size() > 7) {
                    mVolumes.remove(7);
                }
                renderAudioButton();
            }
        });
    }

    @Override
    public void onAudioRecordError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the recording flag and the button are reset; the tagged audio is left as it
                // was.
                mRecording = false;
                renderAudioButton();
            }
        });
    }
}
