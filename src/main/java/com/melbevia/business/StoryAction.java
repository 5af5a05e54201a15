/*
 * Keeps the signed-in user's stories in memory and in the local database, and syncs them with the
 * server. A worker-thread load fills one list plus a key map and a server-id map under the shared
 * lock. Local edits give a story a state and a command, save it, then send it when flow control
 * allows, uploading any unsynced images first. Replies come back through onResp, which merges the
 * server copy with local-only fields or records an error or conflict, then retries queued work.
 * isNetFree gates create and delete sends, so each waits until the previous one for that story is
 * acknowledged.
 */
package com.melbevia.business;

import android.text.TextUtils;
import android.util.Log;

import com.melbevia.alarm.AlarmMgr;
import com.melbevia.model.ImageTextBody;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StoryAction extends BaseAction implements ImageUploader.IImageCallback {
	/**
	 * Every story the user owns, newest created first after the initial load; guarded by mLock
	 * because the worker and callers both touch it.
	 */
	List<Story> mAllMyStories = new ArrayList<>();
	/**
	 * Unlike mAllMyStories, this lookup also holds other users' stories merged from the server.
	 */
	Map<LocalKey, Story> mKeyStoryMap = new ConcurrentHashMap<>();
	/**
	 * Only stories with a server id above zero are indexed here.
	 */
	Map<Long, Story> mIdStoryMap = new ConcurrentHashMap<>();

	/**
	 * The list is built before the worker starts, so the async load only appends; nothing is
	 * loaded when no user is logged in.
	 */
	public StoryAction() {
		mAllMyStories = new ArrayList<>();
		if (UserAction.getInstance().isLogin()) {
			runOnWorker(new Runnable() {
				@Override
				public void run() {
					buildupStoriesBack();
				}
			});
		}
	}

	public static StoryAction getInstance() {
		return SingletonRegistry.getInstance(StoryAction.class);
	}

	/**
	 * Runs on the worker: reads all stored stories newest first, indexes them under the lock, then
	 * hands them to TagsAction so its tag set covers everything on disk.
	 */
	void buildupStoriesBack() {
		long start = System.currentTimeMillis();
		List<Story> stories = getDB().find("", Story.class, null, null, null,
				"CREATE_TIME desc", null);
		mLock.lock();
		if (stories != null)
			mAllMyStories.addAll(stories);

		for (Story s : mAllMyStories) {
			mKeyStoryMap.put(s.getKey(), s);

			if (s.sid > 0)
				mIdStoryMap.put(s.sid, s);
		}
		mLock.unlock();

		if (stories != null) {
			for (Story s : stories) {
				logd("load story " + s.getState());
			}
		}
		if (stories != null)
			TagsAction.getInstance().readStoryTags(stories);
		logd("loaded.elapse " + (System.currentTimeMillis() - start));
	}


	/**
	 * 
	 * @return 包括所有未归档的、没被删除的story。包括失败的
	 */
	public List<Story> getMyStories() {
		// Filters under the lock into a fresh list, so callers may sort or change the result
		// without touching shared state; archived, removed and server-deleted (rm 1) stories are
		// dropped, failed ones kept.
		mLock.lock();
		List<Story> stories = new ArrayList<>();

		for (Story s : mAllMyStories) {
			if (!s.isArchived()
					&& s.state != State_Remove
					&& s.rm != 1)
				stories.add(s);
		}
		mLock.unlock();

		// 按照最大进度时间与修改时间中较大者倒序排序
		Collections.sort(stories, new Comparator<Story>() {

			@Override
			public int compare(Story lhs, Story rhs) {
				long tsl = Math.max(lhs.maxProgressTs, lhs.cv);
				long tsr = Math.max(rhs.maxProgressTs, rhs.cv);
				// Descending order by the larger of progress time and cv: lhs max(50,100)=100 and
				// rhs 200 returns 1, so rhs sorts first.
				return tsl < tsr ? 1 : tsl == tsr ? 0 : -1;
			}
		});
		return stories;
	}

	public List<Story> getArchivedStories() {
		mLock.lock();
		List<Story> archivedStories = new ArrayList<>();

		for (Story s : mAllMyStories) {
			// Bitwise test of Flag_Archived with the same removal filters as getMyStories, but the
			// result stays in list order, unsorted.
			if ((s.flag & Story.Flag_Archived) == Story.Flag_Archived && s.state != State_Remove && s.rm != 1) {
				archivedStories.add(s);
			}
		}
		mLock.unlock();
		return archivedStories;
	}

	/**
	 * Reads skip the lock; the concurrent maps stay usable while writers hold mLock.
	 */
	public Story queryByKey(LocalKey k) {
		return mKeyStoryMap.get(k);
	}

	public Story queryById(long id) {
		return mIdStoryMap.get(id);
	}

	public void createOrUpdateStory(final Story story) {
		// A new key or zero uuid gets a fresh uuid of seconds shifted left 8 bits with a random
		// 0–254 in the low byte, e.g. 1000 seconds gives 256000 plus that number; createTime is
		// set only here, so updates keep the original.
		if (!mKeyStoryMap.containsKey(story.getKey()) || story.uuid == 0L) {
			story.uuid = System.currentTimeMillis() / 1000 << 8
					| new Random(System.currentTimeMillis()).nextInt(255);
			story.createTime = System.currentTimeMillis() / 1000;
		}

		// State and cmd are set before the in-memory replace so doPendingOperations and the UI see
		// the pending create at once; cv, in seconds, is what later acks are compared against.
		story.state = State_CreateOrUpdate;
		story.cmd = StoryCreateOrUpdate;
		story.cv = System.currentTimeMillis() / 1000;
		addStoryOrReplaceInMem(story);

		AlarmMgr.getInstance().updateAlarm();

		runOnWorker(new Runnable() {
			@Override
			public void run() {
				createOrUpdateStoryBack(story);
			}
		});
	}

	/**
	 * Only schedules; flagging and saving happen on the worker.
	 */
	public void deleteStory(final Story story) {
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				deleteStoryBack(story);
			}
		});
	}

	/**
	 * Sends the server id and last server timestamp of each synced, not-deleted story so the
	 * server can answer with a delta, which reaches onRecvStory via onResp.
	 */
	public void refreshMyStory() {
		mLock.lock();
		List<Model.SyncObjStamp> stamps = new ArrayList<>();

		for (Story s : mAllMyStories) {
			Model.SyncObjStamp ss = new Model.SyncObjStamp();
			ss.id = s.sid;
			ss.ts = s.ts;
			if (ss.id > 0 && s.rm != 1) {
				stamps.add(ss);
			}
		}
		mLock.unlock();
		sendReq(StoryQueryMy, stamps, null);
	}

	/**
	 * The local flag changes only after the server confirms, in onResp; a null story is ignored.
	 */
	public void archiveStory(Story story, boolean archive) {
		if (story != null) {
			Model.ActionStory a = new Model.ActionStory();
			a.uid = UserAction.getInstance().getUserId();
			a.sid = story.sid;
			a.action = archive ? 1 : 0;
			sendReq(StoryArchive, a, story);
		}
	}

	/**
	 * On the worker the save runs inline, so callers such as checkPendingOperationsAfterAck see
	 * the maps updated before their next step.
	 */
	public void saveStory(final Story story) {
		if (isOnWorker()) {
			saveStoryBack(story);
		} else {
			runOnWorker(new Runnable() {
				@Override
				public void run() {
					saveStoryBack(story);
				}
			});
		}
	}

	/**
	 * 更新最大查看进度
	 * 
	 * @param story
	 * @param progressTs
	 */
	public void updateMaxProgress(Story story, long progressTs) {
		// Only own stories track progress; the stored copy found by key is updated, not the passed
		// object, and only to a larger timestamp, so progress never moves backwards.
		if (story.isMine()) {

			Story localStory = queryByKey(story.getKey());
			if (localStory != null && localStory.maxProgressTs < progressTs) {
				localStory.maxProgressTs = progressTs;
				saveStory(localStory);
			}
		}
	}

	/**
	 * Called when a story body's image uploads finish; on failure nothing changes and imgsSynced
	 * stays false, so a later doNetCreateOrUpdateStory uploads the images again.
	 */
	@Override
	public void onResult(ImageUploader.IImageUploadAble imgUploadModel, boolean allok,
			int[] uploadRet, ImageUploader recordUploader) {
		if (allok) {
			ImageTextBody body = (ImageTextBody) imgUploadModel;
			body.imgsSynced = true;
			((Story) body.container).saveBody(true);
			Story story = ((Story) body.container);
			saveStory(story);
			// The story text goes out only if it was not edited since the upload began (same cv)
			// and no request is in flight; otherwise nothing is sent here.
			if (recordUploader.getRecordCv() == story.cv && story.isNetFree) {
				story.isNetFree = false;
				sendReq(StoryCreateOrUpdate, story, null);
			}
		}
	}

	/**
	 * Worker side of createOrUpdateStory: persist body and story, try the network, then notify
	 * list observers.
	 */
	private void createOrUpdateStoryBack(Story story) {
		story.saveBody(true);
		saveStory(story);
		doNetCreateOrUpdateStory(story);
		UiObserverManager.getInstance().dispatchEvent(MyStoryListUpdate, true,
				null);
		logd("createOrUpdateStory:" + story.getState());
	}

	private void doNetCreateOrUpdateStory(Story story) {

		logd("doNetCreateOrUpdateStory free " + story.isNetFree + " sync "
				+ FlowControlAction.getInstance().canSync());

		// When sync is blocked the story keeps its pending state for tryDoPendingOperations;
		// images go first, and onResult sends the story once every upload succeeds.
		if (FlowControlAction.getInstance().canSync()) {
			if (!story.getImageText().imgsSynced
					&& story.getImageText().getUploadImageInfos() != null
					&& story.getImageText().getUploadImageInfos().size() > 0) {
				ImageUploader imageUploader = new ImageUploader(story.getImageText(),
						this);
				imageUploader.uploadImages();
			} else {
				if (story.isNetFree) {
					story.isNetFree = false;
					sendReq(StoryCreateOrUpdate, story, null);
				}
			}
		}
	}

	private void deleteStoryBack(Story story) {
		if (story != null) {
			// Delete is recorded locally first; only an Idle story is sent now, while one in
			// another state waits until doPendingOperations sees its StoryDel cmd.
			story.cv = System.currentTimeMillis();
			story.cmd = StoryDel;
			long oldstate = story.state;
			story.state = State_Remove;
			getDB().save(story);
			if (oldstate == State_Idle) {
				doNetDelStory(story);
			}

			UiObserverManager.getInstance().dispatchEvent(MyStoryListUpdate,
					true, null);
			logd("deleteStory:" + story.getState());
		}
	}

	private void doNetDelStory(Story story) {
		logd("doNetDelStory free " + story.isNetFree + " sync "
				+ FlowControlAction.getInstance().canSync());
		// isNetFree is cleared before sending and restored in onResp, so a second delete cannot go
		// out while one is pending.
		if (FlowControlAction.getInstance().canSync() && story.isNetFree) {
			story.isNetFree = false;
			sendReq(StoryDel, story.getKey(), story);
		}
	}

	@Override
	public void onResp(NetReq req, NetResp resp) {
		super.onResp(req, resp);
		Log.d("storyaction",
				req.cmdId + " result:" + resp.resp.Result + " " + resp.resp.Err + " "
						+ resp.resp.Data);
		if (StoryCreateOrUpdate.equals(req.cmdId)) {
			((Story) req.busiProto).isNetFree = true;
			if (resp.isSuccess()) {
				Story sstory = gson.fromJson(resp.resp.Data, Story.class);
				checkPendingOperationsAfterAck(sstory, (Story) req.busiProto,
						req.cmdId, resp);
			} else {
				checkPendingOperationsAfterAck(null, (Story) req.busiProto, req.cmdId,
						resp);
			}
			UiObserverManager.getInstance().dispatchEvent(MyStoryListUpdate, true,
					null);
		} else if (StoryQueryMy.equals(req.cmdId)) {
			if (resp.isSuccess()) {
				Model.StoriesDelta sd = gson.fromJson(resp.resp.Data, Model.StoriesDelta.class);
				onRecvStory(sd);
			}
			UiObserverManager.getInstance().dispatchEvent(req.cmdId,
					resp.isSuccess(), null);
		} else if (StoryDel.equals(req.cmdId)) {
			// Success and failure take the same path below; checkPendingOperationsAfterAck tells
			// them apart.
			Story story = (Story) req.busiData;
			story.isNetFree = true;

			if (resp.isSuccess()) {

				checkPendingOperationsAfterAck(null, story, req.cmdId, resp);
			} else {
				checkPendingOperationsAfterAck(null, story, req.cmdId, resp);
			}
			UiObserverManager.getInstance().dispatchEvent(req.cmdId,
					resp.isSuccess(), new Object[] { req.busiData });
		} else if (StoryArchive.equals(req.cmdId)) {
			Story story = (Story) req.busiData;
			Model.ActionStory a = (Model.ActionStory) req.busiProto;

			if (resp.isSuccess()) {
				// Action 1 sets the archive bit, 0 clears it; other flag bits stay as they were.
				boolean archived = a.action == 0 ? false : true;
				story.flag = archived ? (story.flag | Story.Flag_Archived) : (story.flag
						& (~Story.Flag_Archived));
				getDB().save(story);
			}

			UiObserverManager.getInstance().dispatchEvent(req.cmdId,
					resp.isSuccess(), new Object[] { req.busiData });
		}

	}

	/**
	 * @param sstory
	 * @param cstory
	 * @param cmd
	 * @param resp
	 */
	void checkPendingOperationsAfterAck(Story sstory, Story cstory, String cmd,
			NetResp resp) {
		// Frees the story for new sends first so doPendingOperations below can send again.
		cstory.isNetFree = true;
		if (sstory != null) {
			sstory.fromServer();
		}

		logd("checkPendingOperationsAfterAck local:"
				+ (cstory != null ? cstory.getState() : "cstory null ") + " server:"
				+ (sstory != null ? sstory.getState() : "sstory null "));

		// A successful delete returns the server timestamp; the story is kept with rm 1 so the
		// list filters hide it and refreshMyStory stops reporting it.
		if (StoryDel.equals(cmd) && resp.isSuccess()) {
			long ts = gson.fromJson(resp.resp.Data, Long.class);
			cstory.cmd = "";
			cstory.state = State_Idle;
			cstory.ts = ts;
			cstory.rm = 1;
			saveStory(cstory);
		} else {
			if (resp.isSuccess()) {
				// Equal cv means no local edit happened while the request was in flight, so the
				// server copy replaces the local one and takes over its client-only fields.
				if (cstory.cv == sstory.cv) { // 没有本地操作了（且不可能再次更改，因为此时这个story上的更改按钮都不可见），放弃cstory上修改过的字段，用sstory
												// override cstory.
					sstory.state = State_Idle;
					sstory.cmd = "";
					copyLocalProperty(sstory, cstory);
					saveStory(sstory);
					doPendingOperations(sstory);
				} else {
					// fix up the local story.
					cstory.state = State_Idle;
					// Edits made while the request was in flight are kept; only server id,
					// timestamp and counters are adopted, and doPendingOperations then sends the
					// newer edit because cmd is still set.
					cstory.ts = sstory.ts;
					cstory.sid = sstory.sid;
					copyFromServer(sstory, cstory);
					saveStory(cstory);
					doPendingOperations(cstory);
				}
			} else {
				if (cmd.equals(StoryCreateOrUpdate)) {
					// Result -2 records a time error, -3 a conflict whose server copy arrives in
					// Data, -4 drops the story from memory and disk; other failures leave it
					// pending for a later retry.
					if (resp.resp.Result == -2) {
						cstory.state = State_Error;
						cstory.error = Error_Time;
						saveStory(cstory);
					} else if (resp.resp.Result == -3) {
						cstory.state = State_Error;
						cstory.error = Error_Conflict;
						cstory.conflictObjStr = resp.resp.Data;
						copyFromServer((Story) cstory.getConflictObj(), cstory);
						saveStory(cstory);
					} else if (resp.resp.Result == -4) { // 已被删除
						removeStory(cstory);
					}
				}
			}
		}
	}

	/**
	 * Copies only the server-owned counters lnum, cnum and liked.
	 */
	private void copyFromServer(Story s, Story c) {
		c.lnum = s.lnum;
		c.cnum = s.cnum;
		c.liked = s.liked;
	}

	/**
	 * 加入本地story列表，替换已存在的
	 * 
	 * @param n
	 */
	void addStoryOrReplaceInMem(Story n) {
		// Own stories replace the list entry with the same key or are appended; others' stories
		// only enter the lookup maps. The replace branch trusts the key map, so the list and map
		// must stay in step.
		if (n == null)
			return;
		mLock.lock();
		if (n.isMine()) {
			if (mKeyStoryMap.containsKey(n.getKey())) {
				for (int i = 0; i < mAllMyStories.size(); i++) {
					if (mAllMyStories.get(i).getKey().equals(n.getKey())) {
						mAllMyStories.set(i, n);
						break;
					}
				}
			} else {
				mAllMyStories.add(n);
			}
		}

		// 不管是别人的还是自己的都放入查询表里面
		mKeyStoryMap.put(n.getKey(), n);

		if (n.sid > 0)
			mIdStoryMap.put(n.sid, n);
		mLock.unlock();
	}

	/**
	 * 将服务器返回的story合并进本地，返回需要保存的story
	 * 
	 * @param story
	 */
	Story addStoryToMap(Story story) {
		// Returns what the caller should persist: the server copy merged with local fields, or the
		// local story unchanged or marked as conflicting; null in gives null out.
		if (story != null) {
			Story old = mKeyStoryMap.get(story.getKey());
			if (old == null) {
				story.state = State_Idle;
				story.cmd = "";
				addStoryOrReplaceInMem(story);
			} else {
				logd("refresh old:" + old.getState() + " new:" + story.getState());

				if (story.rm == 1) { // 服务器告诉他已经被删除了，用服务器的覆盖
					story.state = State_Idle;
					story.cmd = "";
					copyLocalProperty(story, old);
					addStoryOrReplaceInMem(story);
				} else if (old.ts == story.ts) {
					// Same server timestamp means nothing new arrived, so the local copy and any
					// pending edit win.
					story = old;
				} else if (old.cv == story.cv) { // server has changed it.
					// Equal cv with a different ts means no local edit since the last sync, so the
					// server copy replaces the local one.
					story.state = State_Idle;
					story.cmd = "";
					copyLocalProperty(story, old);
					addStoryOrReplaceInMem(story);

				} else if (old.isSynced()) { // 本地的改动和服务器的改动都是已经同步好的，冲突了
					story.state = State_Idle;
					story.cmd = "";
					copyLocalProperty(story, old);
					addStoryOrReplaceInMem(story);
				} else {// 冲突了

					// Unsynced local edits meet a server change: the local story keeps its edits,
					// is flagged as a conflict and stores the server copy as JSON;
					// doPendingOperations skips Error stories.
					old.state = State_Error;
					old.error = Error_Conflict;
					old.conflictObjStr = gson.toJson(story);
					copyFromServer(story, old);
					story = old;
				}
			}
		} else {
			story = null;
		}
		return story;
	}

	/**
	 * Carries client-side fields from the local copy c onto the incoming s, including isNetFree so
	 * an in-flight request stays tracked.
	 */
	void copyLocalProperty(Story s, Story c) {
		if (s == null || c == null)
			return;
		s.progresses = c.progresses;
		s.hasLoadProgress = c.hasLoadProgress;
		s.comments = c.comments;
		s.isNetFree = c.isNetFree;
		s.maxProgressTs = c.maxProgressTs;
	}

	/**
	 * Merges cached stories the same way as server deltas, but neither saves nor returns the
	 * merged results.
	 */
	public void addCacheStoryToMap(List<Story> cacheSavedStories) {

		mLock.lock();

		if (cacheSavedStories != null) {
			for (Story s : cacheSavedStories) {

				addStoryToMap(s);

			}
		}
		mLock.unlock();
	}

	/**
	 * Memory is updated before the database so key lookups see the change at once; observers hear
	 * of it after the write.
	 */
	private void saveStoryBack(Story story) {
		addStoryOrReplaceInMem(story);
		getDB().save(story);
		TagsAction.getInstance().readStoryTags(story);
		UiObserverManager.getInstance().dispatchEvent(MyStoryListUpdate, true,
				null);
	}

	/**
	 * 删除story
	 * 
	 * @param story
	 */
	private void removeStory(Story story) {
		removeStoryMem(story);
		removeStoryDB(story);
	}

	/**
	 * Removes this object from the list via remove(Object) and drops its key and server-id
	 * entries.
	 */
	private void removeStoryMem(Story story) {
		mLock.lock();

		mAllMyStories.remove(story);

		mKeyStoryMap.remove(story.getKey());
		if (story.sid > 0)
			mIdStoryMap.remove(story.sid);

		mLock.unlock();
	}

	private void removeStoryDB(Story story) {
		// Matches the stored row by uuid and creator cuid.
		getDB().deleteAll("", Story.class, "uuid=? and cuid=?", new String[] {
				"" + story.uuid, "" + story.cuid });
	}

	/**
	 * 尝试开始执行操作
	 * 
	 * @param story
	 */
	void doPendingOperations(Story story) {
		// Server-deleted stories are skipped. A live story with a server id that is not archived
		// goes to ProgressAction.tryLoadAndDoPending, then resends only with a pending cmd and no
		// conflict; removed stories resend their delete.
		if (story.rm != 1) {
			if (story.state != State_Remove && !StoryDel.equals(story.cmd)) {
				if (story.sid > 0 && !story.isArchived()) {
					ProgressAction.getInstance().tryLoadAndDoPending(story);
				}
				// 冲突状态或本地没有任何改变时不再提交
				if (story.state != State_Error && !TextUtils.isEmpty(story.cmd)) {
					logd("doPendingOperations:" + story.getState());
					doNetCreateOrUpdateStory(story);
				}
			} else {
				doNetDelStory(story);
			}
		}
	}

	public void tryDoPendingOperations() {
		mLock.lock();
		// Snapshot under the lock so sends and saves run without holding it.
		List<Story> list = new ArrayList<>(mAllMyStories);
		mLock.unlock();
		for (int i = 0; i < list.size(); i++) {
			Story story = list.get(i);
			if (story.rm != 1) {
				doPendingOperations(story);
			}
		}
	}

	public void onRecvStory(Model.StoriesDelta sd) {
		long time = System.currentTimeMillis();
		List<Story> toRemoveStory = new ArrayList<>();

		mLock.lock();

		Story[] stories = sd.updatedStories;

		// 构建删除
		long[] removes = sd.deletedStories;
		// Deleted ids are matched against own stories only; a hit gets rm 1 and is saved rather
		// than deleted, so later syncs keep hiding it.
		if (removes != null && removes.length > 0) {
			for (long removed : removes) {
				for (Story s : mAllMyStories) {
					if (s.sid == removed) {
						s.rm = 1;
						toRemoveStory.add(s);
						break;
					}
				}
			}
		}

		// 逐个合并到查询表，收集需要保存的story
		Set<Long> userids = new HashSet<Long>();
		List<Story> toSaveStory = new ArrayList<Story>();
		if (stories != null && stories.length != 0) {
			for (Story newStory : stories) {
				// Creator ids are gathered so their user profiles are fetched after the merge.
				userids.add(newStory.cuid);

				Story toSave = addStoryToMap(newStory);
				if (toSave != null) {
					toSaveStory.add(toSave);
				}
			}
		}

		mLock.unlock();

		// 统一存储数据库
		logd("save start " + toSaveStory.size());
		// Each merged story passes through fromServer before one transactional save.
		for (Story s : toSaveStory) {
			s.fromServer();
		}
		getDB().saveInTx("", toSaveStory);
		logd("save end " + toSaveStory.size());
		logd("remove start " + toRemoveStory.size());
		getDB().saveInTx("", toRemoveStory);
		logd("remove end " + toRemoveStory.size());

		// Retries pending work once the merge is on disk, including edits that addStoryToMap kept
		// locally.
		tryDoPendingOperations();
		TagsAction.getInstance().readStoryTags(toSaveStory);
		logd("onRecvStory end.cost " + (System.currentTimeMillis() - time));

		UserAction.getInstance().queryUsers(userids);

	}
}
