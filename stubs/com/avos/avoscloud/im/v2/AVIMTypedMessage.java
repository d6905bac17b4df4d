// Stands in for LeanCloud's typed IM message (com.avos.avoscloud.im.v2.AVIMTypedMessage): content is the JSON of its @AVIMMessageField fields plus "_lctype".
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AVIMTypedMessage extends AVIMMessage {
    private int messageType;

    public AVIMTypedMessage() {
        AVIMMessageType type = getClass().getAnnotation(AVIMMessageType.class);
        messageType = type != null ? type.type() : AVIMReservedMessageType.UnsupportedMessageType.getType();
    }

    public int getMessageType() {
        return messageType;
    }

    @Override
    public String getContent() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_lctype", messageType);
        try {
            for (Class<?> c = getClass(); c != AVIMTypedMessage.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    AVIMMessageField ann = f.getAnnotation(AVIMMessageField.class);
                    if (ann != null && !json.containsKey(ann.name())) {
                        f.setAccessible(true);
                        Object value = f.get(this);
                        if (value != null) {
                            json.put(ann.name(), value);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return JSON.toJSONString(json);
    }

    @Override
    public void setContent(String content) {
        if (content == null) {
            return;
        }
        JSONObject json = JSON.parseObject(content);
        try {
            for (Class<?> c = getClass(); c != AVIMTypedMessage.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    AVIMMessageField ann = f.getAnnotation(AVIMMessageField.class);
                    if (ann != null && json.containsKey(ann.name())) {
                        Object value = json.get(ann.name());
                        f.setAccessible(true);
                        f.set(this, value == null || f.getType().isInstance(value) ? value
                                : TypeUtils.cast(value, f.getGenericType(), ParserConfig.getGlobalInstance()));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
