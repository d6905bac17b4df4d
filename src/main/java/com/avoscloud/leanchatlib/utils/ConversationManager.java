/*
 * Copies the locally stored conversation list into the per-client rooms tables and then reports
 * the recent rooms. findAndCacheRooms reads every stored ConversationInfo on the calling thread
 * and inserts a room for each id the wrapper knows. It then reads the combined recent rooms from
 * the wrapper and posts them through a handler on the main looper. The table work therefore stays
 * on the caller's thread, while the callback always runs on the UI thread.
 */
package com.avoscloud.leanchatlib.utils;

import android.os.Handler;
import android.os.Looper;

import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.controller.RoomsTable;
import com.avoscloud.leanchatlib.model.Room;
import com.ixroria.App;
import com.ixroria.data.dao.ConversationInfo;

import java.util.List;

/**
 * Finds the rooms of the conversation list: every conversation registered in this session gets a
 * room in its client's rooms table (so one with no message yet is listed too), then the rooms of
 * all clients are handed back on the main thread.
 */
public class ConversationManager {
  private static ConversationManager sInstance;

  private Handler mMainHandler = new Handler(Looper.getMainLooper());

  public static synchronized ConversationManager getInstance() {
    if (sInstance == null) {
      sInstance = new ConversationManager();
    }
    return sInstance;
  }

  public void findAndCacheRooms(final Room.MultiRoomsCallback callback) {
    ChatManagerWrapper cmw = ChatManagerWrapper.getInstance();
    for (ConversationInfo info : App.getDaoSession().getConversationInfoDao().loadAll()) {
      String conversationId = info.getConversationId();
      // Null ids and ids not registered in this session are skipped, and a null rooms table also
      // skips the insert.
      if (conversationId != null && cmw.containsConversationId(conversationId)) {
        RoomsTable roomsTable = cmw.getRoomsTable(cmw.getAVClientId(conversationId));
        if (roomsTable != null) {
          roomsTable.insertRoom(conversationId);
        }
      }
    }
    final List<Room> rooms = cmw.findRecentRooms();
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        callback.done(rooms, null);
      }
    });
  }
}
