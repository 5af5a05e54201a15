/*
 * Keeps the list of official stories, loaded from its table on a worker when the singleton is
 * built and replaced whole by each successful StoryQueryOfficial reply. refresh sends each held
 * story's sid, cv and ts as sync stamps. onRecvStories swaps the list and the table for the reply,
 * runs fromServer on each story, fills StoryAction's cache and asks for the stories' users.
 * Readers get a copy sorted by ts, newest first.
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
import java.util.Comparator;
import java.util.List;

public class OfficialStoryAction extends BaseAction {
    List<Story> mStoryList = new ArrayList<Story>();
    /**
     * Private so instances come only through SingletonRegistry; the table load runs on a worker
     * thread.
     */
    private OfficialStoryAction() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                OfficialStoryAction.this.buildupStoriesFromDb();
            }
        });
    }
    public static OfficialStoryAction getInstance() {
        return SingletonRegistry.getInstance(OfficialStoryAction.class);
    }

    void buildupStoriesFromDb() {
        List<Story> storyList = getDB().listAll(ORMap.OfficialStoryTableName, Story.class);
        mLock.lock();

        mStoryList.addAll(storyList);
        mLock.unlock();
        StoryAction.getInstance().addCacheStoryToMap(storyList);

        // Lets observers draw the stored list before any refresh.
        UiObserverManager.getInstance().dispatchEvent(StoryQueryOfficial, true, null);
    }

    public List<Story> getOfficialStories() {
        mLock.lock();
        List<Story> stories = new ArrayList<Story>(mStoryList);
        mLock.unlock();
        // Sorting is done on the copy outside the lock, so the held list keeps reply order.
        // Example: ts 5, 9, 7 comes back as 9, 7, 5.
        Collections.sort(stories, new Comparator<Story>() {
            @Override
            public int compare(Story lhs, Story rhs) {
               return lhs.ts < rhs.ts ? 1 : lhs.ts == rhs.ts ?  0 : -1;
            }
        });
        return stories;
    }

    public int getSize() {
        mLock.lock();
        int num = mStoryList.size();
        mLock.unlock();
        return num;
    }

    public void refresh() {
        List<Model.SyncObjStamp> stamps = new ArrayList<Model.SyncObjStamp>();
        // Stamps are taken under the lock; an empty list is sent when nothing is held.
        mLock.lock();
        for (Story s : mStoryList) {
            Model.SyncObjStamp syncObjStamp = new Model.SyncObjStamp();
            syncObjStamp.id = s.sid;
            syncObjStamp.cv = s.cv;
            syncObjStamp.ts = s.ts;
            stamps.add(syncObjStamp);
        }
        mLock.unlock();
        sendReq(StoryQueryOfficial, stamps, null);
    }

    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if (StoryQueryOfficial.equals(req.cmdId)) {
            if (resp.isSuccess()) {
                Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
                onRecvStories(stories, mStoryList);
            }
            UiObserverManager.getInstance().dispatchEvent(
                    req.cmdId, resp.isSuccess(), null);

        }

    }

    void onRecvStories(Story[] storys, List<Story> origin) {
        List<Story> needSave;

        if (storys == null) {
            //null表示没有数据
            storys = new Story[0];
        }
        mLock.lock();

        // The reply replaces the list rather than merging, so a story absent from it is dropped; a
        // null reply empties both list and table.
        origin.clear();
        origin.addAll(Arrays.asList(storys));
        mLock.unlock();

        // The table is wiped after the list swap and before the save, outside the lock.
        getDB().deleteAll(ORMap.OfficialStoryTableName, Story.class);
        logd("get from net " + storys.length);
        needSave = Arrays.asList(storys);
        for(Story s : needSave) {
            s.fromServer();
        }

        // Saves every returned story after each is marked by fromServer.
        getDB().saveInTx(ORMap.OfficialStoryTableName, needSave);

        logd("save to db " + storys.length);
        StoryAction.getInstance().addCacheStoryToMap(Arrays.asList(storys));

        UserAction.getInstance().queryStoryUsers(storys);
    }

}
