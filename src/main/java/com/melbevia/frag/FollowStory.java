/*
 * Lists the stories the user follows and lets a row's menu unfollow one. Pulling to refresh asks
 * FollowStoryAction to reload. The StoryQueryFollow event then stops the spinner and, on success,
 * replaces the rows with the action's current list. Unfollowing shows progress, and the
 * StoryFollow event closes it and removes the story on success.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.business.FollowStoryAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;

public class FollowStory extends BaseStoryFrag {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new StoryAdapter(getActivity(), FollowStoryAction.getInstance().getFollowStories());
        adapter.initOptionMenu(R.menu.story_follow, new StoryMenuClickListener());
        mRecyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    protected String[] getMonitorEvent() {
        // BaseFrag registers these in onCreate; StoryInfoUpdate is registered separately by
        // BaseStoryFrag.
        return new String[]{StoryFollow, StoryQueryFollow};
    }

    @Override
    public void onEvent(String event, boolean result, Object[] args) {
        super.onEvent(event, result, args);
        if (StoryFollow.equals(event)) {
            // The progress is closed whether or not the request succeeded.
            dismissProgress();
            if (result) {
                Story story = (Story) args[0];
                adapter.removeItem(story);
            }
        } else if (StoryQueryFollow.equals(event)) {
            // Stopped before the result check, so a failed query also ends the spinner.
            stopRefreshUi();
            if (result) {
                adapter.updateStories(FollowStoryAction.getInstance().getFollowStories());
            }
        }
    }

    @Override
    boolean doRefresh() {
        FollowStoryAction.getInstance().refresh();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    class StoryMenuClickListener implements StoryAdapter.IStoryMenuListener {

        @Override
        public boolean onMenuClick(MenuItem item, int pos, StoryAdapter listAdapter) {
            switch (item.getItemId()) {
                case R.id.action_undo_follow:
                    showProgress("");
                    FollowStoryAction.getInstance().unFollowStory(listAdapter.getStory(pos));
                    break;
            }
            // Returns false even after handling the unfollow item.
            return false;
        }
    }


}
