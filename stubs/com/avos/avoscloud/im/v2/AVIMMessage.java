// Stands in for LeanCloud's IM message (com.avos.avoscloud.im.v2.AVIMMessage).
package com.avos.avoscloud.im.v2;

import android.os.Parcel;
import android.os.Parcelable;

public class AVIMMessage implements Parcelable {

    public enum AVIMMessageStatus {
        AVIMMessageStatusNone, AVIMMessageStatusSending, AVIMMessageStatusSent, AVIMMessageStatusFailed
    }

    String content;
    String conversationId;
    String from;
    String messageId;
    long timestamp;
    AVIMMessageStatus status = AVIMMessageStatus.AVIMMessageStatusNone;

    public AVIMMessage() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AVIMMessageStatus getMessageStatus() {
        return status;
    }

    public void setMessageStatus(AVIMMessageStatus status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getContent());
        dest.writeString(conversationId);
        dest.writeString(from);
        dest.writeString(messageId);
        dest.writeLong(timestamp);
        dest.writeInt(status.ordinal());
    }

    void readFromParcel(Parcel in) {
        setContent(in.readString());
        conversationId = in.readString();
        from = in.readString();
        messageId = in.readString();
        timestamp = in.readLong();
        status = AVIMMessageStatus.values()[in.readInt()];
    }
}
