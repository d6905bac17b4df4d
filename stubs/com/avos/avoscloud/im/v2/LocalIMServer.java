// Stands in for LeanCloud's IM server: conversations, their member clients and stored messages, in-process.
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LocalIMServer {
    static class Stored {
        String id;
        String conversationId;
        String from;
        long timestamp;
        String content;

        AVIMMessage toMessage() {
            AVIMMessage message = AVIMMessageManager.parseMessage(content);
            message.setMessageId(id);
            message.setConversationId(conversationId);
            message.setFrom(from);
            message.setTimestamp(timestamp);
            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSent);
            return message;
        }
    }

    private static final Map<String, Set<String>> sMembers = new HashMap<>();
    private static final Map<String, List<Stored>> sMessages = new HashMap<>();
    private static long sLastTimestamp;
    private static long sNextId;

    /**
     * Adds the client to the conversation; true if it was not a member before.
     */
    static synchronized boolean addMember(String conversationId, String clientId) {
        Set<String> members = sMembers.get(conversationId);
        if (members == null) {
            members = new LinkedHashSet<>();
            sMembers.put(conversationId, members);
        }
        return members.add(clientId);
    }

    static synchronized List<String> members(String conversationId) {
        Set<String> members = sMembers.get(conversationId);
        return members == null ? new ArrayList<String>() : new ArrayList<>(members);
    }

    /**
     * Stamps a sent message with id and server time (rising), and keeps it unless it is transient.
     */
    static synchronized Stored store(String conversationId, String from, String content, boolean keep) {
        Stored stored = new Stored();
        stored.id = Long.toString(++sNextId, 36) + Long.toHexString(System.nanoTime() & 0xffffff);
        stored.conversationId = conversationId;
        stored.from = from;
        stored.timestamp = sLastTimestamp = Math.max(System.currentTimeMillis(), sLastTimestamp + 1);
        stored.content = content;
        if (keep) {
            List<Stored> list = sMessages.get(conversationId);
            if (list == null) {
                list = new ArrayList<>();
                sMessages.put(conversationId, list);
            }
            list.add(stored);
        }
        return stored;
    }

    /**
     * Up to limit messages before the one with msgId (or, if it isn't found, older than timestamp),
     * newest of them, in ascending time order. A null msgId and timestamp 0 mean from the newest.
     */
    static synchronized List<AVIMMessage> query(String conversationId, String msgId, long timestamp, int limit) {
        List<Stored> list = sMessages.get(conversationId);
        List<AVIMMessage> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        int end = list.size();
        if (msgId != null || timestamp > 0) {
            end = 0;
            for (int i = 0; i < list.size(); i++) {
                Stored s = list.get(i);
                if (msgId != null && msgId.equals(s.id)) {
                    end = i;
                    break;
                }
                if (s.timestamp < timestamp) {
                    end = i + 1;
                }
            }
        }
        for (int i = Math.max(0, end - limit); i < end; i++) {
            result.add(list.get(i).toMessage());
        }
        return result;
    }
}
