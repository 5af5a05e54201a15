/*
 * Saves a Story through DBInterface into a database opened for user 42, then finds it again by
 * cuid and uuid. The @ForceDB fields come back, while the plain transient gapSeq does not. A
 * second save with the same cuid and uuid replaces the row instead of adding one. The table named
 * "pop_story" is separate from the unnamed one, and deleteAll empties the unnamed table.
 */
package com.melbevia.db.orm;

import com.melbevia.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ORM round trip: save, find, the (cuid, uuid) replace, delete; @ForceDB transient fields are
 * stored, plain transient ones are not.
 */
@RunWith(RobolectricTestRunner.class)
public class OrmRulesTest {
    @Test
    public void roundTrip() {
        DBInterface db = new DBContext(RuntimeEnvironment.getApplication(), 42).getDbInterface();
        Story s = story("first");
        s.state = 4;      // @ForceDB transient
        s.error = -3;     // @ForceDB transient
        s.gapSeq = 9;     // plain transient
        db.save(s);
        // save assigns dbid, and the later find must return that same value.
        assertTrue(s.dbid > 0);

        List<Story> found = db.find("", Story.class, "cuid=? and uuid=?", new String[]{"5", "77"});
        assertEquals(1, found.size());
        Story f = found.get(0);
        assertEquals(s.dbid, f.dbid);
        assertEquals("first", f.getImageText().text); // the body, through preSave and afterLoad
        assertEquals(4, f.state);
        assertEquals(-3, f.error);
        // gapSeq was never stored, so the loaded copy holds -1 instead of the 9 set before saving.
        assertEquals(-1, f.gapSeq);

        db.save(story("second"));             // same cuid and uuid: replaces the row
        List<Story> all = db.listAll("", Story.class);
        assertEquals(1, all.size());
        assertEquals("second", all.get(0).getImageText().text);
        // The empty table name and "pop_story" hold separate rows, so the replace above leaves the
        // named table empty.
        assertEquals(0, db.listAll("pop_story", Story.class).size()); // a named table of its own

        db.deleteAll("", all);
        assertEquals(0, db.listAll("", Story.class).size());
    }

    /**
     * cuid 5 and uuid 77 are fixed, so every story built here targets the same row.
     */
    static Story story(String text) {
        Story s = new Story();
        s.cuid = 5;
        s.uuid = 77;
        s.getImageText().text = text;
        return s;
    }
}
