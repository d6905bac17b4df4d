/*
 * Holds an IM client id and whether that client is open; the constructor sets both.
 */
package com.ixroria.leancloud.event;

public class IMClientEvent {
    public String mClientId;
    public boolean mOpened = false;

    public IMClientEvent(String clientId, boolean opened) {
        this.mClientId = clientId;
        this.mOpened = opened;
    }
}
