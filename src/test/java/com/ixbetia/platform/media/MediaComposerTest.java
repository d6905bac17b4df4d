/*
 * Exercises MediaComposer and VideoUtilsImpl under Robolectric against real MP4 files made by an
 * ffmpeg program on the PATH. Each test builds its input with ffmpeg and runs the code under test.
 * It then inspects the result, either by listing the file's top-level MP4 boxes with topLevelBoxes
 * or by decoding a frame back with ffmpeg. For compose tests, clip() also registers metadata and
 * track formats with Robolectric's retriever and extractor shadows, so the platform media classes
 * report what the file holds.
 */
package com.ixbetia.platform.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaComposerTest {

    /**
     * The chat's video send path: ChatController writes the fast-start copy to the clip's path plus
     * ".mp4" and sends it once progress reaches 100, so sending the same clip again overwrites it.
     */
    @Test
    public void ffmpegFastStartPutsTheMoovFirstAndOverwritesAnEarlierCopy() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String dir = context.getCacheDir().getPath();
        final String in = dir + "/clip";
        final String out = in + ".mp4";
        // Generates 1 s of test-pattern video and sine audio into the clip path. -y overwrites a
        // file left by an earlier run.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120",
                "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "libx264", "-c:a", "aac", "-f", "mp4", in).start();
        assertEquals(0, ffmpeg.waitFor());
        // The input is required to have moov after mdat, so the final check proves a reorder took
        // place.
        assertTrue(topLevelBoxes(in).indexOf("moov") > topLevelBoxes(in).indexOf("mdat"));

        // Runs two sends to the same output path, so the second one meets an existing copy.
        for (int send = 0; send < 2; send++) {
            final List<Integer> progress = new CopyOnWriteArrayList<>();
            // The composer runs on its own thread while this thread keeps idling the main looper,
            // so any work the composer posts there can run.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new MediaComposer(new MediaComposer.MediaComposerProgressListener() {
                            @Override
                            public void onProgress(int value) {
                                progress.add(value);
                            }
                        }).ffmpegFastStart(context, dir, in, out);
                    } catch (Exception e) {
                        // A failed run is only printed. The test then fails at the deadline, with
                        // the progress values seen so far.
                        e.printStackTrace();
                    }
                }
            }).start();
            // Each send gets 30 s to report 100.
            long deadline = System.currentTimeMillis() + 30000;
            while (!progress.contains(100)) {
                if (System.currentTimeMillis() > deadline) {
                    fail("send " + send + " never reached 100: " + progress);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        List<String> boxes = topLevelBoxes(out);
        // In the final output, moov ahead of mdat is the fast-start layout. The box list is the
        // failure message.
        assertTrue(boxes.toString(), boxes.indexOf("moov") < boxes.indexOf("mdat"));
    }

    /**
     * Clips of the same settings are appended (the fast path); a caller interrupted while that runs
     * must not take the unfinished output as done.
     */
    @Test
    public void composeFilesThrowsWhenItsCallerIsInterruptedWhileComposing() throws Exception {
        final List<String> clips = Arrays.asList(clip("a"), clip("b"));
        final CountDownLatch composing = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // The listener holds the thread that reports progress at goOn until the caller has been
        // interrupted, so the interrupt arrives while composing is under way.
        final MediaComposer composer = new MediaComposer(value -> {
            composing.countDown();
            try {
                goOn.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (value == 100) {
                done.countDown();
            }
        });
        final Exception[] thrown = new Exception[1];
        Thread caller = new Thread(() -> {
            try {
                composer.composeFiles(clips, clips.get(0) + ".out.mp4");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        caller.start();
        assertTrue(composing.await(30, TimeUnit.SECONDS));
        caller.interrupt();
        caller.join(10000);
        // goOn is released only after the caller was interrupted and joined (for up to 10 s). The
        // composer can then finish, and done checks that it still reported 100.
        goOn.countDown();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // If nothing was thrown, the message shows "null".
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof InterruptedException);
    }

    /**
     * Composing again to the same path, as remaking a collection with fewer clips does, leaves a
     * file no longer than a fresh one.
     */
    @Test
    public void composeFilesOverALongerEarlierFileLeavesNothingOfIt() throws Exception {
        List<String> clips = Arrays.asList(clip("a"), clip("b"));
        String fresh = clips.get(0) + ".fresh.mp4";
        String again = clips.get(0) + ".again.mp4";
        try (FileOutputStream earlier = new FileOutputStream(again)) {
            // Fills the target with 1 << 20 = 1,048,576 zero bytes, more than the composition
            // writes. Equal lengths afterwards prove that none of the old tail remains.
            earlier.write(new byte[1 << 20]);
        }
        new MediaComposer(value -> { }).composeFiles(clips, fresh);
        new MediaComposer(value -> { }).composeFiles(clips, again);
        assertEquals(new File(fresh).length(), new File(again).length());
    }

    /**
     * The source turns from black to white at 1 s; a trim from 1.2 s shows white first.
     */
    @Test
    public void trimVideoWithWatermarkStartsAtTheOffset() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getCacheDir().getPath();
        // A 2 s source: 64x64 black for the first second and white for the next, with 2 s of sine
        // audio.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=black:s=64x64:d=1", "-f", "lavfi", "-i",
                "color=white:s=64x64:d=1", "-f", "lavfi", "-i", "sine=d=2", "-filter_complex", "[0:v][1:v]concat[v]",
                "-map", "[v]", "-map", "2:a", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", dir + "/src.mp4");
        // A fully transparent 16x16 PNG, so the watermark does not change the brightness of the
        // frame being measured.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=black@0:s=16x16,format=rgba", "-frames:v", "1",
                dir + "/clear.png");
        assertTrue(new VideoUtilsImpl(context).trimVideoWithWatermark(dir + "/src.mp4", dir + "/clear.png", 1.2f, 0.5f,
                dir + "/trimmed.mp4"));
        // Decodes the first frame of the output to stdout as 8-bit gray, one byte per pixel.
        byte[] frame = run("ffmpeg", "-v", "error", "-i", dir + "/trimmed.mp4", "-frames:v", "1", "-f", "rawvideo",
                "-pix_fmt", "gray", "-");
        long sum = 0;
        for (byte b : frame) {
            // Java bytes are signed, so the mask turns white, which reads as -1, back into 255.
            sum += b & 0xff;
        }
        // A mean above 128 means the frame is mostly white, which is the part after the 1 s
        // change. A black frame would fall far below it.
        assertTrue("mean luma " + sum / frame.length, sum / frame.length > 128);
    }

    /**
     * A 1 s clip made by ffmpeg, with the metadata and track formats the platform would read from it.
     */
    private static String clip(String name) throws Exception {
        String path = RuntimeEnvironment.getApplication().getCacheDir().getPath() + "/" + name + ".mp4";
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120", "-f", "lavfi", "-i", "sine",
                "-t", "1", "-c:v", "libx264", "-c:a", "aac", "-ac", "1", "-ar", "44100", path);
        // Keys are paired with values by index, and the shadow retriever returns them for this
        // path.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_BITRATE};
        String[] values = {"yes", "yes", "0", "160", "120", "200000"};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(path, keys[i], values[i]);
        }
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 160, 120);
        // Duration is in microseconds, so 1,000,000 is the 1 s that ffmpeg was told to make.
        video.setLong(MediaFormat.KEY_DURATION, 1000000L);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {1}));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {2}));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {3}));
        // Both tracks are registered for this path with empty sample data, video first and then
        // audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[0]);
        return path;
    }

    private static byte[] run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stdout is read fully before waitFor. Otherwise a large output, such as a raw frame,
        // could fill the pipe and block ffmpeg for good.
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(0, process.waitFor());
        return out.toByteArray();
    }

    /**
     * Lists the types of the file's top-level boxes in order. Each box starts with a 4-byte
     * big-endian size and a 4-byte type; the rest of the box is skipped.
     */
    private static List<String> topLevelBoxes(String path) throws Exception {
        List<String> types = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            long left = new File(path).length();
            // Stops once fewer than 8 bytes remain, since that is too little for another box
            // header.
            while (left >= 8) {
                // The mask reads the size as unsigned. For example, a 32-byte "ftyp" box leaves 24
                // bytes to skip.
                long size = in.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                in.readFully(type);
                types.add(new String(type, "US-ASCII"));
                in.skipBytes((int) size - 8);
                left -= size;
            }
        }
        return types;
    }
}
