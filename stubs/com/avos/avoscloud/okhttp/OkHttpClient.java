// Stands in for the OkHttp 2 client shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp), over HttpURLConnection.
package com.avos.avoscloud.okhttp;

public class OkHttpClient {
    public Call newCall(Request request) {
        return new Call(request);
    }
}
