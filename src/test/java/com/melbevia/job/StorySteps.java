/*
 * Helpers that make and read test data for the story, progress and conflict tests. syncedStory
 * saves a public story and waits until its stored copy is synced. picture writes a small PNG into
 * the media folder and announces it. The onServer methods read StubServer.state() as JSON and look
 * objects up by their body text. Callers must be logged in or have a user id set before they call
 * syncedStory.
 */
package com.melbevia.job;

import android.provider.MediaStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.model.BodyObj;
import com.melbevia.model.Story;
import com.melbevia.stub.MediaStoreStub;
import com.melbevia.stub.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.melbevia.AppTest.await;

/** Steps shared by the story detail, progress and sync conflict tests. */
final class StorySteps {
    /** A story of the logged-in user, saved and synced through StoryAction (as job 6 leaves it),
     * with its (no) progresses loaded, as the acknowledgement's follow-up leaves it. */
    static Story syncedStory(String name) throws Exception {
        final Story s = new Story();
        s.name = name;
        s.perm = "pub";
        s.cuid = UserAction.getInstance().getUserId();
        s.getImageText().text = name;
        BodyObj.DisplaySet d = s.bodyObj.getDisplaySet();
        d.tm = "bottom";
        d.om = "time";
        d.pm = "part";
        StoryAction.getInstance().createOrUpdateStory(s);
        // queryByKey is read again on every poll until the stored copy has a server id, is marked
        // synced and has loaded its progresses.
        await(() -> StoryAction.getInstance().queryByKey(s.getKey()).sid > 0
                && StoryAction.getInstance().queryByKey(s.getKey()).isSynced()
                && StoryAction.getInstance().queryByKey(s.getKey()).hasLoadProgress);
        // The stored copy is returned, not s, so callers get the fields that syncing filled in.
        return StoryAction.getInstance().queryByKey(s.getKey());
    }

    /** A picture in the media store stand-in, announced as the media scanner would. */
    static String picture(String name) throws Exception {
        // Each 64x48 PNG has one pixel coloured from the name's hash, so different names give
        // different file contents. The returned absolute path is what progresses put in localImgs.
        File f = new File(MediaStoreStub.folder(), name);
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, name.hashCode());
        ImageIO.write(img, "png", f);
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        return f.getAbsolutePath();
    }

    /** The server's objects of a kind (stories, progresses) that are not removed. */
    static List<JsonObject> onServer(String kind) {
        List<JsonObject> out = new ArrayList<>();
        // The state is parsed anew on every call; entries whose rm is not 0 are skipped, and a
        // kind missing from the state throws.
        for (JsonElement e : JsonParser.parseString(StubServer.state()).getAsJsonObject().getAsJsonArray(kind))
            if (e.getAsJsonObject().get("rm").getAsInt() == 0) out.add(e.getAsJsonObject());
        return out;
    }

    /** The server's object of a kind whose body text is text, or null. */
    static JsonObject onServer(String kind, String text) {
        // Returns the first live object whose body text equals text, so duplicates after the first
        // are never seen.
        for (JsonObject o : onServer(kind)) if (text.equals(text(o))) return o;
        return null;
    }

    static String text(JsonObject o) {
        return body(o).get("text").getAsString();
    }

    /**
     * The body field is a JSON string inside the JSON, so it is parsed a second time.
     */
    static JsonObject body(JsonObject o) {
        return JsonParser.parseString(o.get("body").getAsString()).getAsJsonObject();
    }
}
