/*
 * Shared helpers for the IM layer. They classify typed messages as transient, supported or regular
 * system messages, pull sender info and display text out of the KT message subclasses, build the
 * sender attributes for outgoing messages, and register or unregister one push receiver.
 * getSimpleUserInfo reads the same "userid", "username" and "useravatar" keys that
 * getCommonAVIMMessageAttrs writes. Static fields record the ids of current chat rooms and a stack
 * of host chat controller hash codes for other callers.
 */
package com.ixroria.leancloud.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.avoscloud.leanchatlib.utils.ThirdPartUserUtils;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.entity.SimpleUserInfo;
import com.ixroria.leancloud.receiver.LCPushReceiver;
import com.ixroria.util.LogUtil;
import com.ixroria.util.StringUtil;
import com.ixroria.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class IMUtils {

    private static final String TAG = IMUtils.class.getSimpleName();

    /**
     * The one registered receiver; null means none is registered, which makes both register and
     * unregister repeatable.
     */
    private static LCPushReceiver receiver = null;

    /**
     * Each is null when no such room is recorded; nothing in this class writes them.
     */
    public static String sCurrentHostRoomId = null;
    public static String sCurrentGameRoomId = null;
    public static String sCurrentTeamRoomId = null;//当前球队聊天界面

    /**
     * Not touched in this class, so push and pop order belongs to the callers.
     */
    public static Stack<Integer> sHostChatControllerHashCode = new Stack<>();


    //是否是不需要缓存和显示的瞬时消息，比如更新列表的指令等
    public static boolean isTransientMessage(AVIMTypedMessage message) {
        // Only KTVideoTagMessage counts as transient; every other type, and null, returns false.
        if (message instanceof KTVideoTagMessage) {
            return true; //视频标记信息不显示和缓存
        } else {
            return false;
        }
    }

    /**
     * 从不同的message派生类里面取出相关userinfo数据
     */
    public static SimpleUserInfo getSimpleUserInfo(AVIMMessage message) {
        Map<String, Object> attrs = null;
        SimpleUserInfo userInfo = null;

        // The try guards only the getAttrs calls; an exception leaves attrs null and leads to the
        // default user below.
        try {
            if (message instanceof KTTextMessage) {
                attrs = ((KTTextMessage) message).getAttrs();
            } else if (message instanceof KTImageMessage) {
                attrs = ((KTImageMessage) message).getAttrs();
            } else if (message instanceof KTAudioMessage) {
                attrs = ((KTAudioMessage) message).getAttrs();
            } else if (message instanceof KTVideoMessage) {
                attrs = ((KTVideoMessage) message).getAttrs();
            } else if (message instanceof KTScoreMessage) {
                attrs = ((KTScoreMessage) message).getAttrs();
            } else if (message instanceof KTSystemMessage) {
                attrs = ((KTSystemMessage) message).getAttrs();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != attrs) {
            // These casts sit outside the try, so a non-String value under any of the keys throws
            // ClassCastException to the caller.
            String userId = (String) attrs.get("userid");
            String userName = (String) attrs.get("username");
            String userAvatar = (String) attrs.get("useravatar");
            // 如果用户名为空，则从本地存储的第三方用户信息中补充用户名
            if (TextUtils.isEmpty(userName)) {
                userName = ThirdPartUserUtils.getInstance().getUserName(userId);
            }
            // 如果用户头像为空，则从本地存储的第三方用户信息中补充用户头像
            if (TextUtils.isEmpty(userAvatar)) {
                userAvatar = ThirdPartUserUtils.getInstance().getUserAvatar(userId);
            }

            userInfo = new SimpleUserInfo(userId, userName, userAvatar);
        }
        // Unlisted types, null messages or missing attrs get a placeholder user with id "default"
        // and empty name and avatar, so the result is never null.
        if (null == userInfo) {
            LogUtil.d(TAG, "Warning,,, userInfo is null!!! ");
            userInfo = new SimpleUserInfo("default", "", "");
        }
        return userInfo;
    }

    /**
     * Media messages get a localized summary, e.g. chat_summary_str formatted with the audio
     * string for KTAudioMessage; text, system and score messages go through the I18n translation;
     * any other type, or null, returns null.
     */
    public static String getMsgContentForShow(AVIMMessage avimMsg) {
        String msg = null;

        if (avimMsg instanceof KTTextMessage) {
            msg = IMUtils.getI18nTextFromAVIMMessage(((KTTextMessage) avimMsg).getText(), ((KTTextMessage) avimMsg).getAttrs());
        } else if (avimMsg instanceof KTAudioMessage) {
            msg = App.ctx.getString(R.string.chat_summary_str, App.ctx.getString(R.string.audio));
        } else if (avimMsg instanceof KTImageMessage) {
            msg = App.ctx.getString(R.string.chat_summary_str, App.ctx.getString(R.string.picture));
        } else if (avimMsg instanceof KTVideoMessage) {
            msg = App.ctx.getString(R.string.chat_summary_str, App.ctx.getString(R.string.video));
        } else if (avimMsg instanceof KTSystemMessage) {
            KTSystemMessage systemMsg = (KTSystemMessage) avimMsg;
            msg = getI18nTextFromAVIMMessage(systemMsg.getMsgText(), systemMsg.getAttrs());
        } else if (avimMsg instanceof KTScoreMessage) {
            KTScoreMessage scoreMsg = (KTScoreMessage) avimMsg;
            msg = getI18nTextFromAVIMMessage(scoreMsg.getMsgText(), scoreMsg.getAttrs());
        }

        return msg;
    }

    /**
     * A tool method which can be get by other user
     */
    public static Map<String, Object> getCommonAVIMMessageAttrs() {
        // A fresh map on each call, so callers can add their own keys to it.
        Map<String, Object> attributes = new HashMap<String, Object>();
        String userName = ChatManagerWrapper.getInstance().getUserName();
        String userId = ChatManagerWrapper.getInstance().getUserId();
        String useravatar = ChatManagerWrapper.getInstance().getUserAvatar();
        attributes.put("username", userName);
        attributes.put("userid", userId);
        attributes.put("useravatar", useravatar);
        return attributes;
    }

    /**
     * To get the final display text by AVIMMessage
     */
    public static String getI18nTextFromAVIMMessage(String msgText, Map<String, Object> map) {
        // falls back to the original text when no translation can be built
        String result = msgText;

        // Null text stays null even when translation keys are present.
        if (msgText == null) {
            result = null;
        } else {
            // Translation happens only when attrs name a string resource under "I18n". Example:
            // I18n_Vars ["a","b"] with I18n_Inner [null,"x"] keeps "a", replaces "b" with the
            // string resource named x, then fills the main resource with both.
            if (map != null && map.containsKey("I18n")) {
                // getIdentifier gives 0 for an unknown name; the later getString on that id throws
                // inside the try, so the original text is returned.
                int resId = App.ctx.getResources().getIdentifier((String) map.get("I18n"), "string", App.ctx.getPackageName());
                try {

                    if (map.containsKey("I18n_Vars")) {
                        Object objVars = map.get("I18n_Vars");
                        String[] vars;
                        if (objVars instanceof String[]) {
                            // A copy, so the substitutions below leave the message's own array as
                            // it is for the next call.
                            vars = ((String[]) objVars).clone();
                        } else if (objVars instanceof JSONArray) {
                            // fastjson arrays are copied into a new String array; non-string
                            // elements make toArray throw ArrayStoreException, which the catch
                            // handles.
                            JSONArray jsonArray = ((JSONArray) objVars);
                            vars = new String[jsonArray.size()];
                            jsonArray.toArray(vars);
                        } else {
                            // A missing or non-array I18n_Vars returns the untranslated text.
                            return result;
                        }

                        Object objInners = map.get("I18n_Inner");
                        String[] inners;
                        if (objInners instanceof String[]) {
                            // Not cloned, as inners is only read.
                            inners = (String[]) objInners;
                        } else if (objInners instanceof JSONArray) {
                            JSONArray jsonArray = ((JSONArray) objInners);
                            inners = new String[jsonArray.size()];
                            jsonArray.toArray(inners);
                        } else {
                            // A missing or non-array I18n_Inner also returns the untranslated
                            // text, so I18n_Vars must always come with it.
                            return result;
                        }

                        int innersSize = (inners == null) ? 0 : inners.length;
                        // Inner substitutions run only when both arrays have equal, non-zero
                        // length; e.g. three vars with two inners skip every inner step and the
                        // raw vars are used.
                        if (innersSize != 0 && vars.length == innersSize) {
                            for (int i = 0; i < innersSize; i++) {
                                // A null inner entry leaves that var as it is.
                                if (inners[i] != null) {
                                    // This marker reformats the var through TimeUtil with the
                                    // Chinese and English month-day formats instead of looking up
                                    // a resource.
                                    if ("zpa_localTime_MMdd".equals(inners[i])) {
                                        vars[i] = TimeUtil.formatTime(
                                                TimeUtil.FORMAT_MM_dd_ZH,
                                                TimeUtil.FORMAT_MMM_dd_EN,
                                                vars[i]);
                                    } else {
                                        // Any other inner entry names a string resource that
                                        // replaces the var entirely; an unknown name gives id 0
                                        // and getString throws into the catch.
                                        int innerResId = App.ctx.getResources().getIdentifier(inners[i], "string",
                                                App.ctx.getPackageName());
                                        vars[i] = App.ctx.getString(innerResId);
                                    }
                                }
                            }
                        }

                        // The main resource id and the processed vars are handed to
                        // StringUtil.getString to build the final text.
                        result = StringUtil.getString(resId, vars);

                    } else {
                        // Without I18n_Vars the resource string is used as is.
                        result = App.ctx.getString(resId);
                    }
                } catch (Exception exp) {
                    // Any failure inside the try returns the untranslated text.
                    LogUtil.d(TAG, "getI18nTextFromAVIMMessage() exception, msgText = " + msgText);
                    exp.printStackTrace();
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * 判断消息是否属于受支持的AVIMTypedMessage的子类型
     */
    public static boolean isAVIMTypedMessageSupported(AVIMTypedMessage message) {
        // Only type codes -1, -2, -3, -4, 100, 101 and 102 are accepted; null or any other code
        // yields false.
        boolean result = false;
        if (null != message) {
            int typeInt = message.getMessageType();
            if (typeInt == -1) {
                result = true;
            } else if (typeInt == -2) {
                result = true;
            } else if (typeInt == -3) {
                result = true;
            } else if (typeInt == -4) {
                result = true;
            } else if (typeInt == 100) {
                result = true;
            } else if (typeInt == 102) {
                result = true;
            } else if (typeInt == 101) {
                result = true;
            }
        }
        return result;
    }

    public static void registerLCPushReceiver() {
        // The guard keeps repeated calls from registering a second receiver.
        if(receiver == null) {
            receiver = new LCPushReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixbetia.bristol.LC_PUSH");
            // From API 33 the flagged overload is used, marking the receiver not exported so other
            // apps cannot send to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                App.ctx.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                App.ctx.registerReceiver(receiver, intentFilter);
            }
            LogUtil.d(TAG, "register LCPUSH receiver");
        }
    }

    public static void unregisterLCPushReceiver() {
        LogUtil.d(TAG, "unregister LCPUSH receiver");
        // Clearing the field lets a later register call create a new receiver; calling this while
        // unregistered does nothing.
        if(receiver != null) {
            App.ctx.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 判断一下是否是需要在界面上显示的常规系统消息
     */
    public static boolean isRegularSystemMessage(AVIMTypedMessage msg) {
        // True only for a KTSystemMessage whose type NotificationUtils marks as shown in the UI.
        return msg instanceof KTSystemMessage
                && NotificationUtils.isShowSystemMsgUI(((KTSystemMessage) msg).getType());
    }
}
