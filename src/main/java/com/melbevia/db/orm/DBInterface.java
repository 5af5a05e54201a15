/*
 * Maps entity objects to rows of a SQLite database by reflection. Reads create each row's object
 * with its no-arg constructor and fill its fields in inflate. Writes copy the fields into
 * ContentValues and insert with replace on conflict. An empty table name means the name derived
 * from the class. Every call goes through the helper's single shared database handle.
 */
package com.melbevia.db.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.melbevia.db.orm.dsl.Table;
import com.melbevia.db.orm.util.NamingHelper;
import com.melbevia.db.orm.util.ReflectionUtil;
import com.melbevia.util.SLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Database operations for entity classes.
 */
public class DBInterface {
	DBOpenHelper db;

	public DBInterface(DBOpenHelper openHelper){
		this.db = openHelper;
	}
	
	/**
	 * Falls back to the name NamingHelper derives from the class when tableName is null or empty,
	 * so callers pass "" for the default table.
	 */
	String getTable(String tableName, Class cls){
		if(TextUtils.isEmpty(tableName)){
			tableName = NamingHelper.toSQLName(cls);
		}
		return tableName;
	}

	/**
	 * Deletes all the records for a table.
	 * @param tableName Table name, or empty to use the name derived from the type.
	 * @param type Type of the table.
	 */
	public <T> void deleteAll(String tableName, Class<T> type) {
		SQLiteDatabase sqLiteDatabase = db.getDB();
		sqLiteDatabase.delete(getTable(tableName, type), null, null);
	}

	/**
	 * Deletes all the records inside the given table that match the conditions.
	 *
	 * @param type  Type of the table.
	 * @param whereClause Conditions to apply, placing ? wherever required.
	 * @param whereArgs Arguments for the where clause in the same order.
	 */
	public <T> void deleteAll(String tableName, Class<T> type, String whereClause, String... whereArgs) {
		SQLiteDatabase sqLiteDatabase = db.getDB();
		sqLiteDatabase.delete(getTable(tableName, type), whereClause, whereArgs);
	}

	/**
	 * Deletes all the passed records.
	 *
	 * @param table
	 * @param entities Entities to be deleted.
	 */
	public <T> void deleteAll(String table, Collection<T> entities) {
		SQLiteDatabase sqLiteDatabase =db.getDB();

		// Each entity is deleted by its dbid inside one transaction. If any delete throws, the
		// error is only logged and the transaction ends without being marked successful, so the
		// whole batch is rolled back.
		try {
			sqLiteDatabase.beginTransaction();
			sqLiteDatabase.setLockingEnabled(false);
			for (T entity : entities) {
				delete(db.getDB(), table, entity);
			}

			sqLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			SLog.logd(this, "Error in saving in transaction " + e.getMessage());
		} finally {
			sqLiteDatabase.endTransaction();
			sqLiteDatabase.setLockingEnabled(true);
		}
	}

	/**
	 * The entity must extend DBObjBase, or the cast throws; inside deleteAll that exception is
	 * caught and the batch is rolled back.
	 */
	void delete(SQLiteDatabase database, String tableName, Object entity) {
		Class cls = entity.getClass();
		String id = String.valueOf(((DBObjBase) entity).dbid);
		deleteAll(tableName, cls, "dbid=?", id);
	}


	/**
	 * Saves all the entries in one transaction. An entry with the same ID is replaced.
	 * @param entries
	 */
	public <T> void saveInTx(String tableName, Collection<T> entries) {
		SQLiteDatabase sqLiteDatabase = db.getDB();
		// As in the batch delete, one failing save is logged and causes every save in the batch to
		// be rolled back.
		try {
			sqLiteDatabase.beginTransaction();
			sqLiteDatabase.setLockingEnabled(false);

			for (T entry : entries) {
				save(db.getDB(), tableName, entry);
			}
			sqLiteDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			SLog.logd(this, "Error in saving in transaction " + e.getMessage());
		} finally {
			sqLiteDatabase.endTransaction();
			sqLiteDatabase.setLockingEnabled(true);
		}
	}

