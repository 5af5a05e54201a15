/*
 * The choices for UniqueConstraints.clause; only REPLACE is offered.
 */
package com.melbevia.db.orm.dsl;

/**
 * SQLite ON CONFLICT resolutions; the name is written into the table definition as it is.
 */
public enum ConflictClause {
    REPLACE
}
