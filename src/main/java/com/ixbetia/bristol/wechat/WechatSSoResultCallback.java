/*
 * Outcomes of a WeChat login request: an authorization code, an error, or a user cancel.
 */
package com.ixbetia.bristol.wechat;

public interface WechatSSoResultCallback {
        void onGetCodeSuccess(String code);
        void onFailure(Exception e);
        void onCancel();
    }
