/*
 * Keeps the progress entries of each story in the story's in-memory list, guarded by mLock, stores
 * them through getDB(), and syncs creates, updates and deletes with the server. Most public entry
 * points post work to runOnWorker. The *Back methods there stamp state, cmd and cv, save to memory
 * and database, and send a request when FlowControlAction allows sync and isNetFree is set.
 * Entries with unsynced images go through ImageUploader first, and onResult sends their request.
 * onResp routes acks to checkPendingOpsAfterAck and merges server deltas via onRecvProgresses,
 * while UiObserverManager events tell the UI.
 */
package com.melbevia.business;

import android.text.TextUtils;

import com.melbevia.model.ImageTextBody;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Model;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;
import com.melbevia.net.NetReq;
import com.melbevia.net.NetResp;
import com.melbevia.uiobserver.UiObserverManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ProgressAction extends BaseAction implements ImageUploader.IImageCallback{
	/**
	 * Returns the shared instance held by SingletonRegistry, so every caller works on the same
	 * lock and flow.
	 */
	public static ProgressAction getInstance() {
		return SingletonRegistry.getInstance(ProgressAction.class);
	}

	/**
	 * Returns at once; stamping, saving and sending all happen later on the worker thread.
	 */
	public void createOrUpdateProgress(final Story story,final Progress progress){
		runOnWorker(new Runnable() {
			
			@Override
			public void run() {
				createOrUpdateProgressBack(story, progress);
				
			}
		});
	}

	@Override
	public void onResult(ImageUploader.IImageUploadAble target, boolean success,
			int[] uploadRet, ImageUploader uploader) {
		// A failed upload does nothing here, so the progress keeps its pending cmd and state for a
		// later doPendingOperations pass.
		if(success){
			ImageTextBody body = (ImageTextBody) target;
			body.imgsSynced = true;
			Progress tmp = (Progress) body.container;
			tmp.saveBody(true);
			saveProgress(tmp);
			// The request goes out only if cv still equals the value the uploader recorded; if the
			// entry was edited after the upload began, only the save above happens.
			if(uploader.getRecordCv() != tmp.cv){
				return;
			}
			tmp.isNetFree = false;
			sendReq(ProgressCreateOrUpdate,tmp, tmp.story);
		}
		
	}


	public void saveProgress(final Progress progress){
		// Saves synchronously when already on the worker, so worker-side callers see the list and
		// database updated before their next step.
		if(isOnWorker()){
			saveProgressBack(progress);
		}else{
			runOnWorker(new Runnable() {
				@Override
				public void run() {
					saveProgressBack(progress);
				}
			});
		}
	}
	
	

	public void loadProgress(final Story story){
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				loadProgressBack(story);
			}
		});
	}
	
	
	
	/**
	 * Caches the result in story.maxProgressTs and recomputes only on refresh or while it is 0;
	 * entries with seq 0 are skipped. Recomputing starts from the cached value, so the result
	 * never drops. Example: cached 0, entries ts 100 (seq 3) and ts 200 (seq 0) give 100.
	 */
	public long getMaxProgress(final Story story,boolean refresh){
		if(refresh || story.maxProgressTs == 0){
			mLock.lock();
			for(Progress p:story.progresses){
				if(p.seq==0){
					continue;
				}
				if(p.ts>story.maxProgressTs){
					story.maxProgressTs = p.ts;
				}
			}
			mLock.unlock();
			return story.maxProgressTs;
		}else{
			return story.maxProgressTs;
		}
		
	}
	
	static int Page_Size = 50;
	
	public boolean hasMore(Story story){
		return false;
	}
	
	public void queryMore(final Story story){
	}
	
	/**
	 * Builds a new list, leaving out locally removed (State_Remove) and server-removed (rm == 1)
	 * entries, then sorts the copy outside the lock. Time-ordered stories sort ascending by sorder
	 * then createTime; others sort descending on both. Example: equal sorder, createTime 5 and 9
	 * give 5,9 or 9,5.
	 */
	public List<Progress> getProgress(final Story story){
		mLock.lock();
		List<Progress> pps = new ArrayList<Progress>();
		if(story!=null && story.progresses!=null){
			for(Progress tmp:story.progresses){
				// state 2: deleted locally
				if(tmp.state == State_Remove){
					continue;
				}
				if(tmp.rm == 1){
					continue;
				}
				pps.add(tmp);
			}
		}
		mLock.unlock();
		if(story!=null && story.isOrderByTime()){
			Collections.sort(pps,new Comparator<Progress>() {
				@Override
				public int compare(Progress lhs, Progress rhs) {
					if(lhs.sorder < rhs.sorder){
						return -1;
					}else if(lhs.sorder == rhs.sorder){
						if(lhs.createTime < rhs.createTime){
							return -1;
						}else if(lhs.createTime == rhs.createTime){
							return 0;
						}else {
							return 1;
						}
					}else{
						return 1;
					}
				}
			});
		}else{
			Collections.sort(pps,new Comparator<Progress>() {
				@Override
				public int compare(Progress lhs, Progress rhs) {
					if(lhs.sorder < rhs.sorder){
						return 1;
					}else if(lhs.sorder == rhs.sorder){
						if(lhs.createTime > rhs.createTime){
							return -1;
						}else if(lhs.createTime == rhs.createTime){
							return 0;
						}else {
							return 1;
						}
					}else{
						return -1;
					}
				}
			});
		}
		return pps;
	}

	/**
	 * Linear search by key equality; returns null when the story or its list is null or nothing
	 * matches.
	 */
	public Progress getProgress(Story story, LocalKey key) {
		mLock.lock();
		Progress finded = null;
		if(story!=null && story.progresses!=null){
			for(Progress tmp:story.progresses){
				if(tmp.getKey().equals(key)){
					finded  = tmp;
					break;
				}
			}
		}
		mLock.unlock();
		return finded;
	}
	
	public void delProgress(final Progress progress){
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				delProgressBack(progress);
			}
		});
	}
	
	
	public void freshProgress(final Story story){
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				freshProgressBack(story);
			}
		});
	}
	

	private void freshProgressBack(final Story story){
		// Loads from the database first so the stamps below reflect stored entries.
		if(story.hasLoadProgress==false){
			loadProgressBack(story);
		}
		// For the user's own story no query is sent; only the StoryQueryProgress event is raised,
		// with false.
		if(story.cuid==UserAction.getInstance().getLocalUserId()){
			UiObserverManager.getInstance().dispatchEvent(StoryQueryProgress,false,null);
		}else{
			mLock.lock();
			// Sends the server one stamp (sid, ts) per entry that has a server id and is not
			// removed, so the reply can carry only the changed and deleted entries.
			List<Model.SyncObjStamp> stamps = new ArrayList<Model.SyncObjStamp>();
			for (Progress tmp : story.progresses) {
				Model.SyncObjStamp ss = new Model.SyncObjStamp();
				ss.id = tmp.sid;
				ss.ts = tmp.ts;
				if (ss.id > 0 && tmp.rm != 1) {
					stamps.add(ss);
				}
			}
			mLock.unlock();
			Model.QueryStoryProgress queryStoryProgress = new Model.QueryStoryProgress();
			queryStoryProgress.scuid = story.cuid;
			queryStoryProgress.suuid = story.uuid;
			queryStoryProgress.stamps = stamps
					.toArray(new Model.SyncObjStamp[] {});
			sendReq(StoryQueryProgress, queryStoryProgress,
					story);
			
		}
		
	}

	
	private void createOrUpdateProgressBack(final Story story,final Progress progress){
		progress.cuid = UserAction.getInstance().getUserId();
		progress.suuid = story.uuid;
		progress.scuid =story.cuid;
		// cv is in seconds here; onResult and checkPendingOpsAfterAck compare it to tell whether
		// an ack or upload matches the latest edit.
		progress.cv = System.currentTimeMillis()/1000;
		progress.cmd = ProgressCreateOrUpdate;
		progress.state = State_CreateOrUpdate;
		if(progress.uuid == 0){
			// A new uuid packs the seconds shifted left 8 bits with a random 0 to 254 in the low
			// byte. Example: seconds 1000 and random 7 give 256007. createTime is set only on this
			// first creation.
			progress.uuid = ((System.currentTimeMillis()/1000) << 8) | (new Random(System.currentTimeMillis()).nextInt(255));;
			progress.createTime = System.currentTimeMillis()/1000;
		}
		// The body is written before saving so the stored row holds the current content; the
		// network step comes after so a send never precedes the save.
		progress.saveBody(true);
		saveProgress(progress);
		doNetCreateOrUpdateProgress(progress);
		StoryAction.getInstance().updateMaxProgress(story, progress.cv);
		UiObserverManager.getInstance().dispatchEvent(ProgressCreateOrUpdate,true, null);
	}

	
	private void doNetCreateOrUpdateProgress(Progress progress) {
		logd("doNetCreateOrUpdateStory free "+progress.isNetFree
				+" sync "+FlowControlAction.getInstance().canSync());
		// Without sync permission the entry keeps its cmd and state, and doPendingOperations can
		// send it later.
		if(!FlowControlAction.getInstance().canSync()){
			return;
		}
		progress.story = StoryAction.getInstance().queryByKey(progress.getStoryKey());
		// Images not yet synced are uploaded first; onResult then sends the request. Otherwise the
		// request is sent directly, and only when no other request for this entry is in flight.
		if(!progress.getImageText().imgsSynced && progress.getImageText().getUploadImageInfos()!=null && progress.getImageText().getUploadImageInfos().size()>0){
			ImageUploader imageUploader = new ImageUploader(progress.getImageText(),this);
			imageUploader.uploadImages();
		}
		else if(progress.isNetFree){
			// Cleared before sending so repeated calls do not send twice; onResp sets it back to
			// true.
			progress.isNetFree  = false;
			sendReq(ProgressCreateOrUpdate,progress, null);
		}
	}
	
	private void saveProgressBack(Progress progress){
		// Memory is updated before the database, and the list event is raised last so listeners
		// read both.
		saveProgressMem(progress);
		getDB().save(progress);
		UiObserverManager.getInstance().dispatchEvent(ProgressListUpdate,true, null);
	}
	
	/**
	 * Assumes the story is found and has a non-null list. A matching uuid with the same sid is
	 * replaced in place; with a different sid the old entry is removed and the new one inserted as
	 * if new.
	 */
	private void saveProgressMem(Progress progress){
		mLock.lock();
		Story story  = StoryAction.getInstance().queryByKey(progress.getStoryKey());
		boolean find = false;
		for(int i=0;i<story.progresses.size();i++){
			if(story.progresses.get(i).uuid != progress.uuid){
				continue;
			}else {
				if(story.progresses.get(i).sid ==  progress.sid){
					story.progresses.set(i, progress);
					find = true;
				}else{
					story.progresses.remove(i);
				}
				break;
			}
		}
		
		if(!find){
			boolean findPre = false;
			// Inserts before the first entry with a smaller createTime, keeping the list newest
			// first. Example: createTime 7 into [9,5] gives [9,7,5]; nothing smaller means append.
			for(int i=0;i<story.progresses.size();i++){
				if(progress.createTime>story.progresses.get(i).createTime){
					story.progresses.add(i,progress);
					findPre = true;
					break;
				}
			}
			if(findPre==false){
				story.progresses.add(progress);
			}
		}
		mLock.unlock();
	}
	
	private void removeProgress(Progress progress){
		removeProgressMem(progress);
		removeProgressDB(progress);
	}
	
	private void removeProgressMem(Progress progress){
		mLock.lock();
		Story story = StoryAction.getInstance().queryByKey(progress.getStoryKey());
		// Gives the story an empty list when it has none, so the remove call below has a list to
		// work on.
		if(story.progresses==null){
			story.progresses = new LinkedList<Progress>();
		}
		story.progresses.remove(progress);
		mLock.unlock();
	}
	
	private void removeProgressDB(Progress progress){
		// Deletes every row with the same uuid and cuid.
		getDB().deleteAll("", Progress.class, "uuid=? and cuid=?", ""+progress.uuid,""+progress.cuid);
	}
	
	private void loadProgressBack(Story story){
		if(story.hasLoadProgress==false){
			long startTime = System.currentTimeMillis();
			List<Progress>progresses = null;
			try{
				// Rows come newest first, the same order saveProgressMem keeps. A query failure is
				// only printed, yet hasLoadProgress is still set, so the load is not retried.
				progresses = getDB().findWithQuery(Progress.class, "select * from progress where scuid = ? and suuid=?  order by CREATE_TIME desc", story.cuid+"",story.uuid+"");
			}catch(Exception e){
				e.printStackTrace();
			}
			mLock.lock();
			if(progresses!=null){
				story.progresses.addAll(progresses);
			}
			mLock.unlock();
			story.hasLoadProgress = true;
			logd("load progress "+story.progresses.size() +" cost "+(System.currentTimeMillis()-startTime));
			UiObserverManager.getInstance().dispatchEvent(ProgressListUpdate,true, null);
		}
	}
	
	/**
	 * Walks adjacent pairs, skipping pairs where neither entry has a sid. Among synced neighbours,
	 * seq should fall by one; the first break sets gapSeq to the earlier seq. Example: seq 10,9,7
	 * gives 9; an unbroken run gives the last seq.
	 */
	private void computeGap(Story story){
		mLock.lock();
		if(story ==null || story.progresses==null){
			
		}else{
			int size = story.progresses.size();
			if(size==0){
				story.gapSeq = 0;
			}else{
				if(size==1){
					Progress progress = story.progresses.get(0);
					if(progress.sid>0){
						story.gapSeq = progress.seq;//此时有可能为0
					}
				}else{
					for(int i=1;i<=size-1;i++){
						Progress preProgress = story.progresses.get(i-1);
						Progress progress = story.progresses.get(i);
						if(preProgress.sid==0 && progress.sid==0){
							continue;
						}else{
							if(preProgress.sid==0 && progress.sid!=0){
								if(i==size-1){
									story.gapSeq = progress.seq;
									break;
								}
							}else{
								if(preProgress.sid!=0 && progress.sid!=0){
									if(progress.seq != preProgress.seq-1){
										story.gapSeq = preProgress.seq;
										break;
									}
									
									if(i==size-1){
										story.gapSeq = progress.seq;
									}
									
								}
							}
						}
					}
				}
			}
		}
		mLock.unlock();
	}

	private void delProgressBack(Progress tmp){
		if(tmp == null){
			return;
		}
		// The prior state is read before overwriting; the delete is sent at once only if the entry
		// was idle, otherwise it waits for the pending flow, which sees cmd ProgressDel. cv here
		// is in milliseconds.
		long preState = tmp.state;
		tmp.cv = System.currentTimeMillis();
		tmp.cmd = ProgressDel;
		tmp.state = State_Remove;
		getDB().save(tmp);
		if(preState == State_Idle){
			doNetDelProgress(tmp);
		}
	}
	

	private void doNetDelProgress(Progress progress) {
		logd("doNetDelProgress free "+progress.isNetFree
				+" sync "+FlowControlAction.getInstance().canSync());
		if(!FlowControlAction.getInstance().canSync()){
			return;
		}
		if(progress.isNetFree){
			progress.isNetFree  = false;
			// The key is the payload and the progress travels as busiData, which onResp reads
			// back.
			sendReq(ProgressDel,progress.getKey(), progress);
		}
	}
	
	void checkPendingOpsAfterAck(Progress serverProgress,Progress localProgress,String cmd, NetResp resp){
		// Marks the entry free for the next request before any branch below.
		localProgress.isNetFree = true;
		if(serverProgress!=null){
			serverProgress.parseBody(true);
		}
		
		if(ProgressDel.equals(cmd) && resp.isSuccess()){
			// A successful delete returns the server ts; the entry is kept with rm = 1 and idle
			// state rather than removed.
			long ts = gson.fromJson(resp.resp.Data, Long.class);
			localProgress.state = State_Idle;
			localProgress.cmd = "";
			localProgress.ts = ts;
			localProgress.rm = 1;
			saveProgress(localProgress);
		}else{
			if(resp.isSuccess()){
				// Equal cv means the ack matches the latest local edit, so the server copy
				// replaces it. Otherwise the entry changed meanwhile: it takes the server sid and
				// ts but keeps its cmd, so doPendingOperations sends the newer edit.
				if(localProgress.cv == serverProgress.cv){
					serverProgress.state = State_Idle;
					serverProgress.cmd = "";
					saveProgress(serverProgress);
				}else{
					localProgress.state = State_Idle;
					localProgress.ts = serverProgress.ts;
					localProgress.sid = serverProgress.sid;
					saveProgress(localProgress);
					doPendingOperations(localProgress);
				}
			}else{
				if (cmd.equals(ProgressCreateOrUpdate)) {
					// Result -2 marks a time error, -3 a conflict storing the server data, -4
					// removes the entry from memory and database; other failures leave it
					// unchanged.
					if (resp.resp.Result == -2) {
						localProgress.error = Error_Time;
						localProgress.state = State_Error;
						saveProgress(localProgress);
					} else if (resp.resp.Result == -3) {

						localProgress.state = State_Error;
						localProgress.error = Error_Conflict;
						localProgress.conflictObjStr = resp.resp.Data;
						saveProgress(localProgress);
					} else if (resp.resp.Result == -4) {
						removeProgress(localProgress);
					}
				}
			}
		}
		
	}

	void doPendingOperations(Progress progress){
		// Order matters: removed entries are skipped, deletes win over updates, and error or
		// empty-cmd entries are left alone.
		if(progress.rm == 1){//已经删除了
			return;
		}
		if(progress.state == State_Remove
				||ProgressDel.equals(progress.cmd)){//删除操作
			doNetDelProgress(progress);
		}else if(progress.state == State_Error
				||TextUtils.isEmpty(progress.cmd)){//正常状态 什么都不需要做
		}else{
			logd("doPendingOperations:"+progress.getState());
			doNetCreateOrUpdateProgress(progress);//需要update或者create
		}
	}
	
	public void tryDoPendingOperations(Story story){
		// A story with sid 0 exists only locally, so its entries are not sent.
		if(story.sid ==0){//本地对象

		}else{
			mLock.lock();
			// Copies under the lock so the sends below run without holding it.
			List<Progress>cloneList = new ArrayList<Progress>(story.progresses);
			mLock.unlock();
			for (Progress progress : cloneList) {
				if(progress.rm == 1){
					continue;
				}
				doPendingOperations(progress);
			}
		}
	}
	
	public void tryLoadAndDoPending(final Story story){
		runOnWorker(new Runnable() {
			@Override
			public void run() {
				tryLoadAndDoPendingBack(story);
			}
		});
	}
	
	private void tryLoadAndDoPendingBack(Story story){
		if(!story.hasLoadProgress){
			loadProgressBack(story);
		}
		
		tryDoPendingOperations(story);
	}
	
	@Override
	public void onResp(NetReq netReq, NetResp netResp) {
		// The base handling runs first, then this class's per-command processing.
		super.onResp(netReq, netResp);
		if (ProgressCreateOrUpdate.equals(netReq.cmdId)) {
			Progress p = (Progress) netReq.busiProto;
			p.isNetFree = true;
			if(netResp.isSuccess()){
				Progress priogress = gson.fromJson(netResp.resp.Data,
						Progress.class);
				checkPendingOpsAfterAck(priogress,
						(Progress) netReq.busiProto, netReq.cmdId, netResp);
			}
			else {
				checkPendingOpsAfterAck(null,(Progress) netReq.busiProto,netReq.cmdId, netResp);
			}
			UiObserverManager.getInstance().dispatchEvent(netReq.cmdId,true,
					new Object[] {netReq.busiData, netReq.busiProto });
		}else if(ProgressDel.equals(netReq.cmdId)){
			// Delete requests carry the progress in busiData, not busiProto.
			Progress progress  = (Progress)netReq.busiData;
			progress.isNetFree = true;
			checkPendingOpsAfterAck(null,progress,netReq.cmdId,netResp);
		}else if(StoryQueryProgress.equals(netReq.cmdId)){
			Story story  = (Story)netReq.busiData;
			if(netResp.isSuccess()){
				Model.ProgressesDelta pd = gson.fromJson(netResp.resp.Data,
						Model.ProgressesDelta.class);
				ProgressAction.getInstance().onRecvProgresses(story, pd);
			}
			UiObserverManager.getInstance().dispatchEvent(netReq.cmdId,true, new Object[]{story});
		}
		
	}
	
	/**
	 * Merges one server entry into the list. Returns null when ts matches the stored entry
	 * (nothing to save). Removed entries, acks of our own push (equal cv) and entries that were
	 * synced are replaced with idle copies. Unsynced local edits become conflicts storing the
	 * server JSON. New entries are appended at the end.
	 */
	Progress addProgress(Story story, Progress progress) {
		boolean find = false;
		Progress ret = null;
		for (int j = 0; j < story.progresses.size(); j++) {
			Progress oldProgress = story.progresses.get(j);
			if (progress.getKey().equals(oldProgress.getKey())) {
				find = true;
				if(progress.rm == 1){
					progress.state = State_Idle;
					progress.cmd = "";
					story.progresses.set(j, progress);
					ret = progress;
				}else{
					if (progress.ts == oldProgress.ts) {// 最新服务器推送
						return null;
					}
					if(oldProgress.cv == progress.cv){//本地推上去成功正常更新
						progress.state = State_Idle;
						progress.cmd = "";
						story.progresses.set(j, progress);
						ret = progress;
					}else{
						if(oldProgress.isSynced()){//服务推上来的. 正常保存
							progress.state = State_Idle;
							progress.cmd = "";
							story.progresses.set(j, progress);
							ret = progress;
						}else{//本地已有修改还没有推
							oldProgress.state = State_Error;
							oldProgress.error = Error_Conflict;
							oldProgress.conflictObjStr = gson.toJson(progress);
							saveProgressMem(oldProgress);
							ret = oldProgress;
						}
					}
				}
				break;
			}
		}
		if(!find){
			progress.state = State_Idle;
			progress.cmd = "";
			story.progresses.add(progress);
		}
		return ret!=null?ret:progress;
	}

	
	/**
	 * Marks deleted sids rm = 1 and merges updates under the lock, then saves both lists in
	 * transactions and re-runs pending operations. maxTs stays 0 when no updates arrive, and is
	 * still passed to updateMaxProgress.
	 */
	public void onRecvProgresses(Story story, Model.ProgressesDelta delta) {
		long start = System.currentTimeMillis();
		List<Progress> toRemoveObjs = new ArrayList<Progress>();
		List<Progress> toSaveProgress = new ArrayList<Progress>();
		mLock.lock();
		Progress[] progresses = delta.updatedPros;
		long[] toRemove = delta.deletedPros;
		if(toRemove!=null && toRemove.length>0){
			for (long pid : toRemove){
				for (Progress s: story.progresses) {
					if (s.sid == pid) {
						s.rm = 1;
						toRemoveObjs.add(s);
						break;
					}
				}
			}
		}
		long maxTs = 0;
		if(progresses!=null && progresses.length>0){
			for (Progress progress : progresses) {
				if(progress.ts>maxTs){
					maxTs = progress.ts;
				}
				Progress saveProgress = addProgress(story, progress);
				if(saveProgress!=null){
					toSaveProgress.add(saveProgress);
				}
			}
		}
		mLock.unlock();
		logd("update start  " + toSaveProgress.size());
		for (Progress tmp : toSaveProgress) {
			tmp.fromServer();
		}
		getDB().saveInTx("", toSaveProgress);
		logd("update end  " + toSaveProgress.size());
		logd("remove start  " + toRemoveObjs.size());
		getDB().saveInTx("", toRemoveObjs);
		tryDoPendingOperations(story);
		
		StoryAction.getInstance().updateMaxProgress(story, maxTs);
		logd("onRecvProgresses end.cost " + (System.currentTimeMillis() - start));
	}

}
