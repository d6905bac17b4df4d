/*
 * Serializable holder for a user's id, name and avatar. The constructor sets all three, and they
 * can also be reached as public fields.
 */
package com.ixroria.leancloud.entity;

import java.io.Serializable;

public class SimpleUserInfo implements Serializable {

    public static final String KEY_USER_ID = "userid";
    public static final String KYE_USER_NAME = "username";
    public static final String KYE_USER_AVATAR = "useravatar";

    public String mUserId;
    public String mUserName;
    public String mUserAvatar;

    /**
     * Stores the arguments as given, including nulls, with no checks.
     */
    public SimpleUserInfo(String userId, String userName, String userAvatar) {
        this.mUserId = userId;
        this.mUserName = userName;
        this.mUserAvatar = userAvatar;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserAvatar() {
        return mUserAvatar;
    }
}
