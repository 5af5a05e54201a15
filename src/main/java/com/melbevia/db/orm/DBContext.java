/*
 * Bundles one user's database access. The constructor fills the shared table map, opens a helper
 * whose file name carries the user id, and wraps that helper in a DBInterface for queries and
 * saves.
 */
package com.melbevia.db.orm;

import android.content.Context;

import com.melbevia.db.orm.util.ManifestHelper;

/**
 * Holds the per-user database helper and its interface.
 */
public class DBContext {
	private DBOpenHelper openHelper;
	private Context context;
	DBInterface dbInterface;

	private long uid;

	public DBContext(Context context, final long uid) {
		this.context = context;
		this.uid = uid;
		ORMap.init();
		openHelper = new DBOpenHelper(context, uid);
		dbInterface = new DBInterface(openHelper);
	}
	
	public static String getDBName(Context ctx, long uid){
		// For uid 42 and a manifest name of app.db this yields 42_app.db, so each user gets a
		// separate file.
		return uid + "_" + ManifestHelper.getDatabaseName(ctx);
	}

	public static DBContext getSugarContext(){
		return null;
	}
	
	private void Close(){
		if(openHelper!=null){
			openHelper.getDB().close();
		}
	}

	public DBOpenHelper getOpenHelper() {
		return openHelper;
	}

	public DBInterface getDbInterface() {
		return dbInterface;
	}
}
