/*
 * Keeps the schema in one place. The static methods run each DAO's create or drop SQL, and the
 * nested OpenHelper calls the create step from SQLiteOpenHelper at SCHEMA_VERSION. An instance
 * registers every DAO class on one open database and hands out sessions that share that
 * registration. A new table has to be added to all three lists.
 */
package com.ixroria.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixroria.util.LogUtil;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the greenDAO schema: knows every DAO, creates and drops their tables, and opens
 * sessions on one database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to SQLiteOpenHelper as the database version; raising it makes existing databases go
     * through onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        VideoTagInfoDao.createTable(db, ifNotExists);
        ErrorMsgInfoDao.createTable(db, ifNotExists);
        ConversationInfoDao.createTable(db, ifNotExists);
        VideoUrlMappingDao.createTable(db, ifNotExists);
        UploadLocalVideoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        VideoTagInfoDao.dropTable(db, ifExists);
        ErrorMsgInfoDao.dropTable(db, ifExists);
        ConversationInfoDao.dropTable(db, ifExists);
        VideoUrlMappingDao.dropTable(db, ifExists);
        UploadLocalVideoDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.d("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false means plain CREATE TABLE, which fails if the table exists; it is reached on a
            // new database or after dropAllTables, so no table is present.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(VideoTagInfoDao.class);
        registerDaoClass(ErrorMsgInfoDao.class);
        registerDaoClass(ConversationInfoDao.class);
        registerDaoClass(VideoUrlMappingDao.class);
        registerDaoClass(UploadLocalVideoDao.class);
    }

    public DaoSession newSession() {
        // The Session scope keeps one object per key within the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
