/*
 * Opens the per-user SQLite file named by DBContext.getDBName, using the version and the debug
 * flag from the manifest. SQLiteOpenHelper calls onCreate on a new file and onUpgrade when the
 * manifest version rises. Both hand the work to SchemaGenerator and log the elapsed milliseconds.
 * getDB opens one writable handle lazily and caches it, so every DBInterface call shares the same
 * connection.
 */
package com.melbevia.db.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melbevia.db.orm.util.ManifestHelper;
import com.melbevia.db.orm.util.SugarCursorFactory;
import com.melbevia.util.SLog;

/**
 * Opens the per-user database and creates or upgrades its schema.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private final SchemaGenerator schemaGenerator;
    private SQLiteDatabase sqLiteDatabase;

    public SchemaGenerator getSchemaGenerator() {
        return schemaGenerator;
    }

    public DBOpenHelper(Context context, long uid) {
        super(context, DBContext.getDBName(context, uid), new SugarCursorFactory(ManifestHelper.getDebugEnabled(context)), ManifestHelper.getDatabaseVersion(context));
        schemaGenerator = new SchemaGenerator(context);
        SLog.logd("db.openhelper", "construct");
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables happens.
     *
     * @param database The database.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        long st = System.currentTimeMillis();
        schemaGenerator.createDatabase(database);
        long el = System.currentTimeMillis() - st;
        SLog.logd("db.onCreate", "elapse " + el);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int ov, int nv) {
        long st = System.currentTimeMillis();
        schemaGenerator.doUpgrade(database, ov, nv);
        long el = System.currentTimeMillis() - st;
        SLog.logd("db.onUpgrade", " ov " + ov +  " nv " + nv + " elapse " + el);

    }

    /**
     * Synchronized on the helper, so two threads that ask first at the same time get one handle.
     * The first call may run onCreate or onUpgrade, so it can be slow.
     */
    public SQLiteDatabase getDB() {
        synchronized (this) {
            if (this.sqLiteDatabase == null) {
                this.sqLiteDatabase = getWritableDatabase();
            }
            return this.sqLiteDatabase;
        }
    }

}
