// Stands in for the OkHttp 2 response body shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp).
package com.avos.avoscloud.okhttp;

public class ResponseBody {
    private final byte[] mBytes;

    ResponseBody(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Returns the same array on every call and declares no IOException, unlike OkHttp's bytes().
     */
    public byte[] bytes() {
        return mBytes;
    }
}
