/*
 * Stores failed outgoing messages in the ErrorMsgInfo table and merges them back into fetched
 * history. updateMessage saves the message's text or local file path together with its type, time
 * and attrs as JSON, then writes the row id back onto the message; deleteErrorMsg removes the row
 * and resets that id to 0. sortMessage filters the fetched page, adds each stored message rebuilt
 * by rebuild, and sorts everything by timestamp. The errorId on a message links it to its row: 0
 * means not stored, a positive value is the row id, and getErrorId gives -1 for message classes
 * that cannot carry one.
 */
package com.ixroria.leancloud.util;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMFileMessage;
import com.ixroria.App;
import com.ixroria.data.dao.ErrorMsgInfo;
import com.ixroria.data.dao.ErrorMsgInfoDao;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the text, image, audio and video messages whose send failed (ERROR_MSG_INFO), so they stay
 * in the chat, marked failed, until a resend succeeds. A stored message's row id is its errorId.
 */
public class ProcessErrorMessageUtil {
    private String TAG = ProcessErrorMessageUtil.class.getSimpleName();

    /**
     * Created lazily, under the class lock, on the first getInstance call.
     */
    private static ProcessErrorMessageUtil sInstance;

    public static synchronized ProcessErrorMessageUtil getInstance() {
        if (sInstance == null) {
            sInstance = new ProcessErrorMessageUtil();
        }
        return sInstance;
    }

    /**
     * Stores (or updates, when it already has an errorId) a failed message and sets its errorId.
     */
    public void updateMessage(AVIMTypedMessage message) {
        // An errorId of 0 becomes a null key below, so the insert gets a new row id. If the first
        // failure creates row 7, errorId becomes 7, and a second failure of the same message
        // replaces row 7.
        long errorId = getErrorId(message);
        if (errorId < 0) {
            return;
        }
        ErrorMsgInfo info = new ErrorMsgInfo(errorId > 0 ? errorId : null);
        info.setConversationId(message.getConversationId());
        info.setMsgType(message.getMessageType());
        info.setTimestamp(message.getTimestamp());
        Map<String, Object> attrs;
        // Text messages keep their text. Every other stored type is cast to a file message and
        // keeps its local path, which rebuild needs to make it again.
        if (message instanceof KTTextMessage) {
            info.setText(((KTTextMessage) message).getText());
            attrs = ((KTTextMessage) message).getAttrs();
        } else {
            info.setLocalPath(((AVIMFileMessage) message).getLocalFilePath());
            attrs = ((AVIMFileMessage) message).getAttrs();
        }
        // Attrs are stored as a JSON string and parsed back in rebuild.
        info.setAttrs(attrs == null ? null : JSON.toJSONString(attrs));
        // insertOrReplace returns the row id, whether the row is new or replaced.
        long id = App.getDaoSession().getErrorMsgInfoDao().insertOrReplace(info);
        setErrorId(message, id);
        LogUtil.d(TAG, "updateMessage errorId = " + id);
    }

    public void deleteErrorMsg(AVIMMessage message) {
        long errorId = getErrorId(message);
        // Only stored messages touch the database. Setting errorId to 0 afterwards means a second
        // call does nothing.
        if (errorId > 0) {
            App.getDaoSession().getErrorMsgInfoDao().deleteByKey(errorId);
            setErrorId(message, 0);
        }
    }

