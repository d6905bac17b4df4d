// Stands in for the OkHttp 2 call shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp): a GET on a worker thread.
package com.avos.avoscloud.okhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Call {
    private final Request mRequest;

    Call(Request request) {
        mRequest = request;
    }

    public void enqueue(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    URLConnection conn = new URL(mRequest.url).openConnection();
                    int code = conn instanceof HttpURLConnection ? ((HttpURLConnection) conn).getResponseCode() : 200;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (code < 400) {
                        try (InputStream in = conn.getInputStream()) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                        }
                    }
                    response = new Response(code, new ResponseBody(out.toByteArray()));
                } catch (IOException e) {
                    callback.onFailure(mRequest, e);
                    return;
                }
                // An IOException thrown from onResponse is passed to onFailure in this stub;
                // OkHttp 2 only logs such a callback failure and never calls onFailure after
                // onResponse.
                try {
                    callback.onResponse(response);
                } catch (IOException e) {
                    callback.onFailure(mRequest, e);
                }
            }
        }, "okhttp-call").start();
    }
}
