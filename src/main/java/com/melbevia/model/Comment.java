/*
 * Row type for the comment table. The id field is marked unique, so each stored comment has a
 * distinct id.
 */
package com.melbevia.model;

import com.melbevia.db.orm.DBObjBase;
import com.melbevia.db.orm.dsl.Table;
import com.melbevia.db.orm.dsl.Unique;

@Table(name = "comment")
public class Comment extends DBObjBase {
    @Unique
    public long id;
    public long progressId;
    public long sid;
    public int type;
    public long cuid;
    public String content;
    public long ts;
}
