/*
 * Holds one upload record as three nullable strings with getters and setters and no logic;
 * UploadLocalVideoDao reads and writes them in the declared order.
 */
package com.ixroria.data.dao;

/**
 * Row of UPLOAD_LOCAL_VIDEO: a local video file and the file id and url it got when uploaded,
 * keyed by the local path.
 */
public class UploadLocalVideo {

    /**
     * The key has to be set before insert: the DAO never makes one, and the column is NOT NULL.
     */
    private String localPath;
    private String fileId;
    private String videoUrl;

    public UploadLocalVideo() {
    }

    public UploadLocalVideo(String localPath) {
        this.localPath = localPath;
    }

    public UploadLocalVideo(String localPath, String fileId, String videoUrl) {
        this.localPath = localPath;
        this.fileId = fileId;
        this.videoUrl = videoUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
