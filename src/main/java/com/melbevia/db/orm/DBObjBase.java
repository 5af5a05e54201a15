/*
 * Supplies the dbid row key that DBInterface deletes and looks up by.
 */
package com.melbevia.db.orm;

import com.melbevia.db.orm.dsl.ForceDB;

public class DBObjBase {

    @ForceDB
    transient public long dbid;
}
