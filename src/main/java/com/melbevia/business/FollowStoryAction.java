/*
 * Keeps the in-memory list of stories the user follows, loaded from the follow table on a worker
 * thread when the singleton is built and then merged with server replies. refresh sends each held
 * story's sid, cv and ts as sync stamps under StoryQueryFollow. followStory and unFollowStory send
 * StoryFollow with action 1 or 0 and carry the story along as request data. onResp routes both
 * replies: a successful follow or sync goes through onRecvStories, while a successful unfollow
 * drops the story from the list and its row from the table. mLock guards mStoryList on every read
 * and write, and each path ends with an event to UI observers.
 */
package com.melbevia.business;

import com.melbevia.db.orm.ORMap;
import com.melbevia.model.Model;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FollowStoryAction extends BaseAction {
    /**
     * Newest first: rows load by descending dbid and new server stories are put at the front;
     * guarded by mLock.
     */
    List<Story> mStoryList = new ArrayList<Story>();

    /**
     * Private so instances come only through SingletonRegistry; the load runs on a worker, so the
     * list can still be empty right after getInstance returns.
     */
    private FollowStoryAction() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                FollowStoryAction.this.buildupStoriesFromDb();
            }
        });
    }

    public static FollowStoryAction getInstance() {
        return SingletonRegistry.getInstance(FollowStoryAction.class);
    }

    void buildupStoriesFromDb() {
        // Ordering by dbid desc puts the most recently saved row first, which matches the front
        // insertion done in onRecvStories.
        List<Story> storyList = getDB().find(ORMap.FollowStoryTableName, Story.class, null,null, null, "dbid desc", null);
        mLock.lock();

        // The lock covers only the list change; the cache fill and event dispatch below run
        // outside it.
        mStoryList.addAll(storyList);
        mLock.unlock();
        StoryAction.getInstance().addCacheStoryToMap(storyList);
        // Sends StoryQueryFollow with success true so observers can draw the stored list before
        // any network refresh.
        UiObserverManager.getInstance().dispatchEvent(StoryQueryFollow, true, null);
    }

    public List<Story> getFollowStories() {
        mLock.lock();
        // Returns a copy so callers can iterate without holding mLock while replies change the
        // list.
        List<Story> stories = new ArrayList<Story>(mStoryList);
        mLock.unlock();
        return stories;
    }

    public int getSize() {
        mLock.lock();
        int num = mStoryList.size();
        mLock.unlock();
        return num;
    }

    public void refresh() {
        // Stamps are built under the lock from each story's sid, cv and ts; with no followed
        // stories an empty list is still sent.
        List<Model.SyncObjStamp> stamps = new ArrayList<Model.SyncObjStamp>();
        mLock.lock();
        for (Story s : mStoryList) {
            Model.SyncObjStamp ss = new Model.SyncObjStamp();
            ss.id = s.sid;
            ss.cv = s.cv;
            ss.ts = s.ts;
            stamps.add(ss);
        }
        mLock.unlock();
        sendReq(StoryQueryFollow, stamps, null);

    }


    public void followStory(Story story) {
        if (story != null) {
            Model.ActionStory actionStory = new Model.ActionStory();
            actionStory.uid = UserAction.getInstance().getUserId();
            actionStory.sid = story.sid;
            // onResp reads this field back from req.busiProto: any nonzero value counts as a
            // follow, 0 as an unfollow.
            actionStory.action = 1;

            // The story rides along as busiData so the reply can merge or remove it without
            // another lookup.
            sendReq(StoryFollow, actionStory, story);
        }
    }

    public void unFollowStory(Story story) {
        if (story != null) {
            Model.ActionStory actionStory = new Model.ActionStory();
            actionStory.uid = UserAction.getInstance().getUserId();
            actionStory.sid = story.sid;
            actionStory.action = 0;

            sendReq(StoryFollow, actionStory, story);
        }

    }


    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if (StoryFollow.equals(req.cmdId)) {
            Story story = (Story)req.busiData;
            Model.ActionStory actionStory = (Model.ActionStory)req.busiProto;
            if (resp.isSuccess()) {
                boolean followed = (actionStory.action != 0);
                if (followed) {
                    // A follow goes through the same merge as a sync reply: replaced in place if
                    // its sid is held, otherwise put first and saved.
                    onRecvStories(new Story[]{story}, mStoryList);
                } else {
                    mLock.lock();
                    // The list removal matches by Story.equals, while the row below is deleted by
                    // uuid and cuid.
                    mStoryList.remove(story);
                    mLock.unlock();

                    getDB().deleteAll(ORMap.FollowStoryTableName, Story.class, "uuid=? and cuid=?", new String[]{story.uuid + "", story.cuid + ""});
                }
            }
            // Dispatched on failure too, with the story as the only argument so observers know
            // which story the result is for.
            UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{story});

        } else if (StoryQueryFollow.equals(req.cmdId)){
            if (resp.isSuccess()) {
                Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
                onRecvStories(stories, mStoryList);
            }
            UiObserverManager.getInstance().dispatchEvent(
                    req.cmdId, resp.isSuccess(), null);

        }

    }

    /**
     * Merges by sid: with origin [s5, s3] and reply [s3', s9], s3' replaces s3 in place and s9 is
     * prepended, giving [s9, s5, s3']. Only added stories are saved to the table; replaced ones
     * change only in memory.
     */
    @SuppressWarnings({ "unused" })
    void onRecvStories(Story[] storys, List<Story> origin) {
        // A null or empty reply changes nothing and skips the save and the cache update.
        if (storys == null || storys.length == 0) {
            return;
        }
        mLock.lock();

        List<Story> toAdd = new ArrayList<Story>();
        List<Story> toUpdate = new ArrayList<Story>();
        if (storys != null && storys.length != 0) {
            for (Story newStory : storys) {
                boolean found = false;
                for (int idx = 0; idx < origin.size(); idx++) {
                    Story oldStory = origin.get(idx);
                    if (newStory.sid == oldStory.sid) {
                        origin.set(idx, newStory);
                        found = true;
                        break;
                    }

                }
                if (!found) {
                    toAdd.add(newStory);
                } else {
                    toUpdate.add(newStory);
                }
            }
        }
        // Additions go in front, in reply order.
        origin.addAll(0, toAdd);
        mLock.unlock();
        logd("get from net " + storys.length);

        // fromServer runs on every returned story, matched or new, before saving and caching.
        List<Story> needSave = Arrays.asList(storys);
        for(Story s : needSave) {
            s.fromServer();
        }

        List<Story> toSaveStorys = new ArrayList<Story>(toAdd);
        // Reversed so the first added story is saved last and gets the highest dbid; reloading by
        // dbid desc then gives [s9, ...] as in memory.
        Collections.reverse(toSaveStorys);
        getDB().saveInTx(ORMap.FollowStoryTableName, toSaveStorys);

        logd("save to db " + storys.length);
        // The cache receives every returned story, replaced ones included.
        StoryAction.getInstance().addCacheStoryToMap(Arrays.asList(storys));
    }

}
