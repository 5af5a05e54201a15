/*
 * Keeps a static registry from table name to entity class. init adds the four model classes under
 * their derived names, then maps six more table names to Story, so several tables hold Story rows.
 * getDomainClass and getTables return the live collections themselves.
 */
package com.melbevia.db.orm;

import com.melbevia.db.orm.util.NamingHelper;
import com.melbevia.model.Comment;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ORMap {
    static Map<String, Class> orMaps = new HashMap<>();
    static List<Class> mappedClasses = new ArrayList<>();

    /**
     * Column name of the row key, matching the "dbid=?" clauses in DBInterface.
     */
    public final static String TableKeyId = "dbid";
    public final static String NearbyStoryTableName = "nearby_story";
    public final static String FollowStoryTableName = "follow_story";
    public final static String OfficialStoryTableName = "official_story";
    public final static String PopStoryTableName = "pop_story";
    public final static String SameStoryTableName = "same_story";
    public final static String ReferStoryTableName = "refer_story";

    public static void init() {
        mappedClasses.add(Comment.class);
        mappedClasses.add(Progress.class);
        mappedClasses.add(Story.class);
        mappedClasses.add(User.class);
        for (Class cls : mappedClasses) {
            orMaps.put(NamingHelper.toSQLName(cls), cls);
        }
        // These names let Story objects be kept in separate tables when one of them is passed as
        // tableName to DBInterface.
        orMaps.put(NearbyStoryTableName, Story.class);
        orMaps.put(FollowStoryTableName, Story.class);
        orMaps.put(OfficialStoryTableName, Story.class);
        orMaps.put(PopStoryTableName, Story.class);
        orMaps.put(SameStoryTableName, Story.class);
        orMaps.put(ReferStoryTableName, Story.class);
    }

    public static List<Class> getDomainClass() {
        return mappedClasses;
    }

    public static Map<String, Class> getTables() {
        return orMaps;
    }

}
