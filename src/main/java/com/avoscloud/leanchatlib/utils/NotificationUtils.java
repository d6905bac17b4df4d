/*
 * Posts Android notifications for chat messages and sorts integer message types into action
 * groups. A static tag list lets callers mute notifications: addTag and removeTag maintain it, and
 * isShowNotification reports whether a tag is absent. showNotification strips <zp_a> markers from
 * the text, then derives one integer from the conversation id (or from 0 for type 100) that serves
 * as both the PendingIntent request code and the notification id. The type predicates group codes
 * into game-room, recap and top-10 targets, and isShowSystemMsgUI builds on them.
 */
package com.avoscloud.leanchatlib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.avos.avospush.notification.NotificationCompat;

import java.util.LinkedList;
import java.util.List;

public class NotificationUtils {

  /**
   * Shared across all callers; addTag skips duplicates, so a single removeTag fully unmutes a tag.
   */
  private static List<String> notificationTagList = new LinkedList<>();

  public static void addTag(String tag) {
    if (!notificationTagList.contains(tag)) {
      notificationTagList.add(tag);
    }
  }

  public static void removeTag(String tag) {
    notificationTagList.remove(tag);
  }

  public static boolean isShowNotification(String tag) {
    return !notificationTagList.contains(tag);
  }

  public static void showNotification(Context context, String title, String content, Intent intent, Long conId, int messageType) {
    // Nothing is posted when the type is not 100 and conId is null.
    if (shouldGoToTop10(messageType) || conId!=null) {// top 10 there is no conversationId
      content=processMsg(content);// filter msg
        // Example: conId 7 gives (7+1)*100 = 800, and type 100 gives 100. Because the same id is
        // reused per conversation, a newer message replaces the older notification, and
        // FLAG_UPDATE_CURRENT refreshes the intent extras.
        Integer cId = (shouldGoToTop10(messageType) ? 0 : conId.intValue()) + 1;
        cId = cId * 100;
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, cId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationCompat.Builder builder =  new NotificationCompat.Builder(context)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setContentText(content);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        manager.notify(cId, notification);
    }
  }

     public static boolean hasAction(int type){
         return (gotoGameRoom(type) || gotoRecap(type));
     }
	 public static  boolean shouldGoToTop10(int type){
		return (type==100);
	}
     public static boolean gotoGameRoom(int type){
         return (type== 14 || type==15 ||type==18
         ||type==19);
     }
     public static boolean gotoRecap(int type){
         return (type==16 || type==20
         ||type==21);
     }
     public static boolean isShowSystemMsgUI(int type){
         // True only for types outside the game-room and recap groups that are also not 11, 12 or
         // 13.
         return (!hasAction(type) && type != 11 && type !=12
                 && type != 13);
     }
     public static String processMsg(String msgText) {
         String newMsg = msgText;
         // Closing tags are removed only when an opening tag is present; empty or null text is
         // returned as given.
         if (!TextUtils.isEmpty(msgText) && msgText.contains("<zp_a>")) {
             newMsg = msgText.replace("<zp_a>", "");
             newMsg = newMsg.replace("</zp_a>", "");
         }
         return newMsg;
     }
}
