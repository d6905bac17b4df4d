/*
 * Runs the VideoToolsManager native module inside a Robolectric app and checks its collection,
 * watermark, save and local-highlight methods against real media files. Each test makes its clips
 * with the ffmpeg command-line tool and checks outputs with ffmpeg and ffprobe. Calls go through
 * the ReactInstanceManager by their JS names. Every answer, promise settlement or view event is
 * found by scanning the context's recorded JSCall list while the main looper is idled. Some tests
 * also start a loopback HttpServer to serve clips by URL.
 */
package com.ixroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ixbetia.platform.ixroria.CollectionAudioMixer;
import com.ixroria.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The VideoToolsManager methods, called by their JS names on clips made for the run with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class RNVideoToolsManagerModuleTest {
    // The title and the ending logo of a collection are 3 s each; the ending watermark is 1 s.
    private static final double TITLE_AND_LOGO = 6;
    private static final double ENDING = 1;

    /**
     * The running App. setUp sets it before every test, and the helpers use it for its cache and
     * files directories.
     */
    private App mApp;
    /**
     * The manager that the setUp method starts. Every native call and every lookup of recorded JS
     * calls goes through its current React context.
     */
    private ReactInstanceManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        mManager = mApp.getReactNativeHost().getReactInstanceManager();
        // The context is built off the test thread, so the resources are copied in the background.
        // The await below blocks until every listed file exists, so no test reads an asset that
        // has not been copied yet.
        mManager.createReactContextInBackground();
        // App.prepareOnBackground copies the resources the module reads out of the assets.
        final File resources = new File(mApp.getFilesDir(), "ixroria_resources");
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (String path : new String[]{"audios/basketball/222_loop2_winning-spree_0010.aac",
                        "audios/other/129_loop1_vibe-2_0008.aac", "fonts/PingFang-SC-Regular.ttf",
                        "ixroria/common/logo_end.img", "ixroria/common/manual_norecap_bg.img",
                        "images/common_presetavatar_gray.png", "images/portrait_default.png"}) {
                    if (!new File(resources, path).exists()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void mashupWithUrlStringsMakesAGameRecapWithProgressOnTheVideoToolsView() throws Exception {
        // Each test gives its VideoTools view its own tag. viewEvents matches progress events by
        // that tag.
        int tag = showVideoTools(7);
        WritableMap team = Arguments.createMap();
        team.putString("name", "Hawks");
        team.putString("presetAvatar", "1");
        WritableMap game = Arguments.createMap();
        game.putInt("sport", 9);
        game.putInt("gameType", 1);
        game.putString("scoreOurs", "3");
        game.putString("scoreTheirs", "1");
        game.putDouble("startTime", 1.7e12);
        game.putMap("team", team);
        game.putString("opponent", "Owls");
        WritableMap info = Arguments.createMap();
        info.putArray("videos", videos(clip("a.mp4", 1), clip("b.mp4", 2)));
        info.putString("collectionTitle", "Final");
        info.putMap("game", game);

        ReadableMap result = call("mashupWithUrlStrings", tag, info);
        assertFalse(result.getBoolean("isCanceled"));
        // Two clips of 1 s and 2 s plus the 6 s of title and logo give an expected collection of 9
        // s.
        assertPlayable(result.getString("path"), 1 + 2 + TITLE_AND_LOGO);
        final int view = tag;
        await(new Callable<Boolean>() {
            public Boolean call() {
                List<Object> progress = viewEvents(view, "onMashupProgress");
                // The last onMashupProgress event sent to this view must report exactly 1.0, so
                // progress has to be reported through to completion.
                return ((ReadableMap) progress.get(progress.size() - 1)).getDouble("progress") == 1.0;
            }
        });
    }

    /**
     * The clips count as soundless here (the retriever reads no metadata), so each is first copied
     * with a silent track: that copy goes with the other steps' files, and only the collection stays.
     */
    @Test
    public void mashupWithUrlStringsMakesAPersonalHighlightAndLeavesNoIntermediateFiles() throws Exception {
        int tag = showVideoTools(17);
        WritableMap info = Arguments.createMap();
        info.putArray("videos", videos(clip("c.mp4", 2), clip("d.mp4", 1)));
        info.putString("collectionTitle", "My week");
        info.putString("userName", "Ann");
        // Snapshots the cache and collection directories before the call. After the call, the
        // difference must be exactly the result file.
        List<String> before = files(mApp.getCacheDir(), new File(FileUtil.getVideoCollectionDir()));

        ReadableMap result = call("mashupWithUrlStrings", tag, info);
        assertPlayable(result.getString("path"), 2 + 1 + TITLE_AND_LOGO);
        List<String> left = files(mApp.getCacheDir(), new File(FileUtil.getVideoCollectionDir()));
        left.removeAll(before);
        // Any leftover silent-track copy or other step file would make this list longer than the
        // single result path.
        assertEquals(Arrays.asList(new File(result.getString("path")).getPath()), left);
    }

    @Test
    public void theCollectionMixerFailsOnMusicItCannotRead() throws Exception {
        String music = new File(mApp.getCacheDir(), "music.m4a").getPath();
        // Makes a 2 s AAC sine file to pass as the music. The mixer must reject it with
        // IllegalArgumentException, and the empty catch counts that as a pass.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:a", "aac", music);
        try {
            new CollectionAudioMixer().ffmpegMixAudio(mApp, clip("k.mp4", 1), music, music + ".mp4", 70, 1);
            fail("mixed with unreadable music");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void twoMashupsAtOnceEachDownloadAndComposeTheirOwnClips() throws Exception {
        // The server holds the first clip of each request until the test lets it go.
        final CountDownLatch[] held = {new CountDownLatch(1), new CountDownLatch(1)};
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 on the loopback address lets the system pick a free port. The URL below reads the
        // chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives every request its own thread, so a held request from one collection
        // does not block the other collection's downloads. With the default executor, the held a1
        // request would stall b1.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            asked.add(name);
            try {
                // Only names whose second character is '1' are held. For example, "a1.mp4" waits
                // on held['a'-'a'] = held[0] and "b1.mp4" on held[1], while "a2.mp4" and "b2.mp4"
                // are served at once.
                if (name.charAt(1) == '1') {
                    held[name.charAt(0) - 'a'].await();
                }
            } catch (InterruptedException ignored) {
            }
            // Sends the exact file length as the content length, then streams the file from the
            // cache directory where clip() wrote it.
            exchange.sendResponseHeaders(200, new File(mApp.getCacheDir(), name).length());
            Files.copy(new File(mApp.getCacheDir(), name).toPath(), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        WritableMap first = Arguments.createMap();
        first.putArray("videos", videos(url + "a1.mp4", url + "a2.mp4"));
        WritableMap second = Arguments.createMap();
        second.putArray("videos", videos(url + "b1.mp4", url + "b2.mp4"));
        // The clips are written before either request starts, because the handler reads them only
        // when a request arrives.
        for (String name : new String[]{"a1.mp4", "a2.mp4", "b1.mp4", "b2.mp4"}) {
            clip(name, 1);
        }

        mManager.callNativeMethod("VideoToolsManager", "mashupWithUrlStrings", showVideoTools(47), first, null);
        await(() -> asked.contains("a1.mp4"));
        // The second collection starts only after the first has asked for a1, so both are in
        // progress together.
        mManager.callNativeMethod("VideoToolsManager", "mashupWithUrlStrings", showVideoTools(57), second, null);
        await(() -> asked.contains("b1.mp4"));
        // Releasing only the first collection's held clip must let exactly one collection resolve
        // while the second is still blocked. This shows that neither waits on the other's
        // downloads.
        held[0].countDown();
        await(() -> answers("mashupWithUrlStrings").size() == 1);
        held[1].countDown();
        await(() -> answers("mashupWithUrlStrings").size() == 2);
        server.stop(0);
        // Both answers must be resolves. Each collection has two 1 s clips plus title and logo, so
        // 1 + 1 + 6 = 8 s.
        for (JSCall answer : answers("mashupWithUrlStrings")) {
            assertEquals(answer.toString(), "resolve", answer.method);
            assertPlayable(((ReadableMap) answer.args[0]).getString("path"), 1 + 1 + TITLE_AND_LOGO);
        }
    }

    @Test
    public void cancelVideoCollectionStopsTheMashupAndResolvesAsCanceled() throws Exception {
        final int tag = showVideoTools(27);
        WritableMap info = Arguments.createMap();
        info.putArray("videos", videos(clip("e.mp4", 2), clip("f.mp4", 2)));
        mManager.callNativeMethod("VideoToolsManager", "mashupWithUrlStrings", tag, info, null);
        // Cancels only after the first progress event, so the cancel reaches a collection that is
        // actually running.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !viewEvents(tag, "onMashupProgress").isEmpty();
            }
        });
        mManager.callNativeMethod("VideoToolsManager", "cancelVideoCollection");
        // The pending promise still resolves after a cancel, with isCanceled set, instead of being
        // rejected.
        assertTrue(result("mashupWithUrlStrings").getBoolean("isCanceled"));
    }

    @Test
    public void downloadAndSaveVideoToCameraRollDownloadsAndAddsTheEndingWatermark() throws Exception {
        final String clip = clip("g.mp4", 2);
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/g.mp4", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, new File(clip).length());
                Files.copy(new File(clip).toPath(), exchange.getResponseBody());
                exchange.close();
            }
        });
        server.start();
        // Snapshot of the saved-videos directory, so the new file can be found by difference
        // afterwards.
        List<String> before = savedVideos();
        mManager.callNativeMethod("VideoToolsManager", "downloadAndSaveVideoToCameraRoll",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/g.mp4", false, null);
        // The result comes back as a callback, not a promise. The server is stopped only once it
        // has arrived.
        JSCall callback = await("downloadAndSaveVideoToCameraRoll");
        server.stop(0);
        assertEquals(1, ((ReadableMap) callback.args[0]).getInt("code"));
        List<String> saved = savedVideos();
        saved.removeAll(before);
        // The 2 s download plus the 1 s ending watermark gives 3 s.
        assertPlayable(saved.get(0), 2 + ENDING);
    }

    @Test
    public void saveVideoToCameraRollWithWatermarkAddsTheEndingWatermark() throws Exception {
        ReadableMap result = call("saveVideoToCameraRollWithWatermark", clip("h.mp4", 1));
        assertPlayable(result.getString("path"), 1 + ENDING);
    }

    /**
     * Where the decimal separator is a comma, the seek time and blur sizes still reach ffmpeg with a point.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void saveVideoToCameraRollWithWatermarkWorksWhereTheDecimalSeparatorIsAComma() throws Exception {
        ReadableMap result = call("saveVideoToCameraRollWithWatermark", clip("j.mp4", 1));
        assertPlayable(result.getString("path"), 1 + ENDING);
    }

    @Test
    public void saveVideoToCameraRollCopiesTheVideoAndResolvesItsPath() throws Exception {
        ReadableMap result = call("saveVideoToCameraRoll", clip("i.mp4", 1));
        // The saved copy must be placed under the external saved-videos directory.
        assertTrue(result.getString("path").startsWith(savedDir()));
        assertPlayable(result.getString("path"), 1);
        // A copy from a file that is not there leaves nothing that a later copy takes for done.
        String target = savedDir() + "j.mp4";
        // The source does not exist, so this copy must return false.
        assertFalse(FileUtil.copyFile(mApp.getCacheDir() + "/j.mp4", target));
        // Copying to the same target afterwards must succeed and give a full 1 s clip, not be
        // treated as already done.
        assertTrue(FileUtil.copyFile(clip("j.mp4", 1), target));
        assertPlayable(target, 1);
    }

    @Test
    public void localHighlightsListsTheLocalVideosNewestFirst() throws Exception {
        String dir = FileUtil.getVideoLocalDir();
        // These names carry a date and time. The listing must order the clips by that time, newest
        // first, whatever order they were written in.
        String older = clip(dir, "20240101-10_00_00.mp4", 1);
        String newer = clip(dir, "20240102-10_00_00.mp4", 1);
        String newest = clip(dir, "20240103-10_00_00.mp4", 1);

        ReadableMap all = call("getAllLocalHighlights");
        assertEquals(3, all.getInt("localHighlightsCount"));
        ReadableArray groups = all.getArray("localHighlights");
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            // Reads the first entry of each group, so each group is expected to lead with one clip
            // in time order.
            listed.add(groups.getArray(i).getMap(0).getString("videoUrl"));
        }
        assertEquals(Arrays.asList(newest, newer, older), listed);

        ReadableMap lastTwo = call("getLastTwoLocalHighlights");
        // The count covers all local clips even though only two are returned.
        assertEquals(3, lastTwo.getInt("localHighlightsCount"));
        assertEquals(2, lastTwo.getArray("localHighlights").size());
        assertEquals(newest, lastTwo.getArray("localHighlights").getMap(0).getString("videoUrl"));
    }

    @Test
    public void localHighlightsSortClipsWhoseNamesGiveNoTime() throws Exception {
        // Half the clips have names without a time; they all count as time 0 and go last.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            names.add(String.format("20240101-10_00_%02d.mp4", i));
            names.add("clip-" + i + ".mp4");
        }
        // A seeded shuffle gives the same mixed creation order on every run, so the sort cannot
        // rely on file order.
        Collections.shuffle(names, new Random(7));
        for (String name : names) {
            // Empty files are enough here, since only the names are sorted.
            assertTrue(new File(FileUtil.getVideoLocalDir(), name).createNewFile());
        }
        ReadableMap lastTwo = call("getLastTwoLocalHighlights");
        // The count is 32 timed plus 32 untimed clips. The newest timed one, second 31, must come
        // first ahead of every clip counted as time 0.
        assertEquals(64, lastTwo.getInt("localHighlightsCount"));
        assertTrue(lastTwo.getArray("localHighlights").getMap(0).getString("videoUrl").endsWith("/20240101-10_00_31.mp4"));
    }

    /**
     * Starts a root view of the app and asks the UIManager to create a VideoTools view under it
     * with the given tag. The tag is returned so the caller can pass it to the module and match
     * its events.
     */
    private int showVideoTools(int tag) {
        ReactRootView root = new ReactRootView(mApp);
        root.startReactApplication(mManager, "IxroRia");
        mManager.callNativeMethod("UIManager", "createView", tag, "VideoTools", root.getRootViewTag(), null);
        return tag;
    }

    /**
     * Calls a VideoToolsManager method and waits for its promise. The call fails the test unless
     * the promise resolves.
     */
    private ReadableMap call(String method, Object... args) throws Exception {
        mManager.callNativeMethod("VideoToolsManager", method, args);
        return result(method);
    }

    private ReadableMap result(String method) throws Exception {
        JSCall call = await(method);
        // A reject, or any settlement other than resolve, fails with the whole call in the
        // message.
        if (!call.method.equals("resolve")) {
            fail(method + " did not resolve: " + call);
        }
        return (ReadableMap) call.args[0];
    }

    /**
     * Waits until some recorded JS call targets "VideoToolsManager." plus the method name. If
     * several match, the last one scanned is returned.
     */
    private JSCall await(final String method) throws Exception {
        final JSCall[] found = new JSCall[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (JSCall call : mManager.getCurrentReactContext().getJSCalls()) {
                    if (call.module.equals("VideoToolsManager." + method)) {
                        found[0] = call;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Collects every recorded answer for a method without waiting. This lets a test count how many
     * of several concurrent calls have settled so far.
     */
    private List<JSCall> answers(String method) {
        List<JSCall> answers = new ArrayList<>();
        for (JSCall call : mManager.getCurrentReactContext().getJSCalls()) {
            if (call.module.equals("VideoToolsManager." + method)) {
                answers.add(call);
            }
        }
        return answers;
    }

    private List<Object> viewEvents(int tag, String name) {
        List<Object> events = new ArrayList<>();
        for (JSCall call : mManager.getCurrentReactContext().getJSCalls()) {
            // Keeps only receiveEvent calls for this view tag and event name, and returns their
            // payloads in recorded order.
            if (call.method.equals("receiveEvent") && call.args[0].equals(tag) && call.args[1].equals(name)) {
                events.add(call.args[2]);
            }
        }
        return events;
    }

    /**
     * Runs the main looper (where ffmpeg and the view callbacks arrive) until the condition holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Allows up to 180 000 ms, which is 3 minutes, for ffmpeg work before failing.
        long deadline = System.currentTimeMillis() + 180000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling the main looper delivers posted callbacks. The short sleep lets background
            // threads progress between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Builds the videos array that the module reads: one map per path, each with only a videoUrl.
     */
    private static WritableArray videos(String... paths) {
        WritableArray videos = Arguments.createArray();
        for (String path : paths) {
            WritableMap video = Arguments.createMap();
            video.putString("videoUrl", path);
            videos.pushMap(video);
        }
        return videos;
    }

    /**
     * Writes the clip into the app's cache directory and returns its path.
     */
    private String clip(String name, int seconds) throws Exception {
        return clip(mApp.getCacheDir().getPath(), name, seconds);
    }

    /**
     * A clip like the camera's: 854x480 H.264 with AAC sound.
     */
    private static String clip(String dir, String name, int seconds) throws Exception {
        String path = new File(dir, name).getPath();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=854x480:rate=30", "-f", "lavfi",
                "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", "-c:a", "aac", path);
        return path;
    }

    /**
     * The file decodes without error, has a sound track and a video track that lasts about seconds.
     */
    private static void assertPlayable(String path, double seconds) throws Exception {
        // A full decode to the null muxer fails run()'s exit-code check if any frame is broken.
        run("ffmpeg", "-v", "error", "-i", path, "-f", "null", "-");
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration",
                "-of", "default=nw=1", path);
        assertTrue(probe, probe.contains("codec_type=audio"));
        // With default=nw=1, ffprobe prints each entry as key=value on its own line. Skipping
        // "codec_type=video" plus its newline (17 characters) lands on the video stream's duration
        // line, and the 9 characters of "duration=" are skipped next. For example,
        // "codec_type=video\nduration=9.000000\n" gives 9.0.
        String video = probe.substring(probe.indexOf("codec_type=video") + 17);
        double duration = Double.parseDouble(video.substring(9, video.indexOf('\n')));
        // The allowed difference is 0.3 s either way.
        assertEquals(path, seconds, duration, 0.3);
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into the output, so an ffmpeg failure shows its messages in the
        // assertion text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The "\A" delimiter makes next() return the whole stream at once. Reading it before
        // waitFor stops a full output pipe from blocking the process.
        Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String output = scanner.hasNext() ? scanner.next() : "";
        // A non-zero exit code fails the test, with the command's output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static String savedDir() {
        return FileUtil.getVideoExternalDir();
    }

    /**
     * Lists the direct entries of each directory as paths. Subdirectories are not walked.
     */
    private static List<String> files(File... dirs) {
        List<String> paths = new ArrayList<>();
        for (File dir : dirs) {
            for (File file : dir.listFiles()) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    private static List<String> savedVideos() {
        List<String> paths = new ArrayList<>();
        File[] files = new File(savedDir()).listFiles();
        // A missing saved-videos directory makes listFiles return null, which is treated as an
        // empty directory.
        for (File file : files == null ? new File[0] : files) {
            paths.add(file.getPath());
        }
        return paths;
    }
}
