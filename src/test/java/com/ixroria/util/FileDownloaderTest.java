/*
 * Checks that a download cut short leaves no file that a later lookup would take for a complete
 * cached copy. For each way the connection can end, reset and normal close, a one-shot local
 * server thread answers with a header promising 1,000,000 bytes. It sends only 20,000 and then
 * closes. download must return false, and no file named by the URL's MD5 may remain in the cache
 * dir.
 */
package com.ixroria.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Test
    public void brokenDownloadLeavesNoFileThatPassesForCached() throws Exception {
        // The connection breaks off mid-file, reset or closed.
        for (final boolean reset : new boolean[]{true, false}) {
            // Port 0 lets the system pick a free port; backlog 1 and loopback binding fit a single
            // local request.
            final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket socket = server.accept()) {
                        // Reads the request once so it is consumed before the reply; its content
                        // is not checked.
                        socket.getInputStream().read(new byte[4096]);
                        OutputStream os = socket.getOutputStream();
                        os.write("HTTP/1.0 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                        os.write(new byte[20000]);
                        os.flush();
                        // Linger on with timeout 0 makes the close that try-with-resources
                        // performs send a reset; linger off gives an ordinary close.
                        socket.setSoLinger(reset, 0);
                    } catch (Exception ignored) {
                    }
                }
            }).start();
            FileDownloader downloader = new FileDownloader(null);
            String dir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/clip.mp4";
            assertFalse(downloader.download(dir, url));
            // The cached file's name is the MD5 of the URL, so this is the exact file a later
            // cache check would find.
            assertFalse(new File(dir, Md5Util.getMD5(url)).exists());
            // Closed every round, so the next round gets its own server and port.
            server.close();
        }
    }
}
