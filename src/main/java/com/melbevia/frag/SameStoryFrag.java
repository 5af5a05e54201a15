/*
 * Shows the stories that share one tag and lets a logged-in user follow them from each row's
 * overflow menu. The tag must be set through setTag before the view is created, because the
 * initial list, every refresh and every StoryQuerySame reload read mTag from SameStoryAction.
 * Successful queries refill the adapter, and the refresh spinner stops on the event either way.
 * Following opens a progress dialog, which the StoryFollow event closes with a toast.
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
import com.melbevia.business.SameStoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.RegisterDialog;

public class SameStoryFrag extends BaseStoryFrag {
    /**
     * Null until setTag is called; it is passed as is to SameStoryAction.
     */
    String mTag;
    public void setTag(String tag) {
        mTag = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new StoryAdapter(getActivity(), SameStoryAction.getInstance().getSameStory(mTag));
        adapter.initOptionMenu(R.menu.story_other_menu, new StoryMenuClickListener());
        mRecyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    boolean doRefresh() {
        SameStoryAction.getInstance().refreshSameStory(mTag);
        return true;
    }

    @Override
    protected String[] getMonitorEvent() {
        return new String[]{StoryQuerySame, StoryFollow};
    }

    @Override
    public void onEvent(String action, boolean success, Object[] args) {
        super.onEvent(action, success, args);
        if (StoryQuerySame.equals(action)) {
            stopRefreshUi();
            // Re-reads the list for mTag rather than using the event's args.
            if (success)
                adapter.updateStories(SameStoryAction.getInstance().getSameStory(mTag));
        } else if (StoryFollow.equals(action)) {
            dismissProgress();
            if (success)
                showToast("success");
            else
                showToast("fail");
        }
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
                    // A user who is not really logged in gets the register dialog, and the click
                    // is consumed before the follow limit is checked.
                    if(!UserAction.getInstance().isReallyLogin()) {
                        new RegisterDialog(getActivity()).show();
                        return true;
                    }
                    // With a limit of 10, a count of 10 still passes; only a count above the limit
                    // shows the tip.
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
