/*
 * Maps ErrorMsgInfo onto ERROR_MSG_INFO for greenDAO's AbstractDao. The static methods hold the
 * table's SQL, and bindValues writes an entity into a prepared statement. readKey and the two
 * readEntity methods turn a cursor row back into a key or an entity, and updateKeyAfterInsert
 * copies the new id into the entity. All of them share one column order with AUTO_ID first, and
 * the Properties ordinals follow it.
 */
package com.ixroria.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for ErrorMsgInfo, keyed by the Long AUTO_ID column.
 */
public class ErrorMsgInfoDao extends AbstractDao<ErrorMsgInfo, Long> {

    public static final String TABLENAME = "ERROR_MSG_INFO";

    /**
     * Properties of entity ErrorMsgInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position among this entity's columns, and true marks the
         * primary key.
         */
        public final static Property AutoId = new Property(0, Long.class, "autoId", true, "AUTO_ID");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property MsgType = new Property(2, Integer.class, "msgType", false, "MSG_TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property Attrs = new Property(4, String.class, "attrs", false, "ATTRS");
        public final static Property LocalPath = new Property(5, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property Timestamp = new Property(6, Long.class, "timestamp", false, "TIMESTAMP");
    }


    public ErrorMsgInfoDao(DaoConfig config) {
        super(config);
    }

    public ErrorMsgInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, SQLite never reuses an id, even after the highest row is deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"ERROR_MSG_INFO\" (" + //
                "\"AUTO_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: autoId
                "\"CONVERSATION_ID\" TEXT," + // 1: conversationId
                "\"MSG_TYPE\" INTEGER," + // 2: msgType
                "\"TEXT\" TEXT," + // 3: text
                "\"ATTRS\" TEXT," + // 4: attrs
                "\"LOCAL_PATH\" TEXT," + // 5: localPath
                "\"TIMESTAMP\" INTEGER);"); // 6: timestamp
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ERROR_MSG_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ErrorMsgInfo entity) {
        // The same statement can be bound again for another entity; clearing it makes every null
        // field below bind as NULL instead of keeping the last value.
        stmt.clearBindings();

        // Binding indexes are the Property ordinal plus one. A null autoId stays unbound, so
        // SQLite picks the next id on insert.
        Long autoId = entity.getAutoId();
        if (autoId != null) {
            stmt.bindLong(1, autoId);
        }
        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(2, conversationId);
        }
        Integer msgType = entity.getMsgType();
        if (msgType != null) {
            // The Integer widens to long; SQLite keeps INTEGER values as 64-bit.
            stmt.bindLong(3, msgType);
        }
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        String attrs = entity.getAttrs();
        if (attrs != null) {
            stmt.bindString(5, attrs);
        }
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(6, localPath);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(7, timestamp);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in a possibly wider row: with offset 3,
        // AUTO_ID is read from column 3 and TIMESTAMP from column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ErrorMsgInfo readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because the primitive getters cannot return
        // null.
        ErrorMsgInfo entity = new ErrorMsgInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // autoId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationId
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // msgType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // attrs
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // localPath
                cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ErrorMsgInfo entity, int offset) {
        // Refreshes an instance already held by a caller, using the same column order; NULL
        // columns overwrite fields with null.
        entity.setAutoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsgType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAttrs(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocalPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTimestamp(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(ErrorMsgInfo entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, the insert's row id is the AUTO_ID value itself, so
        // storing it gives the entity its key.
        entity.setAutoId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ErrorMsgInfo entity) {
        // Gives null for a null entity, and for one not yet inserted.
        return entity != null ? entity.getAutoId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
