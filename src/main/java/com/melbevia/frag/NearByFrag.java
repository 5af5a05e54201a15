/*
 * Shows nearby stories in the base story list and lets the user follow one from each row's
 * overflow menu. onCreateView fills the adapter from NearbyStoryAction, and a refresh asks that
 * action to reload. When the StoryQueryNear event arrives, the adapter is refilled from the same
 * source. Following shows a progress dialog, which the StoryFollow event later dismisses with a
 * success or fail toast.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.act.Setting;
import com.melbevia.business.FollowStoryAction;
import com.melbevia.business.NearbyStoryAction;
import com.melbevia.demo.R;

public class NearByFrag extends BaseStoryFrag {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Built after the base view exists, because it is attached to mRecyclerView right below.
        adapter = new StoryAdapter(getActivity(), NearbyStoryAction.getInstance().getNearbyStories());
        adapter.initOptionMenu(R.menu.story_other_menu, new StoryMenuClickListener());
        mRecyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    protected String[] getMonitorEvent() {
        return new String[]{StoryQueryNear, StoryFollow};
    }

    @Override
    public void onEvent(String action, boolean success, Object[] args) {
        // Base handling runs first. Only a successful query replaces the list; a failed one keeps
        // the stories already shown.
        super.onEvent(action, success, args);
        if (StoryQueryNear.equals(action)) {
            if (success)
                adapter.updateStories(NearbyStoryAction.getInstance().getNearbyStories());
        } else if (StoryFollow.equals(action)) {
            dismissProgress();
            if (success)
                showToast("success");
            else
                showToast("fail");
        }
    }

    @Override
    boolean doRefresh() {
        // No stopRefreshUi in onEvent, so the spinner stops here; the list updates on story.querynear.
        NearbyStoryAction.getInstance().refresh();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    class StoryMenuClickListener implements StoryAdapter.IStoryMenuListener {
        @Override
        public boolean onMenuClick(MenuItem item, int position, StoryAdapter adapter) {
            switch (item.getItemId()) {
                case R.id.action_follow: {
                    // Strict check: with a limit of 10, a count of 10 still passes and the follow
                    // is sent, while 11 shows the limit tip and consumes the click.
                    if (FollowStoryAction.getInstance().getSize() > Setting.FollowStoryLimit) {
                        showToast(getString(R.string.follow_story_limit_tips));
                        return true;
                    }
                    showProgress("");
                    FollowStoryAction.getInstance().followStory(adapter.getStory(position));
                    break;
                }
            }
            return false;
        }
    }
}
