package com.ixroria.leancloud.util;

/**
 * here we record the constants variables such as: chatroom types
 */

public class Constants {

    /**
     * Room type codes, with a distinct value from 1 to 3 for each type.
     */
    public static int ROOM_TYPE_TEAM  = 1;

    public static int ROOM_TYPE_GAME  = 2;

    public static int ROOM_TYPE_HOST  = 3;

}
