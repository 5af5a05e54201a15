/*
 * Builds and migrates the SQLite schema from the classes registered in ORMap. Each entry maps a
 * table name to an entity class. Its fields from ReflectionUtil.getTableFields become columns,
 * named by NamingHelper and typed by getColumnType. createDatabase creates every table, and
 * doUpgrade compares each table's live columns with the fields. Both go through createTable, so a
 * table first created during an upgrade gets the same key and constraints as on a fresh install.
 */
package com.melbevia.db.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melbevia.db.orm.dsl.Unique;
import com.melbevia.db.orm.dsl.UniqueConstraints;
import com.melbevia.db.orm.util.NamingHelper;
import com.melbevia.db.orm.util.ReflectionUtil;
import com.melbevia.util.SLog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates one table per ORMap entry: dbid as the autoincrement key, a column per table field, and
 * the class's unique constraints.
 */
public class SchemaGenerator {
    /**
     * The schema comes from ORMap and the entity classes alone; the context is not needed.
     */
    public SchemaGenerator(Context context) {
    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so on a database that already has some tables it only adds
     * the missing ones.
     */
    public void createDatabase(SQLiteDatabase db) {
        for (Map.Entry<String, Class> en : ORMap.getTables().entrySet()) {
            createTable(db, en.getKey(), en.getValue());
        }
    }

    /**
     * Creates the tables a newer schema adds and adds the columns missing from existing ones.
     * Columns added this way carry no UNIQUE, which ALTER TABLE cannot add.
     */
    public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Map.Entry<String, Class> en : ORMap.getTables().entrySet()) {
            String table = en.getKey();
            Set<String> columns = new HashSet<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                // Upper-cased to match toSQLName, which always gives upper case; a column for the
                // field createTime is found as CREATE_TIME.
                columns.add(c.getString(c.getColumnIndex("name")).toUpperCase());
            }
            c.close();
            if (columns.isEmpty()) {
                createTable(db, table, en.getValue());
                continue;
            }
            for (Field f : ReflectionUtil.getTableFields(en.getValue())) {
                String name = NamingHelper.toSQLName(f);
                // Only missing columns are added; a removed field or a changed type leaves the
                // existing column as it is.
                if (!columns.contains(name)) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " " + getColumnType(f.getType()));
                }
            }
        }
    }

    void createTable(SQLiteDatabase db, String table, Class<?> cls) {
        // Example: a class with the key field and a @Unique field name gives CREATE TABLE IF NOT
        // EXISTS T (DBID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT UNIQUE).
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        // Empty before the first column, so the list has no leading comma.
        String sep = "";
        for (Field f : ReflectionUtil.getTableFields(cls)) {
            sb.append(sep).append(NamingHelper.toSQLName(f)).append(" ").append(getColumnType(f.getType()));
            // The key field gets PRIMARY KEY AUTOINCREMENT instead of UNIQUE, even when it is
            // annotated.
            if (ORMap.TableKeyId.equals(f.getName())) {
                sb.append(" PRIMARY KEY AUTOINCREMENT");
            } else if (f.isAnnotationPresent(Unique.class)) {
                sb.append(" UNIQUE");
            }
            sep = ", ";
        }
        UniqueConstraints uc = cls.getAnnotation(UniqueConstraints.class);
        if (uc != null) {
            // columnNames is copied verbatim: "USER_ID, STORY_ID" gives UNIQUE(USER_ID, STORY_ID)
            // ON CONFLICT REPLACE.
            sb.append(", UNIQUE(").append(uc.columnNames()).append(") ON CONFLICT ").append(uc.clause().name());
        }
        sb.append(")");
        SLog.logd("db.schema", sb.toString());
        db.execSQL(sb.toString());
    }

    /**
     * Referenced entities are stored as their dbid.
     */
    static String getColumnType(Class<?> type) {
        // Every type not matched here falls through to INTEGER, including boolean, int, long and
        // any object type other than String.
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }
}