	public <T> List<T> listAll(String tableName, Class<T> type) {
		return find(tableName, type, null, null, null, null, null);
	}

	public <T> T findById(String tableName, Class<T> type, Long id) {
		// The limit of "1" stops after the first match, and an id with no row gives null.
		List<T> list = find(tableName, type, "dbid=?", new String[]{String.valueOf(id)}, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public void executeQuery(String query,String... arguments) {
		db.getDB().execSQL(query, arguments);
	}

	public <T> List<T> find(String tableName, Class<T> type, String whereClause, String[] whereArgs) {
		return find(tableName, type, whereClause, whereArgs, null, null, null);
	}

	/**
	 * The having argument is always null. If building an entity throws, for example when the type
	 * lacks a no-arg constructor, the exception is printed and the rows built so far are returned,
	 * so the list may be partial.
	 */
	public <T> List<T> find(String tableName, Class<T> type, String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit) {
		SQLiteDatabase sqLiteDatabase = db.getDB();
		List<T> toRet = new ArrayList<>();
		Cursor cursor = sqLiteDatabase.query(getTable(tableName, type), null, whereClause, whereArgs, groupBy, null, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				T entity = type.getDeclaredConstructor().newInstance();
				inflate(cursor, entity);
				toRet.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return toRet;
	}



	/**
	 * The caller writes the full SQL, but each row is filled through the same inflate as find, so
	 * the result columns must be the ones inflate reads.
	 */
	public <T> List<T> findWithQuery(Class<T> type, String query, String... arguments) {
		SQLiteDatabase sqLiteDatabase = db.getDB();
		List<T> toRet = new ArrayList<>();
		Cursor cursor = sqLiteDatabase.rawQuery(query, arguments);
		try {
			while (cursor.moveToNext()) {
				T entity = type.getDeclaredConstructor().newInstance();
				inflate(cursor, entity);
				toRet.add(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return toRet;
	}


	/**
	 * Saves to the default table derived from the entity's class.
	 */
	public long save(Object entity) {
		return save(db.getDB(), "", entity);
	}

	/**
	 * preSave runs first so the entity can prepare its fields. CONFLICT_REPLACE deletes a row
	 * whose key clashes before inserting, so saving an existing dbid overwrites it. The returned
	 * row id, which is -1 on failure, is passed to setFieldValueForId and to the caller.
	 */
	long save(SQLiteDatabase database, String tableName, Object entity) {
		if (entity instanceof DBObj) {
			((DBObj) entity).preSave();
		}
		List<Field> columns = ReflectionUtil.getTableFields(entity.getClass());

		ContentValues values = new ContentValues(columns.size());
		for (Field column : columns) {
			ReflectionUtil.addFieldValueToColumn(values, column, entity);
		}
		long id = database.insertWithOnConflict(getTable(tableName, entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		ReflectionUtil.setFieldValueForId(entity, id);
		SLog.logd(this, entity.getClass().getSimpleName()+" saved : " + id);
		return id;
	}

	public void inflate(Cursor cursor, Object entity) {
		List<Field> columns = ReflectionUtil.getTableFields(entity.getClass());
		for (Field field : columns) {
			// fields of a table type hold the referenced row's dbid
			if (field.getType().isAnnotationPresent(Table.class)) {
				try {
					// A stored id above 0 starts a nested findById on the field type's default
					// table, which inflates in turn; 0 or less sets the field to null.
					long id = cursor.getLong(cursor.getColumnIndex(NamingHelper.toSQLName(field)));
					Object object = id > 0 ? findById("", field.getType(), id) : null;
					field.set(entity, object);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} else {
				ReflectionUtil.setFieldValueFromCursor(cursor, field, entity);
			}
		}
		// afterLoad runs only after every field has been set.
		if (entity instanceof DBObj) {
			((DBObj) entity).afterLoad();
		}
	}
}
