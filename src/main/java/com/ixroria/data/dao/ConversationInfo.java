/*
 * Row object for the CONVERSATION_INFO table, holding a chat conversation id and its numeric key;
 * the key stays null until ConversationInfoDao inserts the row and writes the new row id back.
 */
package com.ixroria.data.dao;

public class ConversationInfo {

    private Long autoId;//自增id
    private String conversationId;

    public ConversationInfo() {
    }

    public ConversationInfo(Long autoId) {
        this.autoId = autoId;
    }

    public ConversationInfo(Long autoId, String conversationId) {
        this.autoId = autoId;
        this.conversationId = conversationId;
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
}
