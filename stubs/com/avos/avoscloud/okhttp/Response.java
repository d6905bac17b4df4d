// Stands in for the OkHttp 2 response shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp).
package com.avos.avoscloud.okhttp;

public class Response {
    private final int mCode;
    private final ResponseBody mBody;

    Response(int code, ResponseBody body) {
        mCode = code;
        mBody = body;
    }

    public int code() {
        return mCode;
    }

    public ResponseBody body() {
        return mBody;
    }
}
