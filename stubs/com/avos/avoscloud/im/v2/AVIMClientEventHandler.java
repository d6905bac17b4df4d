// Stands in for LeanCloud's IM client event handler (com.avos.avoscloud.im.v2.AVIMClientEventHandler).
package com.avos.avoscloud.im.v2;

public abstract class AVIMClientEventHandler {
    public abstract void onConnectionPaused(AVIMClient client);

    public abstract void onConnectionResume(AVIMClient client);

    public abstract void onClientOffline(AVIMClient client, int code);
}
