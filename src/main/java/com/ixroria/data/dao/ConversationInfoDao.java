/*
 * Maps ConversationInfo objects to the CONVERSATION_INFO SQLite table for greenDAO. The static
 * methods create and drop the table, and the overrides bind an entity into an insert statement and
 * rebuild entities from cursor columns. Column positions are fixed, with AUTO_ID first and
 * CONVERSATION_ID second, and every bind and read below depends on that order. After an insert the
 * new row id is copied into the entity, which is how DBManager later gets a key back.
 */
package com.ixroria.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ConversationInfoDao extends AbstractDao<ConversationInfo, Long> {

    public static final String TABLENAME = "CONVERSATION_INFO";

    /**
     * Properties of entity ConversationInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark AUTO_ID as the primary key; queries such as DBManager's
         * lookup build their WHERE clause from these constants.
         */
        public final static Property AutoId = new Property(0, Long.class, "autoId", true, "AUTO_ID");
        public final static Property ConversationId = new Property(1, String.class, "conversationId", false, "CONVERSATION_ID");
    }


    public ConversationInfoDao(DaoConfig config) {
        super(config);
    }

    public ConversationInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION_INFO\" (" + //
                "\"AUTO_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: autoId
                "\"CONVERSATION_ID\" TEXT);"); // 1: conversationId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ConversationInfo entity) {
        // Statements are reused between inserts, so old bindings are cleared first; any parameter
        // left unbound goes in as NULL.
        stmt.clearBindings();

        Long autoId = entity.getAutoId();
        // With a null autoId the key column gets NULL and SQLite assigns the next AUTOINCREMENT
        // id, for example 5 when the highest id ever used is 4.
        if (autoId != null) {
            stmt.bindLong(1, autoId);
        }

        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(2, conversationId);
        }
    }

    /**
     * 返回主键
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ConversationInfo readEntity(Cursor cursor, int offset) {
        ConversationInfo entity = new ConversationInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // autoId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // conversationId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ConversationInfo entity, int offset) {
        entity.setAutoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(ConversationInfo entity, long rowId) {
        // Copies the database row id into the entity so that getKey and later updates see the
        // assigned key.
        entity.setAutoId(rowId);
        return rowId;
    }

    /**
     * 返回主键
     */
    @Override
    public Long getKey(ConversationInfo entity) {
        return entity != null ? entity.getAutoId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
