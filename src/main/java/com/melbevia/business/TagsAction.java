/*
 * Collects every distinct tag seen on stories into a set that keeps first-seen order, shared
 * behind the lock; StoryAction feeds it on load, save and sync, and readers get a copy.
 */
package com.melbevia.business;

import com.melbevia.model.Story;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TagsAction extends BaseAction {
	Set<String> tags = new LinkedHashSet<>();

	public static TagsAction getInstance() {
		return SingletonRegistry.getInstance(TagsAction.class);
	}

	private TagsAction() {
		super();
	}

	/**
	 * Returns a copy so callers iterate without holding the lock.
	 */
	public List<String> getTags() {
		mLock.lock();
		List<String> copy = new ArrayList<String>(tags);
		mLock.unlock();
		return copy;
	}

	/**
	 * 读取story内部的tag列表，建立最全的tag列表
	 * 
	 * @param stories
	 */
	public void readStoryTags(List<Story> stories) {
		// Tags are only added, never removed, so tags of deleted stories stay in the set.
		mLock.lock();
		for (Story s : stories) {
			List<String> stag = s.getStrTags();
			for (String t : stag) {
				if (!tags.contains(t)) {
					tags.add(t);
				}
			}
		}
		mLock.unlock();
	}

	public void readStoryTags(Story s) {
		mLock.lock();

		List<String> stag = s.getStrTags();
		for (String t : stag) {
			if (!tags.contains(t)) {
				tags.add(t);
			}
		}

		mLock.unlock();
	}
}
