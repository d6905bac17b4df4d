// Stands in for LeanCloud's IM reserved message types (com.avos.avoscloud.im.v2.AVIMReservedMessageType).
package com.avos.avoscloud.im.v2;

public enum AVIMReservedMessageType {
    UnsupportedMessageType(0), TextMessageType(-1), ImageMessageType(-2), AudioMessageType(-3),
    VideoMessageType(-4), LocationMessageType(-5);

    private final int mType;

    AVIMReservedMessageType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
