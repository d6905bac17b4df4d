/*
 * Sends a string as a JSON POST body over HttpURLConnection and returns the response body as a
 * string. Every case other than a 200 response read to the end gives null, so a caller cannot tell
 * a network error from a rejected request.
 */
package com.ixbetia.updatehelper.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpRequest {

    public static String post(String url, String data) {

        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            URL urlPath = new URL(url);
            httpURLConnection = (HttpURLConnection) urlPath.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Connect and read each time out after 3000 ms; a timeout ends in the IOException
            // catch, and null is returned.
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.connect();
            byte[] bytes = data.getBytes();
            httpURLConnection.getOutputStream().write(bytes);
            // Only status 200 opens the body; for 404 or 500 the stream stays null and null is
            // returned.
            if (httpURLConnection.getResponseCode() == 200) {
                inputStream = httpURLConnection.getInputStream();
            }
            // non-200 response: nothing to read
            if (inputStream == null) {
                return null;
            }
            outputStream = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int length;
            // Copies 1 KB at a time until read returns -1 at end of stream.
            while ((length = inputStream.read(tmp)) != -1) {
                outputStream.write(tmp, 0, length);
            }
            // Decoded with the platform default charset.
            return new String(outputStream.toByteArray());
        } catch (ProtocolException e) {
            e.printStackTrace();
            LogUtil.LOG(HttpRequest.class.getSimpleName(), "the connection is timeout, maybe the server was closed.");
        } catch (MalformedURLException e) {
            LogUtil.LOG(HttpRequest.class.getSimpleName(), "MalformedURLException");
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.LOG(HttpRequest.class.getSimpleName(), "IOException");
            e.printStackTrace();
        } finally {
            // Runs on every return path, including the early null return, closing both streams and
            // dropping the connection.
            FileUtil.closeStream(outputStream);
            FileUtil.closeStream(inputStream);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }
}
