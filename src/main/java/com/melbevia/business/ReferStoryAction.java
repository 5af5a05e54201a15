/*
 * Keeps a set of referred stories in step across the server, a local table and StoryAction's
 * shared story cache. At construction a worker thread loads the stored rows into that cache and
 * tells observers. refresh sends the server each key's cached timestamp. onResp decodes the
 * returned stories, then saves them, caches them and asks UserAction for their users.
 */
package com.melbevia.business;

import com.melbevia.db.orm.ORMap;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReferStoryAction extends BaseAction{
	/**
	 * The registry calls the private constructor reflectively, once per class, so every caller
	 * shares one instance.
	 */
	public static ReferStoryAction getInstance(){
		return SingletonRegistry.getInstance(ReferStoryAction.class);
	}

	private ReferStoryAction(){
		runOnWorker(new Runnable(){
			@Override
			public void run(){
				buildupStoriesFromDb();
			}
		});

	}

	/**
	 * The all-null arguments load every row of the refer table, unfiltered and unordered.
	 */
	void buildupStoriesFromDb(){
		List<Story> stories = getDB().find(ORMap.ReferStoryTableName, Story.class, null, null, null, null, null);
		mLock.lock();
		mLock.unlock();

		StoryAction.getInstance().addCacheStoryToMap(stories);
		UiObserverManager.getInstance().dispatchEvent(StoryQueryBySid, true, null);
	}

	/**
	 * Each non-null key is sent with the timestamp of its cached story, so the server can tell
	 * what the client already holds; for example, a key with no cached story goes out with ts 0.
	 */
	public void refresh(List<LocalKey> keys){
		mLock.lock();
		List<Model.SyncUidStamp> stamps = new ArrayList<>();
		for(LocalKey key : keys){
			if (key == null)
				continue;
			Model.SyncUidStamp ss = new Model.SyncUidStamp();
			ss.cuid = key.cuid;
			ss.uuid = key.uuid;

			Story story = StoryAction.getInstance().queryByKey(key);
			if (story != null)
				ss.ts = story.ts;
			else
				ss.ts =0L;

			stamps.add(ss);
		}
		mLock.unlock();

		// The request is sent only after the lock is released.
		sendReq(StoryQueryBySid, stamps,  null);
	}

	@Override
	public void onResp(NetReq req, NetResp resp){
		super.onResp(req, resp);

		// Observers get the event with the success flag whether or not the request succeeded.
		if (StoryQueryBySid.equals(req.cmdId)){
			if (resp.isSuccess()){
				Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
				onRecvStories(stories);
			}
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), null);
		}
	}



	void onRecvStories(Story stories[]){
		// A null or empty reply leaves the table and the cache untouched.
		if (stories == null || stories.length == 0){
			return;
		}

		logd("get from net " + stories.length);

		for(Story story : stories){
			// Each story is run through fromServer before it is saved or cached.
			story.fromServer();
		}
		List<Story> storyList = Arrays.asList(stories);

		getDB().saveInTx(ORMap.ReferStoryTableName, storyList);
		logd("save to db " + stories.length);

		StoryAction.getInstance().addCacheStoryToMap(storyList);
		UserAction.getInstance().queryStoryUsers(stories);
	}


}
