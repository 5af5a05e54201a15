/*
 * Reads the database name, schema version and query-logging switch from the application's manifest
 * meta-data. Each setting has a fallback for when it is absent. All of them go through
 * getMetaData, which returns the value as text or null.
 */
package com.melbevia.db.orm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the ORM settings from the application's meta-data in the manifest.
 */
public class ManifestHelper {
    public static String getDatabaseName(Context context) {
        String name = getMetaData(context, "DATABASE");
        // story.db when the manifest has no DATABASE entry.
        return name == null ? "story.db" : name;
    }

    /**
     * 1 when the manifest gives none.
     */
    public static int getDatabaseVersion(Context context) {
        String v = getMetaData(context, "VERSION");
        // A value that is not a whole number makes parseInt throw NumberFormatException.
        return v == null ? 1 : Integer.parseInt(v);
    }

    public static boolean getDebugEnabled(Context context) {
        // parseBoolean of null is false, so logging is off unless QUERY_LOG is true, in any letter
        // case.
        return Boolean.parseBoolean(getMetaData(context, "QUERY_LOG"));
    }

    /**
     * aapt stores a meta-data value as a string, int or boolean; all are returned as text.
     */
    private static String getMetaData(Context context, String name) {
        try {
            // Looking up the app's own package; the NameNotFoundException is caught and treated as
            // no value.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            Object value = ai.metaData == null ? null : ai.metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
