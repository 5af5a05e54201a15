/*
 * Holds the nearby story list, loaded from the nearby table on a worker when the singleton is
 * built and replaced by each successful StoryQueryNear reply. refresh sends the user id with the
 * device's last latitude and longitude. A successful reply first clears both the list and the
 * table, then merges and saves every returned story, so both end up holding exactly the last
 * reply. Each reply also asks for the stories' users and fills StoryAction's cache.
 */
package com.melbevia.business;

import android.location.Location;

import com.melbevia.act.App;
import com.melbevia.db.orm.ORMap;
import com.melbevia.model.Model;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NearbyStoryAction extends BaseAction {

    List<Story> mStoryList = new ArrayList<Story>();
    /**
     * Unlike the follow and official lists, the initial load dispatches no event.
     */
    private NearbyStoryAction() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                NearbyStoryAction.this.buildupStoriesFromDb();
            }
        });
    }
    public static NearbyStoryAction getInstance() {
        return SingletonRegistry.getInstance(NearbyStoryAction.class);
    }

    void buildupStoriesFromDb() {
        List<Story> storyList = getDB().listAll(ORMap.NearbyStoryTableName, Story.class);
        mLock.lock();

        mStoryList.addAll(storyList);
        mLock.unlock();

    }

    public List<Story> getNearbyStories() {
        mLock.lock();
        // A copy, so callers iterate without holding mLock.
        List<Story> stories = new ArrayList<Story>(mStoryList);
        mLock.unlock();
        return stories;
    }

    public void refresh() {
        Model.ClientInfo clientInfo = new Model.ClientInfo();
        clientInfo.uid = UserAction.getInstance().getUserId();
        Location loc = App.getApp().getLastLocation();
        // Latitude and longitude are narrowed from double to float.
        clientInfo.lat = (float)loc.getLatitude();
        clientInfo.lon = (float)loc.getLongitude();
        sendReq(StoryQueryNear, clientInfo, null);

    }

    @Override
    public void onResp(NetReq req, NetResp resp) {
        super.onResp(req, resp);
        if (StoryQueryNear.equals(req.cmdId)) {
            if (resp.isSuccess()) {
                // Parse or storage errors are printed, and the observer event below still goes out
                // with the response's success flag.
                try {
                    Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
                    // Clearing first means the merge starts from an empty list; if a sid repeats
                    // in the reply, the later entry replaces the earlier.
                    clearLastSaved();
                    onRecvStories(stories, mStoryList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            UiObserverManager.getInstance().dispatchEvent(
                    req.cmdId, resp.isSuccess(), null);

        }

    }

    void clearLastSaved() {
        mLock.lock();
        mStoryList.clear();
        mLock.unlock();
        // Deletes every row in the nearby table.
        getDB().deleteAll(ORMap.NearbyStoryTableName, Story.class);
    }

    void onRecvStories(Story[] storys, List<Story> origin) {
        List<Story> needSave;
        // A null reply becomes an empty array, so nothing is added or saved beyond the earlier
        // clear.
        if (storys == null) {
            storys = new Story[0];
        }
        mLock.lock();

        if (storys.length != 0) {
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
                    // Unlike the follow list, new stories are appended in reply order.
                    origin.add(newStory);
                }
            }
        }

        mLock.unlock();
        logd("get from net " + storys.length);

        needSave = Arrays.asList(storys);
        for(Story s : needSave) {
            s.fromServer();
        }

        // Every returned story is saved, not only new ones.
        getDB().saveInTx(ORMap.NearbyStoryTableName, needSave);

        logd("save to db " + storys.length);
        // Requests the users behind these stories before caching them.
        UserAction.getInstance().queryStoryUsers(storys);
        StoryAction.getInstance().addCacheStoryToMap(Arrays.asList(storys));
    }

}
