// Stands in for the OkHttp 2 callback shaded into LeanCloud's SDK (com.avos.avoscloud.okhttp).
package com.avos.avoscloud.okhttp;

import java.io.IOException;

public interface Callback {
    void onFailure(Request request, IOException e);

    void onResponse(Response response) throws IOException;
}
