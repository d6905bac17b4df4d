// Stands in for danikula AndroidVideoCache's HttpProxyCacheServer: a loopback proxy that serves a url while caching it to a file.
package com.danikula.videocache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";
    private static final long DEFAULT_MAX_SIZE = 512 * 1024 * 1024;

    private final File mCacheRoot;
    private final long mMaxCacheSize;
    private final Md5FileNameGenerator mNameGenerator = new Md5FileNameGenerator();
    private final Map<String, List<CacheListener>> mListeners = new HashMap<>();
    private final Set<String> mDownloading = new HashSet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket mServerSocket;

    public HttpProxyCacheServer(Context context) {
        this(new Builder(context));
    }

    private HttpProxyCacheServer(Builder builder) {
        mCacheRoot = builder.mCacheRoot;
        mMaxCacheSize = builder.mMaxCacheSize;
        try {
            mServerSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        // The accept loop runs until the server socket closes, and nothing in this stub ever
        // closes it; the library offers shutdown() to stop its proxy.
        mExecutor.submit(this::acceptLoop);
    }

    /**
     * Always gives the loopback proxy url, even for a source already cached whole; the library
     * returns a file url for a cached source, and the original url when its proxy does not answer.
     */
    public String getProxyUrl(String url) {
        try {
            return "http://" + mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort()
                    + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void registerCacheListener(CacheListener listener, String url) {
        synchronized (mListeners) {
            List<CacheListener> list = mListeners.get(url);
            if (list == null) {
                list = new ArrayList<>();
                mListeners.put(url, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregisterCacheListener(CacheListener listener, String url) {
        synchronized (mListeners) {
            List<CacheListener> list = mListeners.get(url);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                final Socket socket = mServerSocket.accept();
                mExecutor.submit(() -> serve(socket));
            } catch (IOException e) {
                Log.w(TAG, "accept failed", e);
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long rangeStart = 0;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase();
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String from = lower.substring(lower.indexOf("bytes=") + 6).split("-")[0].trim();
                    rangeStart = from.isEmpty() ? 0 : Long.parseLong(from);
                }
            }
            String path = requestLine.split(" ")[1].substring(1);
            String url = URLDecoder.decode(path, "UTF-8");
            File cacheFile = new File(mCacheRoot, mNameGenerator.generate(url));
            OutputStream out = s.getOutputStream();
            if (cacheFile.exists()) {
                serveFile(cacheFile, rangeStart, out);
                cacheFile.setLastModified(System.currentTimeMillis());
                notifyListeners(cacheFile, url, 100);
            } else {
                serveFromSource(url, cacheFile, rangeStart, out);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error serving proxy request", e);
        }
    }

    private void serveFile(File file, long rangeStart, OutputStream out) throws IOException {
        long length = file.length();
        StringBuilder headers = new StringBuilder();
        headers.append(rangeStart > 0 ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        headers.append("Content-Length: ").append(length - rangeStart).append("\r\n");
        if (rangeStart > 0) {
            headers.append("Content-Range: bytes ").append(rangeStart).append("-").append(length - 1)
                    .append("/").append(length).append("\r\n");
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));
        try (InputStream in = new FileInputStream(file)) {
            in.skip(rangeStart);
            copy(in, out);
        }
        out.flush();
    }

    /**
     * Streams the source to the client. A request from the start is also written to a temporary
     * file, which becomes the cache file once the whole source has arrived; the download goes on
     * when the client leaves early.
     */
    private void serveFromSource(String url, File cacheFile, long rangeStart, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (rangeStart > 0) {
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        }
        int code = connection.getResponseCode();
        long contentLength = connection.getContentLengthLong();
        StringBuilder headers = new StringBuilder("HTTP/1.1 " + code + " " + connection.getResponseMessage() + "\r\n");
        for (String name : Arrays.asList("Content-Type", "Content-Length", "Content-Range")) {
            if (connection.getHeaderField(name) != null) {
                headers.append(name).append(": ").append(connection.getHeaderField(name)).append("\r\n");
            }
        }
        headers.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));

        boolean caching = code == HttpURLConnection.HTTP_OK && rangeStart == 0;
        synchronized (mDownloading) {
            caching = caching && mDownloading.add(url);
        }
        File tempFile = new File(mCacheRoot, cacheFile.getName() + ".download");
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try {
            OutputStream fileOut = null;
            if (caching) {
                mCacheRoot.mkdirs();
                fileOut = new FileOutputStream(tempFile);
            }
            boolean clientGone = false;
            long received = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                if (!clientGone) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        clientGone = true;
                        if (!caching) {
                            break;
                        }
                    }
                }
                if (caching) {
                    fileOut.write(buffer, 0, read);
                    received += read;
                    int percent = contentLength > 0 ? (int) (received * 100 / contentLength) : 0;
                    if (percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        notifyListeners(tempFile, url, percent);
                    }
                }
            }
            if (!clientGone) {
                out.flush();
            }
            if (caching) {
                fileOut.close();
                if ((contentLength < 0 || received == contentLength) && tempFile.renameTo(cacheFile)) {
                    trimCache(cacheFile);
                    notifyListeners(cacheFile, url, 100);
                } else {
                    // An incomplete download is deleted here, so the next request starts it over;
                    // the library keeps its partial .download file and continues from it.
                    tempFile.delete();
                }
            }
        } finally {
            if (caching) {
                synchronized (mDownloading) {
                    mDownloading.remove(url);
                }
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Deletes the least recently used cache files until the cache fits its maximum size.
     */
    private void trimCache(File keep) {
        File[] files = mCacheRoot.listFiles((dir, name) -> !name.endsWith(".download"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        for (File f : files) {
            if (total <= mMaxCacheSize) {
                break;
            }
            long length = f.length();
            if (!f.equals(keep) && f.delete()) {
                total -= length;
            }
        }
    }

    private void notifyListeners(final File file, final String url, final int percent) {
        final List<CacheListener> listeners;
        synchronized (mListeners) {
            List<CacheListener> list = mListeners.get(url);
            listeners = list == null ? new ArrayList<CacheListener>() : new ArrayList<>(list);
        }
        for (final CacheListener listener : listeners) {
            mMainHandler.post(() -> listener.onCacheAvailable(file, url, percent));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Only the maximum size can be set; the library's builder also takes a cache directory, a file
     * count limit and a file name generator.
     */
    public static final class Builder {

        private File mCacheRoot;
        private long mMaxCacheSize = DEFAULT_MAX_SIZE;

        public Builder(Context context) {
            File dir = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = context.getExternalCacheDir();
            }
            mCacheRoot = new File(dir != null ? dir : context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxSize) {
            mMaxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
