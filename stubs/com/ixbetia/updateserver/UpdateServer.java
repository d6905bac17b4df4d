// Stand-in for the app-update server (UpdateHelper's check_version host and its APK downloads), which can't be had.
package com.ixbetia.updateserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP server on loopback. POST /api/2/app_version/check_version compares the posted
 * app_info.version_code with the newest release of that package in a releases file; GET
 * /apk/<name> serves a release's APK, honouring a Range header. The releases file is read on each
 * request:
 * <pre>
 * {"releases": [{"package_name": "com.ixroria", "version_code": 2, "version_name": "1.1",
 *   "apk": "ixroria-1.1.apk", "update_tips": "...", "change_log": "...", "is_force_update": false}]}
 * </pre>
 * where "apk" names a file next to the releases file. Start it with
 * {@code java com.ixbetia.updateserver.UpdateServer <releases.json> [port]} and point the app at it
 * with the system property updatehelper.check_url set to {@link #getCheckUrl()}.
 */
public class UpdateServer {

    public static final String CHECK_PATH = "/api/2/app_version/check_version";
    private static final String APK_PATH = "/apk/";

    private final File mReleasesFile;
    private final ServerSocket mServerSocket;

    public UpdateServer(File releasesFile, int port) throws IOException {
        mReleasesFile = releasesFile;
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "UpdateServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <releases.json> [port]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update server on " + server.getCheckUrl());
        System.out.println("Run the app with -Dupdatehelper.check_url=" + server.getCheckUrl());
        Thread.currentThread().join();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public String getCheckUrl() {
        return "http://127.0.0.1:" + getPort() + CHECK_PATH;
    }

    public void stop() throws IOException {
        mServerSocket.close();
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                }, "UpdateServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            OutputStream out = s.getOutputStream();
            String method = requestLine[0];
            String path = requestLine.length > 1 ? requestLine[1] : "";
            if ("POST".equals(method) && CHECK_PATH.equals(path)) {
                byte[] json = checkVersion(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                writeHead(out, "200 OK", "application/json; charset=UTF-8", json.length, null);
                out.write(json);
            } else if ("GET".equals(method) && path.startsWith(APK_PATH) && findRelease("apk", path.substring(APK_PATH.length())) != null) {
                serveApk(out, new File(mReleasesFile.getParentFile(), path.substring(APK_PATH.length())), headers.get("range"));
            } else {
                writeHead(out, "404 Not Found", "text/plain", 0, null);
            }
            out.flush();
        } catch (Exception e) {
            // The client went away or sent something else than HTTP: drop the connection.
        }
    }

    /**
     * The check_result for the posted app: is_need_update when the newest release of its package
     * has a greater version_code, with that release's fields, the APK's URL and md5.
     */
    private String checkVersion(String request) throws Exception {
        JsonObject appInfo = JsonParser.parseString(request).getAsJsonObject().getAsJsonObject("app_info");
        String packageName = appInfo.get("package_name").getAsString();
        int versionCode = appInfo.get("version_code").getAsInt();
        JsonObject newest = null;
        for (JsonElement element : readReleases()) {
            JsonObject release = element.getAsJsonObject();
            if (packageName.equals(release.get("package_name").getAsString())
                    && (newest == null || release.get("version_code").getAsInt() > newest.get("version_code").getAsInt())) {
                newest = release;
            }
        }
        JsonObject result = new JsonObject();
        boolean newer = newest != null && newest.get("version_code").getAsInt() > versionCode;
        result.addProperty("is_need_update", newer);
        if (newer) {
            for (String key : new String[]{"package_name", "version_code", "version_name", "update_tips", "change_log"}) {
                if (newest.has(key)) {
                    result.addProperty(key, newest.get(key).getAsString());
                }
            }
            result.addProperty("is_force_update", newest.has("is_force_update") && newest.get("is_force_update").getAsBoolean());
            result.addProperty("is_support_range", true);
            String apk = newest.get("apk").getAsString();
            result.addProperty("apk_url", "http://127.0.0.1:" + getPort() + APK_PATH + apk);
            result.addProperty("md5", md5(new File(mReleasesFile.getParentFile(), apk)));
        }
        JsonObject response = new JsonObject();
        response.add("check_result", result);
        return response.toString();
    }

    private JsonArray readReleases() throws IOException {
        String text = new String(Files.readAllBytes(mReleasesFile.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("releases");
    }

    private JsonObject findRelease(String key, String value) throws IOException {
        for (JsonElement element : readReleases()) {
            JsonObject release = element.getAsJsonObject();
            if (release.has(key) && value.equals(release.get(key).getAsString())) {
                return release;
            }
        }
        return null;
    }

    /**
     * The whole file (200), or the part a "bytes=start-[end]" Range asks for (206); the end is
     * clamped to the file.
     */
    private void serveApk(OutputStream out, File apk, String range) throws IOException {
        long length = apk.length();
        long start = 0;
        long end = length - 1;
        String status = "200 OK";
        String contentRange = null;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start >= length || start > end) {
                writeHead(out, "416 Range Not Satisfiable", "text/plain", 0, "bytes */" + length);
                return;
            }
            status = "206 Partial Content";
            contentRange = "bytes " + start + "-" + end + "/" + length;
        }
        writeHead(out, status, "application/vnd.android.package-archive", end - start + 1, contentRange);
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            file.seek(start);
            byte[] buf = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = file.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Connection: close\r\n");
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
