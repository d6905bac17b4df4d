/*
 * Lazy singleton whose lookups return an empty string for any id, null included, so callers always
 * get a non-null name and avatar.
 */
package com.avoscloud.leanchatlib.utils;

/**
 * Other users' names and avatars for messages that carry none. The app's provider
 * (ZTUserProvider) declares nothing, so no user is known here and both lookups give "".
 */
public class ThirdPartUserUtils {

  private static ThirdPartUserUtils sInstance;
  private static ThirdPartDataProvider sProvider;

  /**
   * Declares no methods, so any object can be registered as the provider.
   */
  public interface ThirdPartDataProvider {
  }

  public static ThirdPartUserUtils getInstance() {
    if (sInstance == null) {
      sInstance = new ThirdPartUserUtils();
    }
    return sInstance;
  }

  public static void setThirdPartUserProvider(ThirdPartDataProvider provider) {
    sProvider = provider;
  }

  public String getUserName(String id) {
    return "";
  }

  public String getUserAvatar(String id) {
    return "";
  }
}
