/*
 * Maps VideoTagInfo onto VIDEO_TAG_INFO for greenDAO with a caller-supplied text key. createTable
 * and dropTable run the table's SQL, bindValues fills an insert or update statement, and readKey
 * with the two readEntity methods rebuild a key or an entity from a cursor. Because FILE_ID is the
 * key, the id from an insert is ignored. Ordinals 0 to 6 tie the Properties, SQL columns, binding
 * indexes and cursor offsets together.
 */
package com.ixroria.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO mapping for VideoTagInfo, keyed by the String FILE_ID column.
 */
public class VideoTagInfoDao extends AbstractDao<VideoTagInfo, String> {

    public static final String TABLENAME = "VIDEO_TAG_INFO";

    /**
     * Properties of entity VideoTagInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * FileId alone is flagged as the primary key; each ordinal is also its column's offset in
         * a cursor row.
         */
        public final static Property FileId = new Property(0, String.class, "fileId", true, "FILE_ID");
        public final static Property MediaId = new Property(1, String.class, "mediaId", false, "MEDIA_ID");
        public final static Property TaggedAudio = new Property(2, String.class, "taggedAudio", false, "TAGGED_AUDIO");
        public final static Property TaggedEventId = new Property(3, Integer.class, "taggedEventId", false, "TAGGED_EVENT_ID");
        public final static Property ThumbUrl = new Property(4, String.class, "thumbUrl", false, "THUMB_URL");
        public final static Property TaggedUserNames = new Property(5, String.class, "taggedUserNames", false, "TAGGED_USER_NAMES");
        public final static Property VideoUrl = new Property(6, String.class, "videoUrl", false, "VIDEO_URL");
    }


    public VideoTagInfoDao(DaoConfig config) {
        super(config);
    }

    public VideoTagInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // FILE_ID is a required, unique text key. IF NOT EXISTS is added only when ifNotExists is
        // true, and DaoMaster's OpenHelper passes false.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_TAG_INFO\" (" + //
                "\"FILE_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: fileId
                "\"MEDIA_ID\" TEXT," + // 1: mediaId
                "\"TAGGED_AUDIO\" TEXT," + // 2: taggedAudio
                "\"TAGGED_EVENT_ID\" INTEGER," + // 3: taggedEventId
                "\"THUMB_URL\" TEXT," + // 4: thumbUrl
                "\"TAGGED_USER_NAMES\" TEXT," + // 5: taggedUserNames
                "\"VIDEO_URL\" TEXT);"); // 6: videoUrl
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_TAG_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoTagInfo entity) {
        // Clearing removes the previous entity's values, so any field left null below binds as
        // NULL.
        stmt.clearBindings();

        // Each binding index is the Property ordinal plus one, so TAGGED_EVENT_ID, at ordinal 3,
        // binds at 4.
        String fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindString(1, fileId);
        }
        String mediaId = entity.getMediaId();
        if (mediaId != null) {
            stmt.bindString(2, mediaId);
        }
        String taggedAudio = entity.getTaggedAudio();
        if (taggedAudio != null) {
            stmt.bindString(3, taggedAudio);
        }
        Integer taggedEventId = entity.getTaggedEventId();
        if (taggedEventId != null) {
            // The Integer widens to long for bindLong and is stored as INTEGER.
            stmt.bindLong(4, taggedEventId);
        }
        String thumbUrl = entity.getThumbUrl();
        if (thumbUrl != null) {
            stmt.bindString(5, thumbUrl);
        }
        String taggedUserNames = entity.getTaggedUserNames();
        if (taggedUserNames != null) {
            stmt.bindString(6, taggedUserNames);
        }
        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(7, videoUrl);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, counted from offset; a NULL there gives
        // null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public VideoTagInfo readEntity(Cursor cursor, int offset) {
        // Values go into the seven-argument constructor in column order. With offset 0,
        // taggedEventId comes from column 3 through getInt, and every NULL column becomes null.
        VideoTagInfo entity = new VideoTagInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // fileId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mediaId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // taggedAudio
                cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // taggedEventId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbUrl
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // taggedUserNames
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // videoUrl
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VideoTagInfo entity, int offset) {
        // The same mapping into an existing instance; all seven fields are overwritten, the key
        // included.
        entity.setFileId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMediaId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTaggedAudio(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTaggedEventId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setThumbUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTaggedUserNames(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVideoUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected String updateKeyAfterInsert(VideoTagInfo entity, long rowId) {
        // The key is the file id already in the entity; SQLite's row id is not used, so the entity
        // is left unchanged.
        return entity.getFileId();
    }

    @Override
    public String getKey(VideoTagInfo entity) {
        // Gives null for a null entity, or for one whose fileId is not yet set.
        return entity != null ? entity.getFileId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
