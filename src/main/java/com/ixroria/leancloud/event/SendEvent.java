/*
 * Describes a media item to send: one of the three TYPE_ codes, a local file path and, optionally,
 * the target conversation id.
 */
package com.ixroria.leancloud.event;

public class SendEvent {

    public static int TYPE_IMAGE = 1;
    public static int TYPE_TAKE_PHOTO = 2;
    public static int TYPE_TAKE_VIDEO = 3;


    public int type;
    public String filePath;
    public String conversationId;

    /**
     * Leaves conversationId null, for callers that do not name a conversation.
     */
    public SendEvent(int type, String filePath) {
        this.type = type;
        this.filePath = filePath;
    }

    public SendEvent(int type, String filePath, String conversationId) {
        this.filePath = filePath;
        this.type = type;
        this.conversationId = conversationId;
    }

}
