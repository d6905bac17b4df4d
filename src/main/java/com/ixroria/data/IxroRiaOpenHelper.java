/*
 * Gives the database helper an upgrade path that throws the old schema away rather than migrating
 * it.
 */
package com.ixroria.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixroria.data.dao.DaoMaster;
import com.ixroria.util.LogUtil;

/**
 * Opens the app's database. On a schema upgrade the tables are dropped and made again: every row
 * is a cache of server data or a local record the app can rebuild.
 */
public class IxroRiaOpenHelper extends DaoMaster.OpenHelper {
    private String TAG = IxroRiaOpenHelper.class.getSimpleName();

    public IxroRiaOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
        // Passing true adds IF EXISTS, so a table missing from the old database does not stop the
        // upgrade; onCreate then builds every table again, empty.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
