/*
 * Holds one tag record as seven nullable fields with getters and setters and no logic;
 * VideoTagInfoDao stores them in the declared order, fileId first.
 */
package com.ixroria.data.dao;

/**
 * Row of VIDEO_TAG_INFO: the tags of one video file, keyed by its file id. Gson fills it from the
 * "queryVideoTags" result, so the field names are the result's keys.
 */
public class VideoTagInfo {

    /**
     * The primary key; it must be non-null before insert, since the column is NOT NULL and the DAO
     * never makes one.
     */
    private String fileId;
    private String mediaId;
    private String taggedAudio;
    /**
     * The only number here; as an Integer it can stay null through the INTEGER column.
     */
    private Integer taggedEventId;
    private String thumbUrl;
    /**
     * A single String, stored as it is in one TEXT column.
     */
    private String taggedUserNames;
    private String videoUrl;

    public VideoTagInfo() {
    }

    public VideoTagInfo(String fileId) {
        this.fileId = fileId;
    }

    /**
     * The arguments follow the column order that VideoTagInfoDao.readEntity passes values in.
     */
    public VideoTagInfo(String fileId, String mediaId, String taggedAudio, Integer taggedEventId, String thumbUrl,
                        String taggedUserNames, String videoUrl) {
        this.fileId = fileId;
        this.mediaId = mediaId;
        this.taggedAudio = taggedAudio;
        this.taggedEventId = taggedEventId;
        this.thumbUrl = thumbUrl;
        this.taggedUserNames = taggedUserNames;
        this.videoUrl = videoUrl;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getTaggedAudio() {
        return taggedAudio;
    }

    public void setTaggedAudio(String taggedAudio) {
        this.taggedAudio = taggedAudio;
    }

    public Integer getTaggedEventId() {
        return taggedEventId;
    }

    public void setTaggedEventId(Integer taggedEventId) {
        this.taggedEventId = taggedEventId;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTaggedUserNames() {
        return taggedUserNames;
    }

    public void setTaggedUserNames(String taggedUserNames) {
        this.taggedUserNames = taggedUserNames;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