    /**
     * The page to show: the fetched messages without transient or unsupported ones, plus the stored
     * failed messages of the conversation, in time order.
     */
    public List<AVIMMessage> sortMessage(List<AVIMMessage> serverMsgs, String conversationId) {
        List<AVIMMessage> result = new ArrayList<>();
        if (serverMsgs != null) {
            for (AVIMMessage message : serverMsgs) {
                // A fetched message is kept only if it is typed, of a supported type and not
                // transient.
                if (message instanceof AVIMTypedMessage && IMUtils.isAVIMTypedMessageSupported((AVIMTypedMessage) message)
                        && !IMUtils.isTransientMessage((AVIMTypedMessage) message)) {
                    result.add(message);
                }
            }
        }
        // A null conversationId skips the stored failures, leaving only the filtered fetched
        // messages.
        if (conversationId != null) {
            List<ErrorMsgInfo> infos = App.getDaoSession().getErrorMsgInfoDao().queryBuilder()
                    .where(ErrorMsgInfoDao.Properties.ConversationId.eq(conversationId)).list();
            for (ErrorMsgInfo info : infos) {
                AVIMTypedMessage message = rebuild(info);
                if (message != null) {
                    result.add(message);
                }
            }
        }
        // Stored failures take their place among fetched messages by their own timestamps.
        // Collections.sort is stable, so messages with equal timestamps keep their insertion
        // order, fetched ones first.
        Collections.sort(result, new Comparator<AVIMMessage>() {
            @Override
            public int compare(AVIMMessage m1, AVIMMessage m2) {
                return Long.compare(m1.getTimestamp(), m2.getTimestamp());
            }
        });
        return result;
    }

    /**
     * Null when the message can't be made again, e.g. its local file is gone.
     */
    private AVIMTypedMessage rebuild(ErrorMsgInfo info) {
        AVIMTypedMessage message;
        // fastjson's JSON.parseObject returns a JSONObject, which is a Map<String, Object>, so it
        // serves as attrs directly.
        Map<String, Object> attrs = info.getAttrs() == null ? null : JSON.parseObject(info.getAttrs());
        // A missing type counts as 0, which matches no branch below, so the message yields null.
        int type = info.getMsgType() == null ? 0 : info.getMsgType();
        try {
            // The code treats -1 as text, -2 as image, -3 as audio and -4 as video, matching the
            // values updateMessage saved from getMessageType.
            if (type == -1) {
                KTTextMessage text = new KTTextMessage();
                text.setText(info.getText());
                text.setAttrs(attrs);
                message = text;
            } else if (info.getLocalPath() == null) {
                return null;
            } else if (type == -2) {
                message = new KTImageMessage(info.getLocalPath());
            } else if (type == -3) {
                message = new KTAudioMessage(info.getLocalPath());
            } else if (type == -4) {
                message = new KTVideoMessage(info.getLocalPath());
            } else {
                return null;
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.d(TAG, "rebuild failed: " + e.getMessage());
            return null;
        }
        // Text messages had their attrs set above; file messages get theirs here.
        if (message instanceof AVIMFileMessage) {
            ((AVIMFileMessage) message).setAttrs(attrs);
        }
        message.setConversationId(info.getConversationId());
        // A missing timestamp becomes 0, which sorts the message before all others.
        message.setTimestamp(info.getTimestamp() == null ? 0 : info.getTimestamp());
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
        // The row id goes back as errorId, so a later deleteErrorMsg on this message removes the
        // right row.
        setErrorId(message, info.getAutoId());
        return message;
    }

    /**
     * -1 for a message type that has no errorId (and so is not stored).
     */
    private long getErrorId(AVIMMessage message) {
        // Only these four classes carry an errorId. Any other message gives -1, which makes
        // updateMessage skip it.
        if (message instanceof KTTextMessage) {
            return ((KTTextMessage) message).getErrorId();
        } else if (message instanceof KTImageMessage) {
            return ((KTImageMessage) message).getErrorId();
        } else if (message instanceof KTAudioMessage) {
            return ((KTAudioMessage) message).getErrorId();
        } else if (message instanceof KTVideoMessage) {
            return ((KTVideoMessage) message).getErrorId();
        }
        return -1;
    }

    /**
     * Messages of any other class are left unchanged.
     */
    private void setErrorId(AVIMMessage message, long errorId) {
        if (message instanceof KTTextMessage) {
            ((KTTextMessage) message).setErrorId(errorId);
        } else if (message instanceof KTImageMessage) {
            ((KTImageMessage) message).setErrorId(errorId);
        } else if (message instanceof KTAudioMessage) {
            ((KTAudioMessage) message).setErrorId(errorId);
        } else if (message instanceof KTVideoMessage) {
            ((KTVideoMessage) message).setErrorId(errorId);
        }
    }
}
