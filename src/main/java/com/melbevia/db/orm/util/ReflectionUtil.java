/*
 * Moves values between entity objects and SQLite through reflection. getTableFields decides which
 * fields are columns. addFieldValueToColumn writes one field into ContentValues for an insert, and
 * setFieldValueFromCursor reads one column back into a field. setFieldValueForId stores the row id
 * the database assigned. Column names come from NamingHelper, so these match the columns
 * SchemaGenerator created.
 */
package com.melbevia.db.orm.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.melbevia.db.orm.DBObjBase;
import com.melbevia.db.orm.ORMap;
import com.melbevia.db.orm.dsl.ForceDB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionUtil {
    /**
     * Concurrent because lookups may come from several threads. Two threads filling the same class
     * at once build equal lists, and the later put replaces the earlier.
     */
    static Map<Class<?>, List<Field>> sFields = new ConcurrentHashMap<>();

    /**
     * The non-static fields of the class and its superclasses; transient ones only with @ForceDB.
     * Cached per class.
     */
    public static List<Field> getTableFields(Class<?> table) {
        List<Field> fields = sFields.get(table);
        if (fields == null) {
            fields = new ArrayList<>();
            // Walks up to, but not including, Object, subclass fields first, so fields declared in
            // superclasses become columns too.
            for (Class<?> c = table; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || (Modifier.isTransient(m) && !f.isAnnotationPresent(ForceDB.class))) {
                        continue;
                    }
                    // Lets later get and set calls reach private fields.
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            // The same cached list goes to every caller, so callers must not modify it.
            sFields.put(table, fields);
        }
        return fields;
    }

    /**
     * dbid is left out so the database assigns it; rows are replaced through their unique
     * columns. A reference to another table's entity is stored as its dbid.
     */
    public static void addFieldValueToColumn(ContentValues values, Field column, Object object) {
        if (ORMap.TableKeyId.equals(column.getName())) {
            return;
        }
        String name = NamingHelper.toSQLName(column);
        try {
            Object v = column.get(object);
            if (v == null) {
                values.putNull(name);
            } else if (v instanceof DBObjBase) {
                // Tested before the fallback to toString, so a reference is stored as the other
                // row's id instead of as text.
                values.put(name, ((DBObjBase) v).dbid);
            } else if (v instanceof Float || v instanceof Double) {
                // Float and Double go in as double for the REAL column. Other Numbers go in as
                // long, so an Integer 7 is stored as 7L.
                values.put(name, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(name, ((Number) v).longValue());
            } else if (v instanceof Boolean) {
                // SQLite keeps this as the integer 1 or 0, which setFieldValueFromCursor turns
                // back into a boolean with != 0.
                values.put(name, (Boolean) v);
            } else if (v instanceof byte[]) {
                values.put(name, (byte[]) v);
            } else {
                // Any other type, such as a Character or an enum, is stored as its toString text.
                values.put(name, v.toString());
            }
        } catch (IllegalAccessException e) {
            // A failed read leaves this column out of the values.
            e.printStackTrace();
        }
    }

    /**
     * A column missing from the cursor, or NULL for a primitive field, leaves the field as it is.
     */
    public static void setFieldValueFromCursor(Cursor cursor, Field field, Object object) {
        // -1 when the query did not select this column.
        int i = cursor.getColumnIndex(NamingHelper.toSQLName(field));
        if (i < 0) {
            return;
        }
        // Types are matched exactly; a field of any type not listed below, such as a referenced
        // entity, is left unchanged.
        Class<?> t = field.getType();
        try {
            if (cursor.isNull(i)) {
                // A primitive field cannot hold null, so its current value stays.
                if (!t.isPrimitive()) field.set(object, null);
            } else if (t == long.class || t == Long.class) {
                field.set(object, cursor.getLong(i));
            } else if (t == int.class || t == Integer.class) {
                field.set(object, cursor.getInt(i));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(object, cursor.getInt(i) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(object, cursor.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                field.set(object, cursor.getFloat(i));
            } else if (t == byte[].class) {
                field.set(object, cursor.getBlob(i));
            } else if (t == String.class) {
                field.set(object, cursor.getString(i));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static void setFieldValueForId(Object object, long value) {
        // An object that is not a DBObjBase has nowhere to keep the id, so the call does nothing
        // for it.
        if (object instanceof DBObjBase) {
            ((DBObjBase) object).dbid = value;
        }
    }
}
