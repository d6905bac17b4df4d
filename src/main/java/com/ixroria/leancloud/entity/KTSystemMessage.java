/*
 * Custom typed message, code 102, that carries its data in one attribute map. The map holds text,
 * team and game ids, room ids, a numeric type, a receivers array and I18n entries. Getters return
 * null when the map is unset, or -1 for the type.
 */
package com.ixroria.leancloud.entity;

import android.os.Parcelable;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.im.v2.AVIMMessageCreator;
import com.avos.avoscloud.im.v2.AVIMMessageField;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.List;
import java.util.Map;

@AVIMMessageType(type = 102)
public class KTSystemMessage extends AVIMTypedMessage {

    /**
     * Serialized as the _lcattrs message field. setAttrs swaps in a new map.
     */
    @AVIMMessageField(name = "_lcattrs")
    Map<String, Object> attrs;

    /**
     * Creator that rebuilds this message from a Parcel.
     */
    public static final Parcelable.Creator<KTSystemMessage> CREATOR = new AVIMMessageCreator<>(KTSystemMessage.class);

    public static String KEY_MSG_TEXT = "msgText";
    public static String KEY_TEAM_ID = "teamId";
    public static String KEY_GAME_ID = "gameId";
    public static String TYPE = "type";
    public static String RECEIVERS = "receivers";

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attr) {
        this.attrs = attr;
    }

    public String getMsgText() {
        return null == attrs ? null : (String) attrs.get(KEY_MSG_TEXT);
    }

    public String getTeamId() {
        return null == attrs ? null : (String) attrs.get(KEY_TEAM_ID);
    }

    public String getGameId() {
        return null == attrs ? null : (String) attrs.get(KEY_GAME_ID);
    }

    public String getGameRoomId() {
        return null == attrs ? null : (String) attrs.get("gameRoomId");
    }

    public String getTeamRoomId() {
        return null == attrs ? null : (String) attrs.get("teamRoomId");
    }

    /**
     * 消息类型，缺省为 -1
     */
    public int getType() {
        int type = -1;
        if (null != attrs) {
            // The stored value must be an Integer or null. Another number type, such as a Long,
            // makes this cast throw.
            Integer value = (Integer) attrs.get(TYPE);
            if (value != null) {
                type = value;
            }
        }
        return type;
    }

    /**
     * 消息接受者
     */
    public JSONArray getReceivers() {
        if (null == attrs) {
            return null;
        }
        // Expects a fastjson JSONArray under the key. Returns null when the key is absent.
        return (JSONArray) attrs.get(RECEIVERS);
    }
    public String getI18nKey() {
        return null == attrs ? null : (String) attrs.get("I18n");
    }
    public String[] getI18nVars() {
        Object vars = null == attrs ? null : attrs.get("I18n_Vars");
        // Returns either a stored List or a String[] as a String[]. List elements must be Strings,
        // or toArray throws ArrayStoreException.
        return vars instanceof List ? ((List<?>) vars).toArray(new String[0]) : (String[]) vars;
    }
    public String[] getI18nInnerKey() {
        Object inners = null == attrs ? null : attrs.get("I18n_Inner");
        return inners instanceof List ? ((List<?>) inners).toArray(new String[0]) : (String[]) inners;
    }
}
