package com.ixbetia.platform.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120",
                "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "libx264", "-c:a", "aac", "-f", "mp4", in).start();
        assertEquals(0, ffmpeg.waitFor());
        assertTrue(topLevelBoxes(in).indexOf("moov") > topLevelBoxes(in).indexOf("mdat"));

        for (int send = 0; send < 2; send++) {
            final List<Integer> progress = new CopyOnWriteArrayList<>();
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
                        e.printStackTrace();
                    }
                }
            }).start();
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
        assertTrue(boxes.toString(), boxes.indexOf("moov") < boxes.indexOf("mdat"));
    }

    private static List<String> topLevelBoxes(String path) throws Exception {
        List<String> types = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            long left = new File(path).length();
            while (left >= 8) {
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
