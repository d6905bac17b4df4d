/*
 * Outcomes of a WeChat share: success, an error with its exception, or a user cancel.
 */
package com.ixbetia.bristol.wechat;

public interface WechatShareResultCallback{
        void onSuccess();
        void onFailure(Exception e);
        void onCancel();
    }
