package com.melbevia.db.orm;

/**
 * Callbacks called before saving and after loading an entity.
 */
public interface DBObj {

    /**
     * This is called before saving the object to the database.
     */
    void preSave();

    /**
     * This is called after loading the object from the database.
     */
    void afterLoad();

}
