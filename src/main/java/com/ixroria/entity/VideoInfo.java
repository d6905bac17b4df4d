/*
 * Carries one video's ids, size, length, title, URL, message id and times between native code, and
 * implements Serializable, so instances can go through Java serialization.
 */
package com.ixroria.entity;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    public String localPath;
    public String teamId;
    public String gameId;
    public String fileId;
    public String conversationId;
    public boolean isCollection;
    public int width;
    public int height;
    public int length;
    public String title;
    public String videoUrl;
    public String messageId;
    public long timestamp;

    public long clientCreatedTime;

    @Override
    public String toString() {
        // Lists most fields for log output, each separated by ",,,"; localPath, conversationId and
        // messageId are left out, so they never appear in the logs that call this.
        StringBuffer sb = new StringBuffer();
        sb.append("teamId = ").append(teamId).append(",,, gameId = ").append(gameId).append(",,, fileId = ").append(fileId)
                .append(",,, isCollection = ").append(isCollection).append(",,, width = ").append(width).append(",,, height = ").append(height)
                .append(",,, length = ").append(length).append(",,, title = ").append(title).append(",,, videoUrl = ").append(videoUrl)
                .append(",,, timestamp = ").append(timestamp).append(",,, clientCreatedTime =").append(clientCreatedTime);
        return sb.toString();
    }
}
