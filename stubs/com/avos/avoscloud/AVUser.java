// Stands in for LeanCloud's user accounts (com.avos.avoscloud.AVUser): third-party logins kept in-process.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVUser {
    private static Class<? extends AVUser> sSubUserClass;
    private static final Map<String, AVUser> sUsers = new HashMap<>();
    private static AVUser sCurrentUser;

    private String mSessionToken;

    public AVUser() {
    }

    public static void alwaysUseSubUserClass(Class<? extends AVUser> clazz) {
        sSubUserClass = clazz;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public static class AVThirdPartyUserAuth {
        String accessToken;
        String expiresAt;
        String snsType;
        String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiresAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }

    /**
     * One account per (snsType, userId); each login gives it a new session token.
     */
    public static <T extends AVUser> void loginWithAuthData(final Class<T> clazz, AVThirdPartyUserAuth auth,
                                                            final LogInCallback<T> callback) {
        AVUser user = null;
        AVException error = null;
        if (auth == null || auth.snsType == null || auth.userId == null || auth.accessToken == null) {
            error = new AVException(251, "invalid auth data");
        } else {
            synchronized (sUsers) {
                String key = auth.snsType + ":" + auth.userId;
                user = sUsers.get(key);
                if (user == null || !clazz.isInstance(user)) {
                    Class<? extends AVUser> cls = (clazz == AVUser.class && sSubUserClass != null) ? sSubUserClass : clazz;
                    try {
                        user = cls.newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    sUsers.put(key, user);
                }
                // The token is random and made here; the SDK takes it from the server's login
                // reply. Errors also arrive later, on the main looper.
                user.mSessionToken = UUID.randomUUID().toString().replace("-", "");
                sCurrentUser = user;
            }
        }
        final T result = clazz.cast(user);
        final AVException e = error;
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(result, e);
                }
            }
        });
    }
}
