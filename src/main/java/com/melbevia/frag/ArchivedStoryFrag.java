/*
 * Shows the user's archived stories, with a row menu that moves a story back out of the archive.
 * Undoing shows a progress indicator and calls archiveStory with false. The resulting StoryArchive
 * event closes the indicator and, on success, drops that story from the list.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.model.Story;

public class ArchivedStoryFrag extends BaseStoryFrag {
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is built after super.onCreateView, which creates mRecyclerView; the list
        // heading is hidden here.
        adapter = new StoryAdapter(getActivity(), StoryAction.getInstance().getArchivedStories());
        adapter.initOptionMenu(R.menu.story_archive_menu, new StoryMenuClickListener());
        adapter.setShowHeadTitle(false);
        mRecyclerView.setAdapter(adapter);
        // Asks StoryAction to refresh the user's stories each time this view is created.
        StoryAction.getInstance().refreshMyStory();
        return v;
    }

    @Override
    protected String[] getMonitorEvent() {
        return new String[]{StoryArchive};
    }

    @Override
    public void onEvent(String event, boolean result, Object[] args) {
        super.onEvent(event, result, args);
        if (StoryArchive.equals(event)) {
            dismissProgress();
            if (result) {
                // On success, the event carries the affected story as its first argument.
                Story story = (Story) args[0];
                adapter.removeItem(story);
            }
        }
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
                case R.id.action_undo_archive:
                    showProgress("");
                    StoryAction.getInstance().archiveStory(listAdapter.getStory(pos), false);
                    break;
            }
            // Returns false for every item, including the one it handled.
            return false;
        }
    }

}
