/*
 * Keeps an in-memory list of popular stories. When the singleton is built, a worker thread fills
 * the list from a local table. Later server replies replace it. refresh sends the id, cv and ts of
 * each held story under StoryQueryPop. onResp handles the reply: it swaps the list, rewrites the
 * table, and passes the stories to StoryAction's cache and to UserAction. mLock guards the list,
 * and UI observers get StoryQueryPop after the database load and after each reply.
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
import java.util.List;

public class PopStoryAction extends BaseAction{
	public static PopStoryAction getInstance(){return SingletonRegistry.getInstance(PopStoryAction.class);} 
	static PopStoryAction sIns;
	List<Story> mStoryList = new ArrayList<Story>();
	
	private PopStoryAction(){
		// Loading runs off the calling thread, so the list can still be empty right after
		// getInstance returns.
		runOnWorker(new Runnable() {public void run() {
			buildupStoriesFromDb();
		}});
	}

	@SuppressWarnings("unchecked")
	void buildupStoriesFromDb(){
		List<Story> local = getDB().find(ORMap.PopStoryTableName, Story.class, null, null, null, "dbid", null);
		mLock.lock();
		mStoryList.addAll(local);
		mLock.unlock();
		
		StoryAction.getInstance().addCacheStoryToMap(local);
		UiObserverManager.getInstance().dispatchEvent(StoryQueryPop, true, null);
	}
	
	
	public List<Story> getPopStories(){
		mLock.lock();
		// A copy is returned so callers can iterate without holding mLock.
		List<Story> list = new ArrayList<Story>(mStoryList);
		mLock.unlock();
		return list;
	}
	
	public int getSize(){
		int num = 0;
		mLock.lock();
		num = mStoryList.size();
		mLock.unlock();
		return num;
	}
	
	public void refresh(){
		List<Model.SyncObjStamp> list = new ArrayList<Model.SyncObjStamp>();
		mLock.lock();
		for(Story s : mStoryList){
			Model.SyncObjStamp ss = new Model.SyncObjStamp();
			ss.id = s.sid;ss.cv = s.cv;ss.ts = s.ts;
			list.add(ss);
		}
		mLock.unlock();
		sendReq(StoryQueryPop, list, null);
	}
	
	@Override
	public void onResp(NetReq req, NetResp resp){
		super.onResp(req, resp);
		
		if(StoryQueryPop.equals(req.cmdId)){
			if(resp.isSuccess()){
				Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
				onRecvStories(stories, mStoryList);
			}
			// Sent whether or not the request succeeded, carrying the success flag, so listeners
			// also learn of failures.
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);
		}
	}
	
	void onRecvStories(Story[] storys, List<Story> origin){
		// A null or empty reply keeps the current list and table rather than clearing them.
		if(storys == null || storys.length == 0)return;
		mLock.lock();
		origin.clear();
		origin.addAll(Arrays.asList(storys));
		mLock.unlock();
		logd("get from net "+ storys.length);
		for(Story story:storys) {
			story.fromServer();
		}
		// The table is cleared before saving so it matches the latest server set; for example, 20
		// stored rows and 15 received stories leave 15 rows.
		getDB().deleteAll(ORMap.PopStoryTableName, Story.class);
		getDB().saveInTx(ORMap.PopStoryTableName, Arrays.asList(storys));
		logd("save to db "+ storys.length);
		StoryAction.getInstance().addCacheStoryToMap(Arrays.asList(storys));
		UserAction.getInstance().queryStoryUsers(storys);
	}
	
	
}
