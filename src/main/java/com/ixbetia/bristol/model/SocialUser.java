/*
 * Plain data holder for a social account's open ID, type, gender and avatar.
 */
package com.ixbetia.bristol.model;

public class SocialUser {
    public String openId;
    public int type;
    public int gender;
    public String avatar;
}
