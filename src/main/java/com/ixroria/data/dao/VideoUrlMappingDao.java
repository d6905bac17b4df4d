/*
 * Maps rows of the VIDEO_URL_MAPPING table, each a URL and the video file stored for it, to and
 * from VideoUrlMapping objects. createTable and dropTable manage the schema, while AbstractDao
 * calls bindValues to fill insert and update statements and readKey and readEntity to turn cursor
 * rows back into entities, with the URL as the String primary key. Properties fixes the column
 * order: ordinal 0 is URL and ordinal 1 is VIDEO_FILE, and every cursor offset and bind index
 * below depends on that order.
 */
package com.ixroria.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for VideoUrlMapping, keyed by the String URL column.
 */
public class VideoUrlMappingDao extends AbstractDao<VideoUrlMapping, String> {

    public static final String TABLENAME = "VIDEO_URL_MAPPING";

    /**
     * Properties of entity VideoUrlMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key, so readKey and readEntity both read it at offset + 0.
         */
        public final static Property Url = new Property(0, String.class, "url", true, "URL");
        public final static Property Video_file = new Property(1, String.class, "video_file", false, "VIDEO_FILE");
    }


    public VideoUrlMappingDao(DaoConfig config) {
        super(config);
    }

    public VideoUrlMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_URL_MAPPING\" (" + //
                "\"URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: url
                "\"VIDEO_FILE\" TEXT);"); // 1: video_file
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_URL_MAPPING\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoUrlMapping entity) {
        // The statement is reused across entities, so clearing comes first: a null field is then
        // left unbound and goes in as SQL NULL instead of the previous entity's value.
        stmt.clearBindings();

        String url = entity.getUrl();
        if (url != null) {
            // Bind indexes are 1-based, so column ordinal 0 binds at 1 and ordinal 1 binds at 2.
            stmt.bindString(1, url);
        }
        String videoFile = entity.getVideo_file();
        if (videoFile != null) {
            stmt.bindString(2, videoFile);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; with offset 3, URL is read
        // from column 3 and VIDEO_FILE from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public VideoUrlMapping readEntity(Cursor cursor, int offset) {
        VideoUrlMapping entity = new VideoUrlMapping( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // url
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // video_file
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoUrlMapping entity, int offset) {
        // Fills an entity that already exists in place instead of creating a new one.
        entity.setUrl(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setVideo_file(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(VideoUrlMapping entity, long rowId) {
        // The key is the URL the entity already holds, so the SQLite rowId from the insert is
        // ignored.
        return entity.getUrl();
    }

    @Override
    public String getKey(VideoUrlMapping entity) {
        return entity != null ? entity.getUrl() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
