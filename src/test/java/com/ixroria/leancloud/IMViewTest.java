/*
 * Tests the IMView chat view as it is mounted under MainActivity through ChatTestSupport. The
 * tests cover paging through history, and sending text, voice, gallery pictures, camera photos and
 * captured videos. They also cover showing received messages and video frames, tag labels on
 * reused rows, failed-message resend, video tag messages, and the direct events the view sends to
 * JS. Each test opens its own ChatTestSupport with a distinct user id, and tearDown closes it,
 * which needs chat to have been set. Peers send and read through ChatTestSupport.send and history;
 * in game rooms their client id is the user id followed by the conversation id. Background uploads
 * are awaited with waitFor, either directly or through waitForRows and lastIs.
 */
package com.ixroria.leancloud;

import static com.ixroria.leancloud.ChatTestSupport.history;
import static com.ixroria.leancloud.ChatTestSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avoscloud.leanchatlib.adapter.MultipleItemAdapter;
import com.avoscloud.leanchatlib.event.InputBottomBarRecordEvent;
import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.App;
import com.ixroria.MediaScanner;
import com.ixroria.R;
import com.ixroria.data.DBManager;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.event.SendEvent;
import com.ixroria.leancloud.util.Constants;
import com.ixroria.util.VideoThumbLoader;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The IMView view, mounted through its view manager as JS mounts it.
 */
@RunWith(RobolectricTestRunner.class)
public class IMViewTest {
    /**
     * Set at the start of every test and closed by tearDown.
     */
    private ChatTestSupport chat;

    @After
    public void tearDown() {
        // Runs after each test, even one that failed, so the next test never inherits a logged-in
        // user.
        chat.close();
    }

