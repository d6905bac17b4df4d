package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CircularEncoderTest {

    @Test
    public void savesTheLastSpanFromAKeyFrame() throws Exception {
        final ArrayBlockingQueue<Integer> saves = new ArrayBlockingQueue<>(1);
        final long[] clock = new long[1];
        // 16x16 frames at 10 fps for 5 s into a 2 s ring: the encoder stand-in passes frames through.
        CircularEncoder encoder = new CircularEncoder(16, 16, 100000, 10, 2, new CircularEncoder.Callback() {
            @Override
            public void fileSaveComplete(int status) {
                saves.add(status);
            }

            @Override
            public long getPresentationTime() {
                return clock[0];
            }
        });
        byte[] frame = new byte[16 * 16 * 3 / 2];
        for (int i = 0; i < 50; i++) {
            frame[0] = (byte) i;
            clock[0] = (i + 1) * 100000000L;
            encoder.frameAvailable(frame);
            idleEncoderThread();
        }
        File out = File.createTempFile("clip", ".mp4");
        encoder.saveVideo(out);
        assertEquals(0, (int) saves.poll(5, TimeUnit.SECONDS));
        encoder.shutdown();

        // Newest frame at 5.0 s: the clip starts at the key frame of 3.0 s (frames 20..49).
        byte[] saved = Files.readAllBytes(out.toPath());
        assertEquals(30 * frame.length, saved.length);
        assertEquals(20, saved[0]);
        assertEquals(49, saved[29 * frame.length]);
    }

    private static void idleEncoderThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }
}
