/*
 * Groups stories by tag for same-tag lists. At construction a worker loads stored stories and
 * indexes each one under every tag it carries. refreshSameStory asks the server for one tag's
 * list. onResp hands the decoded array to onRecvSameStories, which replaces that tag's entry,
 * persists it when CataManager knows the tag, and updates the shared story cache. Observers get a
 * StoryQuerySame event after the initial load and after each response.
 */
package com.melbevia.business;

import com.melbevia.db.orm.ORMap;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SameStoryAction extends BaseAction {

	public static SameStoryAction getInstance() {
		return SingletonRegistry.getInstance(SameStoryAction.class);
	}

	private SameStoryAction() {
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				buildupStoriesFromDb();
			}
		});
	}

	/**
	 * Maps a tag to its stories; a story with several tags sits in several lists.
	 */
	Map<String, List<Story>> mSameMapStories = new ConcurrentHashMap<>();

	/**
	 * Never returns null: an unknown tag yields a new empty list that is not put into the map.
	 */
	public List<Story> getSameStory(String tag) {
		List<Story> s1 = mSameMapStories.get(tag);
		if (s1 == null) {
			s1 = new ArrayList<>();
		}
		return s1;
	}

	void buildupStoriesFromDb() {
		// Rows come back ordered by dbid, so each tag's list keeps that order.
		List<Story> stories = getDB().find(ORMap.ReferStoryTableName, Story.class, null, null, null, "dbid", null);
		mLock.lock();
		for(Story story : stories) {
			List<String> tags = story.getStrTags();
			for(String t : tags) {
				List<Story> s1 = mSameMapStories.get(t);
				if (s1 == null) {
					s1 = new ArrayList<Story>();
					mSameMapStories.put(t, s1);
				}
				s1.add(story);
			}
		}
		mLock.unlock();

		StoryAction.getInstance().addCacheStoryToMap(stories);
		UiObserverManager.getInstance().dispatchEvent(StoryQuerySame, true, null);
	}

	public void refreshSameStory(String tag) {
		// The tag travels as the request's busiProto, and onResp reads it back to know which list
		// to replace.
		sendReq(StoryQuerySame, tag, null);
	}

	void onRecvSameStories(Story[] stories, String tag) {
		if (stories == null) {
			return;
		}

		mLock.lock();
		// The old list is captured before it is replaced so that its rows can be deleted below.
		List<Story> oldStories = getSameStory(tag);
		// The tag's list is replaced as a whole, not merged with the previous one.
		mSameMapStories.put(tag, Arrays.asList(stories));
		for (Story story : stories) {
			story.fromServer();
		}
		mLock.unlock();

		// The list is persisted only for tags CataManager reports as existing; otherwise the new
		// list lives only in memory.
		if (CataManager.getInstance().isTagExist(tag) ) {
			getDB().deleteAll(ORMap.ReferStoryTableName, oldStories);
			getDB().saveInTx(ORMap.ReferStoryTableName, Arrays.asList(stories));
		}

		StoryAction.getInstance().addCacheStoryToMap(Arrays.asList(stories));
		UserAction.getInstance().queryStoryUsers(stories);
	}

	@Override
	public void onResp(NetReq req, NetResp resp){
		super.onResp(req, resp);

		if (StoryQuerySame.equals(req.cmdId)){
			String tag = (String)req.busiProto;
			if (resp.isSuccess()){
				Story[] stories = gson.fromJson(resp.resp.Data, Story[].class);
				onRecvSameStories(stories, tag);
			}
			// busiData is passed to observers as the single event argument.
			UiObserverManager.getInstance().dispatchEvent(req.cmdId, resp.isSuccess(), new Object[]{req.busiData});
		}
	}
}
