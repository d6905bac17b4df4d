package com.avoscloud.leanchatlib.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.avoscloud.leanchatlib.model.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rooms one IM client has seen and their unread counts, kept in a local SQLite table with one
 * row per (client id, conversation id).
 */
public class RoomsTable {

  private static final String DB_NAME = "rooms.db";
  private static final String TABLE = "rooms";
  private static final String CLIENT_ID = "client_id";
  private static final String CONVERSATION_ID = "conversation_id";
  private static final String UNREAD_COUNT = "unread_count";

  private static DBHelper sHelper;
  private static Context sContext;
  private static ConcurrentHashMap<String, RoomsTable> sTables = new ConcurrentHashMap<>();

  private final String mClientId;

  private static class DBHelper extends SQLiteOpenHelper {
    DBHelper(Context context) {
      super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + CLIENT_ID + " TEXT NOT NULL, "
          + CONVERSATION_ID + " TEXT NOT NULL, " + UNREAD_COUNT + " INTEGER DEFAULT 0, "
          + "PRIMARY KEY (" + CLIENT_ID + ", " + CONVERSATION_ID + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private RoomsTable(String clientId) {
    mClientId = clientId;
  }

  public static synchronized RoomsTable getInstanceByUserId(Context context, String clientId) {
    // One helper per application context, so a new application gets its own database.
    if (sHelper == null || sContext != context.getApplicationContext()) {
      sContext = context.getApplicationContext();
      sHelper = new DBHelper(sContext);
    }
    RoomsTable table = sTables.get(clientId);
    if (table == null) {
      table = new RoomsTable(clientId);
      sTables.put(clientId, table);
    }
    return table;
  }

  public List<Room> selectRooms() {
    List<Room> rooms = new ArrayList<>();
    Cursor c = sHelper.getReadableDatabase().query(TABLE, new String[]{CONVERSATION_ID, UNREAD_COUNT},
        CLIENT_ID + "=?", new String[]{mClientId}, null, null, null);
    while (c.moveToNext()) {
      rooms.add(new Room(c.getString(0), c.getInt(1)));
    }
    c.close();
    return rooms;
  }

  /**
   * The room of the conversation, or null when this client has not seen it.
   */
  public Room getRoom(String conversationId) {
    Room room = null;
    Cursor c = sHelper.getReadableDatabase().query(TABLE, new String[]{CONVERSATION_ID, UNREAD_COUNT},
        CLIENT_ID + "=? AND " + CONVERSATION_ID + "=?", new String[]{mClientId, conversationId}, null, null, null);
    if (c.moveToFirst()) {
      room = new Room(c.getString(0), c.getInt(1));
    }
    c.close();
    return room;
  }

  /**
   * Adds the room with no unread messages; a room already there keeps its count.
   */
  public void insertRoom(String conversationId) {
    ContentValues values = new ContentValues();
    values.put(CLIENT_ID, mClientId);
    values.put(CONVERSATION_ID, conversationId);
    values.put(UNREAD_COUNT, 0);
    sHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  public void increaseUnreadCount(String conversationId) {
    sHelper.getWritableDatabase().execSQL("UPDATE " + TABLE + " SET " + UNREAD_COUNT + " = " + UNREAD_COUNT
        + " + 1 WHERE " + CLIENT_ID + "=? AND " + CONVERSATION_ID + "=?", new Object[]{mClientId, conversationId});
  }

  public void clearUnread(String conversationId) {
    ContentValues values = new ContentValues();
    values.put(UNREAD_COUNT, 0);
    sHelper.getWritableDatabase().update(TABLE, values, CLIENT_ID + "=? AND " + CONVERSATION_ID + "=?",
        new String[]{mClientId, conversationId});
  }
}
