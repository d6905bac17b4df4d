/*
 * Maps UploadLocalVideo onto UPLOAD_LOCAL_VIDEO like the other DAOs here, but the text key comes
 * from the caller. Nothing is generated on insert, so updateKeyAfterInsert just returns the path
 * already in the entity. The column order LOCAL_PATH, FILE_ID, VIDEO_URL is shared by Properties,
 * the SQL, bindValues and both readEntity methods.
 */
package com.ixroria.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for UploadLocalVideo, keyed by the String LOCAL_PATH column.
 */
public class UploadLocalVideoDao extends AbstractDao<UploadLocalVideo, String> {

    public static final String TABLENAME = "UPLOAD_LOCAL_VIDEO";

    /**
     * Properties of entity UploadLocalVideo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property LocalPath = new Property(0, String.class, "localPath", true, "LOCAL_PATH");
        public final static Property FileId = new Property(1, String.class, "fileId", false, "FILE_ID");
        public final static Property VideoUrl = new Property(2, String.class, "videoUrl", false, "VIDEO_URL");
    }


    public UploadLocalVideoDao(DaoConfig config) {
        super(config);
    }

    public UploadLocalVideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // LOCAL_PATH is the primary key, so each path appears in at most one row. An INSERT
        // without OR REPLACE of a path already stored breaks that key and fails.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_LOCAL_VIDEO\" (" + //
                "\"LOCAL_PATH\" TEXT PRIMARY KEY NOT NULL ," + // 0: localPath
                "\"FILE_ID\" TEXT," + // 1: fileId
                "\"VIDEO_URL\" TEXT);"); // 2: videoUrl
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_LOCAL_VIDEO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UploadLocalVideo entity) {
        // A null fileId or videoUrl must bind as NULL, not keep the previous entity's value, so
        // the bindings are cleared first.
        stmt.clearBindings();

        String localPath = entity.getLocalPath();
        // A null path stays unbound, and the NOT NULL column then rejects the row.
        if (localPath != null) {
            stmt.bindString(1, localPath);
        }
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(2, fileId);
        }
        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(3, videoUrl);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UploadLocalVideo readEntity(Cursor cursor, int offset) {
        // isNull keeps NULL columns as null; with offset 2, the path, file id and url are read
        // from columns 2, 3 and 4.
        UploadLocalVideo entity = new UploadLocalVideo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // localPath
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // videoUrl
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UploadLocalVideo entity, int offset) {
        entity.setLocalPath(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFileId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVideoUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected String updateKeyAfterInsert(UploadLocalVideo entity, long rowId) {
        // rowId is not used, because SQLite's row id is not this table's key; the path stays the
        // key.
        return entity.getLocalPath();
    }

    @Override
    public String getKey(UploadLocalVideo entity) {
        return entity != null ? entity.getLocalPath() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