    private File file(String name) throws Exception {
        // Writes 2048 zero bytes under the cache dir, replacing any earlier file of that name, so
        // every attachment sent is non-empty.
        File file = new File(chat.activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        return file;
    }

    private static MultipleItemAdapter adapter(IMView view) {
        // The adapter of the chat's RecyclerView. Its item count is the number of message rows the
        // view holds, whether or not they are laid out.
        return (MultipleItemAdapter) ((RecyclerView) view.findViewById(R.id.recycler_chat)).getAdapter();
    }

    /** Waits until the chat shows count rows; sent files upload in the background. */
    private static void waitForRows(final IMView view, final int count) throws Exception {
        ChatTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly: an extra or missing row keeps the wait going until
                // its 30 s limit.
                return adapter(view).getItemCount() == count;
            }
        });
    }

    private static Callable<Boolean> lastIs(final String clientId, final String conversationId, final Class<?> type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll opens the peer's client, reads the newest page and closes the client
                // again. It is true once the newest message is of the given type.
                List<AVIMMessage> messages = history(clientId, conversationId);
                return !messages.isEmpty() && type.isInstance(last(messages));
            }
        };
    }

    @Test
    public void showsTheLatestPageThenOlderMessagesOnPullToRefresh() throws Exception {
        chat = new ChatTestSupport("h1", "Ann");
        for (int i = 0; i < 25; i++) {
            // All 25 messages are sent before the view is mounted, so the first load reads them
            // from history.
            ChatTestSupport.send("h2", "team-h", ChatTestSupport.text("m" + i, "h2", "Bob"));
        }
        IMView view = chat.mountChat(31, Constants.ROOM_TYPE_TEAM, "team-h");
        // The first load shows 20 of the 25, so one page is 20 messages: the newest 20 are m5 to
        // m24.
        assertEquals(20, adapter(view).getItemCount());

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The refresh listener is read from the layout's non-public field and called directly,
        // since no swipe gesture is simulated.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ChatTestSupport.idle();

        // The pull loads the remaining 5, so the list grows to 25 and now starts at m0.
        assertEquals(25, adapter(view).getItemCount());
        assertEquals("m0", ((KTTextMessage) adapter(view).getFirstMessage()).getText());
    }

    @Test
    public void sendsTheTypedText() throws Exception {
        chat = new ChatTestSupport("t1", "Ann");
        IMView view = chat.mountChat(32, Constants.ROOM_TYPE_TEAM, "team-t");

        ((EditText) view.findViewById(R.id.input_bar_et_content)).setText("hello team");
        view.findViewById(R.id.input_bar_btn_send).performClick();
        ChatTestSupport.idle();

        // Read as peer t2, so the message reached the conversation as other members read it, not
        // only the local list.
        assertEquals("hello team", ((KTTextMessage) last(history("t2", "team-t"))).getText());
        assertEquals(1, adapter(view).getItemCount());
        // The UPDATE_CONVERSATION text is the sender's name, a colon and a space, then the
        // message.
        assertEquals("Ann: hello team", chat.emitted("UPDATE_CONVERSATION").get(0).getString("text"));
    }

    @Test
    public void sendsARecordedVoice() throws Exception {
        chat = new ChatTestSupport("v1", "Ann");
        IMView view = chat.mountChat(33, Constants.ROOM_TYPE_TEAM, "team-v");

        // The record event carries the file path and the input bar's tag, which ties the recording
        // to this view's bar.
        EventBus.getDefault().post(new InputBottomBarRecordEvent(file("voice.aac").getPath(),
                view.findViewById(R.id.input_bottom_bar).getTag()));
        // The voice file uploads in the background, so the test polls the peer's history until an
        // audio message is the newest.
        ChatTestSupport.waitFor(lastIs("v2", "team-v", KTAudioMessage.class));

        // The received audio message carries the URL of the uploaded file.
        assertNotNull(((KTAudioMessage) last(history("v2", "team-v"))).getFileUrl());
    }

    @Test
    public void sendsAPictureFromTheGallery() throws Exception {
        chat = new ChatTestSupport("p1", "Ann");
        IMView view = chat.mountChat(34, Constants.ROOM_TYPE_TEAM, "team-p");

        view.findViewById(R.id.input_bar_btn_picture).performClick();
        // The gallery result reaches the activity with request code 102 and a file Uri as its
        // data, and the view picks the picture up from there.
        chat.activity.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("photo.jpg"))));
        ChatTestSupport.waitFor(lastIs("p2", "team-p", KTImageMessage.class));

        assertNotNull(((KTImageMessage) last(history("p2", "team-p"))).getFileUrl());
    }

    @Test
    public void sendsAPhotoTakenWithTheCameraApp() throws Exception {
        chat = new ChatTestSupport("q1", "Ann");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        IMView view = chat.mountChat(41, Constants.ROOM_TYPE_TEAM, "team-q");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the camera button has an
        // app to start.
        shadowOf(chat.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        view.findViewById(R.id.input_bar_btn_camera).performClick();
        // The output Uri comes from EXTRA_OUTPUT of the started intent. The picture is read back
        // from that path, which is why the result below carries no intent.
        Uri output = shadowOf(chat.activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
        // The camera app writes the picture where the Uri points.
        OutputStream picture = new FileOutputStream(output.getPath());
        picture.write(new byte[2048]);
        picture.close();
        // Request code 100 arrives with a null intent, as it does from a camera app that wrote to
        // EXTRA_OUTPUT.
        chat.activity.onActivityResult(100, Activity.RESULT_OK, null);
        ChatTestSupport.waitFor(lastIs("q2", "team-q", KTImageMessage.class));
    }

    @Test
    public void sendsACapturedVideoAndPostsIt() throws Exception {
        chat = new ChatTestSupport("c1", "Ann");
        chat.mountChat(35, Constants.ROOM_TYPE_GAME, "game-c");
        final File clip = new File(chat.activity.getCacheDir(), "capture.mp4");
        // ffmpeg must be on the PATH. It renders a one-second 320x240 test pattern at 10 fps into
        // a real mp4, logs beside the clip, and must exit with 0.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10",
                clip.getPath()).redirectErrorStream(true).redirectOutput(new File(clip.getPath() + ".log")).start();
        assertEquals(0, ffmpeg.waitFor());
        File meta = new File(clip.getPath() + ".meta");
        FileOutputStream out = new FileOutputStream(meta);
        // The sidecar holds only a longitude, so the POST_VIDEO payload can get 8.5 only from this
        // file.
        out.write("{\"longitude\": 8.5}".getBytes());
        out.close();

        // A take-video SendEvent for game-c sends the clip into the mounted game chat and leads to
        // POST_VIDEO.
        EventBus.getDefault().post(new SendEvent(SendEvent.TYPE_TAKE_VIDEO, clip.getPath(), "game-c"));
        ChatTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !chat.emitted("POST_VIDEO").isEmpty();
            }
        });

        ReadableMap post = chat.emitted("POST_VIDEO").get(0);
        assertEquals(clip.getPath(), post.getString("localPath"));
        assertEquals(8.5, post.getDouble("longitude"), 0);
        // The location file is closed once read.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Lists this process's open descriptors through /proc, which needs Linux. None of them
            // may resolve to the meta file.
            assertNotEquals(meta.getCanonicalPath(), fd.getCanonicalPath());
        }
        // The peer id is the user id followed by the conversation id, as for every game-room
        // member in these tests.
        KTVideoMessage sent = (KTVideoMessage) last(history("c2game-c", "game-c"));
        // POST_VIDEO's fileId must be the object id of the file the sent message carries.
        assertEquals(sent.getAVFile().getObjectId(), post.getString("fileId"));
        // The mapped local path is the clip path with a second .mp4 suffix, that is
        // capture.mp4.mp4 in the cache dir.
        assertEquals(clip.getPath() + ".mp4", DBManager.getInstance().queryVideoByUrl(sent.getFileUrl()));
    }

    @Test
    public void videoThumbLoaderLetsGoOfTheViewsOfFinishedLoads() throws Exception {
        chat = new ChatTestSupport("v1", "Ann");
        VideoThumbLoader loader = new VideoThumbLoader();
        ImageView row = new ImageView(chat.activity);
        // The row's tag holds the path, matching the path handed to the loader.
        row.setTag(file("v.mp4").getPath());
        loader.showThumbByAsynctack(file("v.mp4").getPath(), row);
        final WeakReference<ImageView> shown = new WeakReference<>(row);
        // Dropping the test's own reference leaves only what the loader holds. The weak reference
        // clears only once the loader lets go of the view after its load.
        row = null;
        ChatTestSupport.waitFor(() -> {
            // A collection is requested on every poll, because the reference clears only after the
            // view has been collected.
            System.gc();
            return shown.get() == null;
        });
        // clear runs only after the view is gone, so it plays no part in releasing it.
        loader.clear();
    }

    @Test
    public void showsAReceivedMessage() throws Exception {
        chat = new ChatTestSupport("r1", "Ann");
        IMView view = chat.mountChat(36, Constants.ROOM_TYPE_TEAM, "team-r");

        ChatTestSupport.send("r2", "team-r", ChatTestSupport.text("who is in?", "r2", "Bob"));
        // Laying the view out again makes the RecyclerView create a row for the message that
        // arrived after mounting.
        ChatTestSupport.layout(view);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_chat);
        // The peer's text shows in the left-side text view of the first row.
        assertEquals("who is in?", ((TextView) list.getChildAt(0).findViewById(R.id.chat_send_left_text_tv)).getText().toString());
    }

    @Test
    public void showsTheFrameOfAReceivedVideo() throws Exception {
        chat = new ChatTestSupport("f1", "Ann");
        final IMView view = chat.mountChat(42, Constants.ROOM_TYPE_GAME, "game-f");
        File clip = new File(chat.activity.getCacheDir(), "clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=10",
                clip.getPath()).redirectErrorStream(true).redirectOutput(new File(clip.getPath() + ".log")).start();
        assertEquals(0, ffmpeg.waitFor());
        KTVideoMessage video = new KTVideoMessage(clip.getPath());
        video.setAttrs(ChatTestSupport.attrs("f2", "Bob"));
        // Sent as the game-room peer, so the upload and delivery run in the background and the
        // test waits for the row.
        ChatTestSupport.send("f2game-f", "game-f", video);
        waitForRows(view, 1);
        ChatTestSupport.layout(view);

        final ImageView frame = (ImageView) ((RecyclerView) view.findViewById(R.id.recycler_chat)).getChildAt(0)
                .findViewById(R.id.chat_video_contents_iv);
        ChatTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The frame is set asynchronously, so the test polls until the image view holds a
                // bitmap.
                return frame.getDrawable() instanceof BitmapDrawable;
            }
        });
        // The frame asked for is 103x58 dp.
        float density = chat.activity.getResources().getDisplayMetrics().density;
        Bitmap bitmap = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        // The cast to int truncates. At density 1.5, for example, 103 dp gives 154 px and 58 dp
        // gives 87 px.
        assertEquals((int) (103 * density), bitmap.getWidth());
        assertEquals((int) (58 * density), bitmap.getHeight());
    }

    @Test
    public void aVideoRowBoundAgainShowsNoTagsOfTheVideoItShowedBefore() throws Exception {
        chat = new ChatTestSupport("x1", "Ann");
        final IMView view = chat.mountChat(43, Constants.ROOM_TYPE_GAME, "game-x");
        KTVideoMessage tagged = new KTVideoMessage(file("a.mp4").getPath());
        tagged.setAttrs(ChatTestSupport.attrs("x2", "Bob"));
        ChatTestSupport.send("x2game-x", "game-x", tagged);
        // The upload runs in the background: the second video is sent once the first one is shown.
        waitForRows(view, 1);
        KTVideoMessage untagged = new KTVideoMessage(file("b.mp4").getPath());
        untagged.setAttrs(ChatTestSupport.attrs("x2", "Bob"));
        ChatTestSupport.send("x2game-x", "game-x", untagged);
        waitForRows(view, 2);
        // Only a sent file has its id.
        VideoTagInfo tag = new VideoTagInfo();
        tag.setFileId(tagged.getAVFile().getObjectId());
        tag.setTaggedUserNames("Bob");
        // Only the first video's uploaded file id gets a tag row, with the names set.
        DBManager.getInstance().insertOrReplaceVideoTagInfo(tag);

        // The list reuses a row: it showed the tagged video and now shows the other one.
        RecyclerView.ViewHolder row = adapter(view).onCreateViewHolder((RecyclerView) view.findViewById(R.id.recycler_chat),
                adapter(view).getItemViewType(0));
        // A holder created outside the RecyclerView is bound by hand, first to row 0 and then to
        // row 1, which reproduces recycling.
        adapter(view).onBindViewHolder(row, 0);
        TextView names = (TextView) row.itemView.findViewById(R.id.tv_tag_team);
        // Binding the tagged video shows the names view.
        assertEquals(View.VISIBLE, names.getVisibility());
        adapter(view).onBindViewHolder(row, 1);
        // Binding the untagged video must hide the names view that the earlier bind made visible.
        assertEquals(View.GONE, names.getVisibility());
    }

    @Test
    public void keepsAFailedMessageAndResendsItWhenItsMarkIsTapped() throws Exception {
        chat = new ChatTestSupport("e1", "Ann");
        IMView view = chat.mountChat(37, Constants.ROOM_TYPE_TEAM, "team-e");
        // Closing the user's own client makes the next send fail.
        AVIMClient.getInstance("e1").close(null);
        ((EditText) view.findViewById(R.id.input_bar_et_content)).setText("are we on?");
        view.findViewById(R.id.input_bar_btn_send).performClick();
        ChatTestSupport.idle();
        // The failure is stored as one ErrorMsgInfo row.
        assertEquals(1, App.getDaoSession().getErrorMsgInfoDao().count());

        // The chat is left and opened again once online: the failed message is still there.
        chat.manager.callNativeMethod("UIManager", "dropView", 37);
        AVIMClient.getInstance("e1").open(null);
        // The new view under tag 40 loads the conversation afresh, so the failed message must come
        // back from storage rather than from the dropped view's list.
        view = chat.mountChat(40, Constants.ROOM_TYPE_TEAM, "team-e");
        // The failed message is the first one in the new view's list and keeps its failed status.
        assertEquals(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed, adapter(view).getFirstMessage().getMessageStatus());
        View row = ((RecyclerView) view.findViewById(R.id.recycler_chat)).getChildAt(0);
        // Tapping the error mark resends the message, which the peer then reads, and the stored
        // failure row is removed.
        row.findViewById(R.id.chat_item_tv_error).performClick();
        ChatTestSupport.idle();

        assertEquals("are we on?", ((KTTextMessage) last(history("e2", "team-e"))).getText());
        assertEquals(0, App.getDaoSession().getErrorMsgInfoDao().count());
    }

    @Test
    public void sendsAndStoresTheTagsOfAnUploadedVideo() throws Exception {
        chat = new ChatTestSupport("g1", "Ann");
        chat.mountChat(38, Constants.ROOM_TYPE_GAME, "game-g");

        WritableMap media = Arguments.createMap();
        media.putString("videoUrl", "http://files/v9");
        media.putInt("taggedEventId", 3);
        media.putString("taggedUserNames", "Bob");
        WritableArray userIds = Arguments.createArray();
        userIds.pushString("g2");
        media.putArray("taggedUserIds", userIds);
        WritableMap tag = Arguments.createMap();
        tag.putString("fileId", "file9");
        // The payload nests media under fileId: media holds the video URL, the event id, the names
        // and the user ids.
        tag.putMap("media", media);
        chat.manager.callNativeMethod("RNBridgeManager", "onVideoTagUploaded", tag);
        ChatTestSupport.idle();

        // The tag message reaches the game conversation as its peer reads it.
        KTVideoTagMessage received = (KTVideoTagMessage) last(history("g2game-g", "game-g"));
        assertEquals("file9", received.getFileId());
        assertEquals("g2", received.getTaggedUserIds()[0]);
        // The same file id also gets a local VideoTagInfo row holding the names.
        assertEquals("Bob", VideoTagManager.getVideoTagInfoFromLocal("file9").get(0).getTaggedUserNames());
    }

    @Test
    public void sendsItsDirectEvents() throws Exception {
        chat = new ChatTestSupport("d1", "Ann");
        final IMView view = chat.mountChat(39, Constants.ROOM_TYPE_GAME, "game-d");

        view.findViewById(R.id.input_bar_btn_video).performClick();
        // The video button starts no capture of its own: it only sends onTapHighlightCapture to JS
        // for tag 39.
        assertEquals(1, chat.directEvents(39, "onTapHighlightCapture").size());

        KTVideoMessage video = new KTVideoMessage(file("clip.mp4").getPath());
        video.setAttrs(ChatTestSupport.attrs("d2", "Bob"));
        ChatTestSupport.send("d2game-d", "game-d", video);
        waitForRows(view, 1);
        ChatTestSupport.layout(view);
        ((RecyclerView) view.findViewById(R.id.recycler_chat)).getChildAt(0).findViewById(R.id.chat_video_contents_iv).performClick();
        ReadableMap tap = chat.directEvents(39, "onTapVideoMessage").get(0);
        // The tap event carries the uploaded file's URL, not the local path the video was made
        // from.
        assertEquals(video.getFileUrl(), tap.getString("videoUrl"));
        // gameId comes from the fixed props that ChatTestSupport.mountChat sets.
        assertEquals("game1", tap.getString("gameId"));

        KTScoreMessage gameOver = new KTScoreMessage();
        Map<String, Object> attrs = ChatTestSupport.attrs("d2", "Bob");
        attrs.put(KTScoreMessage.KEY_ISGAMEOVER, true);
        // The game-over flag and the game conversation id are what the view reads before reporting
        // this score message.
        attrs.put(KTScoreMessage.KEY_GAMECONVERSATIONID, "game-d");
        gameOver.setAttrs(attrs);
        ChatTestSupport.send("d2game-d", "game-d", gameOver);
        // No idle is needed here because send already idles the main looper before it returns.
        assertEquals("game-d", chat.directEvents(39, "onReceiveGameOverMessage").get(0).getString("conversationId"));
    }
}
