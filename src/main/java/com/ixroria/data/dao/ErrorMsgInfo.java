/*
 * Holds one record as plain fields with getters and setters and no logic. ErrorMsgInfoDao binds
 * and reads them in the declared order, and every field is a wrapper type, so a SQL NULL comes
 * back as null rather than 0.
 */
package com.ixroria.data.dao;

/**
 * Row of ERROR_MSG_INFO: a message whose send failed, kept with what it takes to rebuild and
 * resend it (type, text, attrs as JSON, local file). autoId stays null until insert.
 */
public class ErrorMsgInfo {

    /**
     * Filled by ErrorMsgInfoDao.updateKeyAfterInsert with the id SQLite assigns; a value set
     * before insert is bound as the key.
     */
    private Long autoId;
    private String conversationId;
    /**
     * Stored as INTEGER and read back with getInt.
     */
    private Integer msgType;
    private String text;
    private String attrs;
    private String localPath;
    private Long timestamp;

    public ErrorMsgInfo() {
    }

    public ErrorMsgInfo(Long autoId) {
        this.autoId = autoId;
    }

    /**
     * The arguments follow the column order, which readEntity relies on when it builds an entity
     * from a cursor.
     */
    public ErrorMsgInfo(Long autoId, String conversationId, Integer msgType, String text, String attrs,
                        String localPath, Long timestamp) {
        this.autoId = autoId;
        this.conversationId = conversationId;
        this.msgType = msgType;
        this.text = text;
        this.attrs = attrs;
        this.localPath = localPath;
        this.timestamp = timestamp;
    }

    public Long getAutoId() {
        return autoId;
    }

    public void setAutoId(Long autoId) {
        this.autoId = autoId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAttrs() {
        return attrs;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
