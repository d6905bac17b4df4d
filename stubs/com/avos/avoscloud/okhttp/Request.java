// Stands in for the OkHttp 2 request shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp).
package com.avos.avoscloud.okhttp;

public class Request {
    final String url;

    Request(String url) {
        this.url = url;
    }

    public static class Builder {
        private String mUrl;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Request build() {
            // A null url builds here without complaint, while OkHttp's Request.Builder.build()
            // throws IllegalStateException.
            return new Request(mUrl);
        }
    }
}
