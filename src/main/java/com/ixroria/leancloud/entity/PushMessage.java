/*
 * Plain holder for a push payload. There are no setters, so the fields are filled by reflection
 * and their names must match the payload's keys. Being Serializable lets it travel as an Intent
 * extra.
 */
package com.ixroria.leancloud.entity;

import java.io.Serializable;

/**
 * The data of a LeanCloud push ("com.avos.avoscloud.Data"), read by Gson in LCPushReceiver and
 * handed to MainActivity as a Serializable extra.
 */
public class PushMessage implements Serializable {
    private String title;
    private String alert;
    /**
     * A primitive, so a payload without this key reads as 0.
     */
    private int type;
    private String gameRoomId;
    private String teamId;
    private String gameId;

    public String getTitle() {
        return title;
    }

    public String getAlert() {
        return alert;
    }

    public int getType() {
        return type;
    }

    public String getGameRoomId() {
        return gameRoomId;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getGameId() {
        return gameId;
    }
}
