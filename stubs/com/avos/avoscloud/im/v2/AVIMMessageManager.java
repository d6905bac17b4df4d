// Stands in for LeanCloud's IM message registry (com.avos.avoscloud.im.v2.AVIMMessageManager): message types by "_lctype" and the handlers a received message goes to.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.avos.avoscloud.im.v2.messages.AVIMVideoMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AVIMMessageManager {
    private static final Map<Integer, Class<? extends AVIMTypedMessage>> sTypes = new ConcurrentHashMap<>();
    private static final List<Object[]> sHandlers = new CopyOnWriteArrayList<>();
    static AVIMConversationEventHandler sConversationEventHandler;

    static {
        registerAVIMMessageType(AVIMTextMessage.class);
        registerAVIMMessageType(AVIMImageMessage.class);
        registerAVIMMessageType(AVIMAudioMessage.class);
        registerAVIMMessageType(AVIMVideoMessage.class);
    }

    public static void registerAVIMMessageType(Class<? extends AVIMTypedMessage> messageClass) {
        AVIMMessageType type = messageClass.getAnnotation(AVIMMessageType.class);
        if (type == null) {
            throw new IllegalArgumentException(messageClass + " has no @AVIMMessageType");
        }
        sTypes.put(type.type(), messageClass);
    }

    public static void registerMessageHandler(Class<? extends AVIMMessage> messageClass,
                                              AVIMTypedMessageHandler<?> handler) {
        sHandlers.add(new Object[]{messageClass, handler});
    }

    public static void unregisterMessageHandler(Class<? extends AVIMMessage> messageClass,
                                                AVIMTypedMessageHandler<?> handler) {
        for (Object[] entry : sHandlers) {
            if (entry[0] == messageClass && entry[1] == handler) {
                sHandlers.remove(entry);
            }
        }
    }

    public static void setConversationEventHandler(AVIMConversationEventHandler handler) {
        sConversationEventHandler = handler;
    }

    /**
     * Builds the message object of the class registered for the content's "_lctype"; unknown types stay plain.
     */
    static AVIMMessage parseMessage(String content) {
        AVIMMessage message = null;
        try {
            Object type = JSON.parseObject(content).get("_lctype");
            Class<? extends AVIMTypedMessage> cls = type instanceof Number ? sTypes.get(((Number) type).intValue()) : null;
            if (cls != null) {
                message = cls.newInstance();
            }
        } catch (RuntimeException | InstantiationException | IllegalAccessException e) {
            message = null;
        }
        if (message == null) {
            message = new AVIMMessage();
        }
        message.setContent(content);
        return message;
    }

    /**
     * Hands a received message to every handler registered for its class or a superclass of it.
     */
    @SuppressWarnings("unchecked")
    static void dispatch(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        if (!(message instanceof AVIMTypedMessage)) {
            return;
        }
        for (Object[] entry : sHandlers) {
            if (((Class<?>) entry[0]).isInstance(message)) {
                ((AVIMTypedMessageHandler<AVIMTypedMessage>) entry[1]).onMessage((AVIMTypedMessage) message,
                        conversation, client);
            }
        }
    }
}
