/*
 * Custom typed message, code 101, that describes a tagged video through one attribute map. The map
 * holds file and media ids, URLs, size, counts, tagged users and audio. String getters return null
 * and int getters return 0 when the map is unset. getTaggedUserIds copies a fastjson array into a
 * String[].
 */
package com.ixroria.leancloud.entity;

import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.im.v2.AVIMMessageCreator;
import com.avos.avoscloud.im.v2.AVIMMessageField;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.Map;

/**
 * 视频内容变化
 */
@AVIMMessageType(type = 101)
public class KTVideoTagMessage extends AVIMTypedMessage {

    /**
     * Serialized as the _lcattrs message field.
     */
    @AVIMMessageField(name = "_lcattrs")
    Map<String, Object> attrs;

    public static String FILE_ID = "fileId";
    public static String COMMENTS_COUNT = "commentsCount";
    public static String TAGGED_AUDIO = "taggedAudio";
    public static String VIDEO_URL = "videoUrl";
    public static String HEIGHT = "height";
    public static String WIDTH = "width";
    public static String TAGGED_EVENT_ID = "taggedEventId";
    public static String LIKES_COUNT = "likesCount";
    public static String THUMB_URL = "thumbUrl";
    public static String TITLE = "taggedUserNames";    //Its key is title, actually content is taggedUserNames
    /**
     * The media id is read from the plain key id, which is separate from fileId.
     */
    public static String MEDIA_ID = "id";
    public static String TAGGED_USERIDS = "taggedUserIds";

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attr) {
        this.attrs = attr;
    }

    public String getFileId() {
        return null == attrs ? null : (String) attrs.get(FILE_ID);
    }

    public int getCommentsCount() {
        // The int getters unbox the stored value, so when attrs is set the key must hold an
        // Integer. A missing key throws NullPointerException, and another type throws
        // ClassCastException.
        return null == attrs ? 0 : (Integer) attrs.get(COMMENTS_COUNT);
    }

    public String getTaggedAudio() {
        return null == attrs ? null : (String) attrs.get(TAGGED_AUDIO);
    }

    public String getVideoUrl() {
        return null == attrs ? null : (String) attrs.get(VIDEO_URL);
    }

    public int getHeight() {
        return null == attrs ? 0 : (Integer) attrs.get(HEIGHT);
    }

    public int getWidth() {
        return null == attrs ? 0 : (Integer) attrs.get(WIDTH);
    }

    public int getTaggedEventId() {
        return null == attrs ? 0 : (Integer) attrs.get(TAGGED_EVENT_ID);
    }

    public int getLikesCount() {
        return null == attrs ? 0 : (Integer) attrs.get(LIKES_COUNT);
    }

    public String getThumbUrl() {
        return null == attrs ? null : (String) attrs.get(THUMB_URL);
    }

    public String getTitle() {
        return null == attrs ? null : (String) attrs.get(TITLE);
    }

    /**
     * The value is cast to String, so a numeric id stored under the key throws ClassCastException.
     */
    public String getMediaId() {
        return null == attrs ? null : (String) attrs.get(MEDIA_ID);
    }

    /**
     * Returns null when attrs or the array is absent. Otherwise it returns a fresh String[] copy;
     * for example, ["u1","u2"] gives a two-element array.
     */
    public String[] getTaggedUserIds() {
        String[] ret = null;
        if (null != attrs) {
            JSONArray jsonArray = (JSONArray) attrs.get(TAGGED_USERIDS);
            if (jsonArray != null) {
                ret = jsonArray.toArray(new String[0]);
            }

        }
        return ret;
    }

    /**
     * Creator that rebuilds this message from a Parcel.
     */
    public static final Parcelable.Creator<KTVideoTagMessage> CREATOR = new AVIMMessageCreator<>(KTVideoTagMessage.class);
}
