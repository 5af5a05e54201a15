/*
 * Class-level annotation read at run time by SchemaGenerator.createTable.
 */
package com.melbevia.db.orm.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A table-level UNIQUE over the comma-separated columnNames, resolved by clause on conflict.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UniqueConstraints {
    ConflictClause clause();
    /**
     * Copied verbatim into the SQL, so it takes upper snake case names such as USER_ID, STORY_ID.
     */
    String columnNames();
}
