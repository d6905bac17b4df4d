package com.avoscloud.leanchatlib.controller;

import android.content.Context;
import android.text.SpannableString;

/**
 * Turns emotion codes in a message text into what the bubble shows. The app ships no emotion
 * images and its input bar sends none, so the text is shown as it is.
 */
public class EmotionHelper {

  public static CharSequence replace(Context context, String text) {
    return text == null ? null : new SpannableString(text);
  }
}
