/*
 * Maps Java names to SQL names. Schema creation, upgrades, writes and reads all use it, so they
 * agree on column names only while this mapping stays unchanged.
 */
package com.melbevia.db.orm.util;

import android.text.TextUtils;

import com.melbevia.db.orm.dsl.Table;

import java.lang.reflect.Field;

public class NamingHelper {
    /**
     * Camel case to upper snake case: createTime gives CREATE_TIME, Story gives STORY.
     */
    private static String toSQLNameDefault(String camelCased) {
        // Only a lower-case letter or digit followed by a capital gets an underscore, so a run of
        // capitals stays joined: image2Url gives IMAGE2_URL, URLPath gives URLPATH.
        return camelCased.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    public static String toSQLName(Field field) {
        return toSQLNameDefault(field.getName());
    }

    /**
     * The @Table name when given, else the class's simple name in upper snake case.
     */
    public static String toSQLName(Class<?> table) {
        Table t = table.getAnnotation(Table.class);
        if (t != null && !TextUtils.isEmpty(t.name())) {
            return t.name();
        }
        return toSQLNameDefault(table.getSimpleName());
    }
}
