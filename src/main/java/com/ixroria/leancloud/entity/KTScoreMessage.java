/*
 * Custom typed message, code 100, whose whole content is one attribute map. Each getter reads one
 * key from that map and returns null when the map is unset, or false for the game-over flag. The
 * KEY_ constants name the keys the getters read. The I18n entries hold a translation key with its
 * variables and inner keys. CREATOR lets the message pass through an Android Parcel.
 */
package com.ixroria.leancloud.entity;

import android.os.Parcelable;

import com.avos.avoscloud.im.v2.AVIMMessageCreator;
import com.avos.avoscloud.im.v2.AVIMMessageField;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.List;
import java.util.Map;

@AVIMMessageType(type = 100)
public class KTScoreMessage extends AVIMTypedMessage {

    /**
     * Serialized as the message field _lcattrs. setAttrs replaces the whole map rather than
     * merging into it.
     */
    @AVIMMessageField(name = "_lcattrs")
    Map<String, Object> attrs;

    public static String KEY_UPDATETIME = "updateTime";
    public static String KEY_GAMECONVERSATIONID = "gameConversationId";
    public static String KEY_ISGAMEOVER = "isGameOver";
    public static String KEY_SCORES = "scores";
    public static String KEY_SCOREOURS = "scoreOurs";
    public static String KEY_SCORETHEIRS = "scoreTheirs";
    public static String KEY_SCORESECTION = "scoreSection";
    public static String KEY_SCORETIME = "scoreTime";
    public static String KEY_GAME_ID = "gameId";
    public static String KEY_MSG_TEXT = "msgText";

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attr) {
        this.attrs = attr;
    }

    public String getUpdateTime() {
        // Each String getter casts its value, so a value of another type under the key throws
        // ClassCastException.
        return null == attrs ? null : (String) attrs.get(KEY_UPDATETIME);
    }

    public String getGameConversationId() {
        return null == attrs ? null : (String) attrs.get(KEY_GAMECONVERSATIONID);
    }

    /**
     * Returns false when attrs is null, when the key is missing, or when the value is not a
     * Boolean. For example, the string "true" yields false.
     */
    public boolean isGameOver() {
        boolean isGameOver = false;
        if (null != attrs) {
            Object gameOver = attrs.get(KEY_ISGAMEOVER);
            if (gameOver instanceof Boolean) {
                isGameOver = (Boolean) gameOver;
            }
        }
        return isGameOver;
    }

    public String getScores() {
        return null == attrs ? null : (String) attrs.get(KEY_SCORES);
    }

    public String getScoreOurs() {
        return null == attrs ? null : (String) attrs.get(KEY_SCOREOURS);
    }

    public String getScoreTheirs() {
        return null == attrs ? null : (String) attrs.get(KEY_SCORETHEIRS);
    }

    public String getScoreSection() {
        return null == attrs ? null : (String) attrs.get(KEY_SCORESECTION);
    }

    public String getScoreTime() {
        return null == attrs ? null : (String) attrs.get(KEY_SCORETIME);
    }

    public String getGameId() {
        return null == attrs ? null : (String) attrs.get(KEY_GAME_ID);
    }
    public String getMsgText() {
        return null == attrs ? null : (String) attrs.get(KEY_MSG_TEXT);
    }
    public String getI18nKey() {
        return null == attrs ? null : (String) attrs.get("I18n");
    }
    public String[] getI18nVars() {
        // A String[] set here is returned as it is; a received message holds a decoded JSON array,
        // which is copied into a String[].
        Object vars = null == attrs ? null : attrs.get("I18n_Vars");
        return vars instanceof List ? ((List<?>) vars).toArray(new String[0]) : (String[]) vars;
    }
    /**
     * Converts a List the same way getI18nVars does. Returns null when attrs or the entry is
     * absent.
     */
    public String[] getI18nInnerKey() {
        Object inners = null == attrs ? null : attrs.get("I18n_Inner");
        return inners instanceof List ? ((List<?>) inners).toArray(new String[0]) : (String[]) inners;
    }

    /**
     * Creator that rebuilds this message from a Parcel through the SDK's generic message creator.
     */
    public static final Parcelable.Creator<KTScoreMessage> CREATOR = new AVIMMessageCreator<>(KTScoreMessage.class);
}
