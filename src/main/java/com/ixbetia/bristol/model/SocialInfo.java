/*
 * Holds the WeChat and Weibo app IDs, a WeChat secret and scope; a fresh instance goes with each
 * WeChat login.
 */
package com.ixbetia.bristol.model;

public class SocialInfo {
        public final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
        public final String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
        public String wechatappSecret = "";
        public final String WeChatScope = "snsapi_userinfo";
        public final String SCOPE = "snsapi_userinfo";
    }
