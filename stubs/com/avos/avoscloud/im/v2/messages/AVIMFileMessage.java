// Stands in for LeanCloud's IM file message (com.avos.avoscloud.im.v2.messages.AVIMFileMessage): the file is uploaded when the message is sent.
package com.avos.avoscloud.im.v2.messages;

import android.media.MediaMetadataRetriever;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageField;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AVIMFileMessage extends AVIMTypedMessage {
    @AVIMMessageField(name = "_lcfile")
    Map<String, Object> file;
    @AVIMMessageField(name = "_lcattrs")
    Map<String, Object> attrs;

    private AVFile actualFile;
    private String localFilePath;

    public AVIMFileMessage() {
    }

    public AVIMFileMessage(String localPath) throws IOException {
        this(AVFile.withAbsoluteLocalPath(new File(localPath).getName(), localPath));
    }

    public AVIMFileMessage(AVFile avFile) {
        actualFile = avFile;
        localFilePath = avFile.getLocalPath();
        file = new HashMap<>();
        Map<String, Object> meta = new HashMap<>();
        meta.put("size", avFile.getMetaData().get("size"));
        String name = avFile.getName();
        meta.put("name", name);
        meta.put("format", name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        file.put("metaData", meta);
        if (localFilePath != null) {
            file.put("local_path", localFilePath);
        }
        if (avFile.getUrl() != null) {
            file.put("url", avFile.getUrl());
            file.put("objId", avFile.getObjectId());
        }
    }

    /**
     * Puts the media duration, in seconds, of the local file into the metadata (0 when it can't be read).
     */
    void putDuration() {
        double duration = 0;
        if (localFilePath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(localFilePath);
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
            } catch (RuntimeException e) {
                duration = 0;
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        getFileMetaData().put("duration", duration);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> getFileMetaData() {
        return file == null ? new HashMap<String, Object>() : (Map<String, Object>) file.get("metaData");
    }

    public Map<String, Object> getFile() {
        return file;
    }

    public AVFile getAVFile() {
        if (actualFile == null && file != null && file.get("url") != null) {
            Map<String, Object> meta = getFileMetaData();
            actualFile = new AVFile(meta != null ? (String) meta.get("name") : null, (String) file.get("url"), meta);
            actualFile.setObjectId((String) file.get("objId"));
        }
        return actualFile;
    }

    /**
     * Called by the conversation once the file is saved: the content now names the stored file, not the local path.
     */
    public void onFileSaved() {
        file.put("url", actualFile.getUrl());
        file.put("objId", actualFile.getObjectId());
        file.remove("local_path");
    }

    public String getFileUrl() {
        if (file != null && file.get("url") != null) {
            return (String) file.get("url");
        }
        return actualFile != null ? actualFile.getUrl() : null;
    }

    public String getLocalFilePath() {
        return localFilePath != null && new File(localFilePath).exists() ? localFilePath : null;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }
}
