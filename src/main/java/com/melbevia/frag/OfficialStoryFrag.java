/*
 * Shows the official stories in a list with no overflow menu. A refresh asks OfficialStoryAction
 * to reload and returns true. The StoryQueryOfficial event ends the refresh spinner whether or not
 * the query succeeded, and refills the adapter only on success.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.business.OfficialStoryAction;

public class OfficialStoryFrag extends BaseStoryFrag {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new StoryAdapter(getActivity(), OfficialStoryAction.getInstance().getOfficialStories());
        mRecyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    boolean doRefresh() {
        OfficialStoryAction.getInstance().refresh();
        return true;
    }

    @Override
    protected String[] getMonitorEvent() {
        return new String[]{StoryQueryOfficial};
    }

    @Override
    public void onEvent(String action, boolean success, Object[] args) {
        super.onEvent(action, success, args);
        if (StoryQueryOfficial.equals(action)) {
            // Stopped before the success check so that a failed query does not leave the spinner
            // running.
            stopRefreshUi();
            if (success)
                adapter.updateStories(OfficialStoryAction.getInstance().getOfficialStories());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
