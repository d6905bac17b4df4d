/*
 * Robolectric test that starts a local HTTP origin, reads a clip through the HttpProxyCacheServer
 * that ProxyMananger builds, and checks that the cached file sits, byte for byte, at the path
 * VideoCacheUtil.getVideoCachedPath gives for the URL. The proxy reports cache progress through
 * listener callbacks on the main looper, so the test idles that looper while it waits for 100
 * percent.
 */
package com.ixroria.video.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.danikula.VideoCacheUtil;
import com.danikula.videocache.HttpProxyCacheServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyManangerTest {

    @Test
    public void proxyCachesAVideoWhereVideoCacheUtilLooks() throws Exception {
        // The values 0 to 255 repeat, so a shifted, short or zero-filled cache file fails the
        // comparison.
        final byte[] video = new byte[100000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        origin.start();
        // The URL is built from the loopback address's text form, the host the origin listens on;
        // the same string is the key VideoCacheUtil maps to a cache file.
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + origin.getAddress().getPort() + "/clip.mp4";
        Context ctx = RuntimeEnvironment.getApplication();
        HttpProxyCacheServer proxy = new ProxyMananger(ctx).getProxy();
        final List<Integer> percents = new ArrayList<>();
        // Collects the progress percents for this URL; 100 marks the cached file as complete.
        proxy.registerCacheListener((file, u, percent) -> percents.add(percent), url);

        // Reading the stream to its end makes the proxy download and cache all 100000 bytes; the
        // bytes returned are not checked here.
        read(proxy.getProxyUrl(url));
        File cached = new File(VideoCacheUtil.getVideoCachedPath(ctx, url));
        // Waits at most 50 × 100 ms = 5 s; each pass idles the main looper so posted listener
        // callbacks run.
        for (int i = 0; i < 50 && !percents.contains(100); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The comparison runs even if 100 never arrived, so a timeout shows up as a content
        // mismatch or a missing file.
        assertArrayEquals(video, Files.readAllBytes(cached.toPath()));
        origin.stop(0);
    }

    /**
     * Reads the URL to its end and returns every byte; try-with-resources closes the stream even
     * when reading fails.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
