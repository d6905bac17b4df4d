// Stands in for LeanCloud's file store, the server behind AVFile URLs: a loopback HTTP server that serves the saved files.
package com.avos.avoscloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Started on first use on 127.0.0.1 at a free port. GET /objectId/name serves the saved file from
 * a Range header's start on; with the query vframe/jpg/offset/S/w/W/h/H it answers a JPEG of the
 * video's frame at S seconds scaled to WxH, made by the machine's ffmpeg.
 */
class AVFileServer {
    private static HttpServer sServer;

    static synchronized String getBaseUrl() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", AVFileServer::serve);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        return "http://" + sServer.getAddress().getAddress().getHostAddress() + ":" + sServer.getAddress().getPort();
    }

    static File getStoreDir() {
        return new File(AVOSCloud.applicationContext.getFilesDir(), "avoscloud_files");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(getStoreDir(), exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getQuery();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a Range header is read: bytes=100-199 gets everything from byte 100
        // on, and bytes=0- gets a plain 200. An HTTP server that honours ranges sends just the
        // requested part, with 206.
        long start = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        try (OutputStream out = exchange.getResponseBody()) {
            if (file.isFile() && query != null && query.startsWith("vframe/jpg/")) {
                String[] v = query.split("/");
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-ss", v[3], "-i", file.getPath(), "-frames:v", "1",
                        "-vf", "scale=" + v[5] + ":" + v[7], "-f", "image2pipe", "-c:v", "mjpeg", "-")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                byte[] jpeg = ffmpeg.getInputStream().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(jpeg.length > 0 ? 200 : 404, jpeg.length > 0 ? jpeg.length : -1);
                out.write(jpeg);
            } else if (file.isFile()) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (start > 0) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
                }
                exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
                try (InputStream in = new FileInputStream(file)) {
                    in.skip(start);
                    in.transferTo(out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }
}
