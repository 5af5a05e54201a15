/*
 * Lists the user's own stories behind a header-wrapping adapter. A button creates a story, and a
 * row menu edits, deletes, shares, copies the address of, or archives one. Results arrive as
 * events: query and list-update events stop the refresh spinner and reload from StoryAction,
 * create-or-update reloads without touching the spinner, and archive removes the row. Delete is
 * the only action that changes the list at once, before its request is sent.
 */
package com.melbevia.frag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melbevia.act.App;
import com.melbevia.act.CreateStoryActivity;
import com.melbevia.act.Setting;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.RegisterDialog;
import com.melbevia.itermaster.wxapi.WXShare;
import com.melbevia.model.Story;
import com.melbevia.widget.HeaderRecyclerViewAdapter;

import java.util.List;

public class MyStoryFrag extends BaseStoryFrag {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new StoryAdapter(getActivity(), StoryAction.getInstance().getMyStories());
        adapter.initOptionMenu(R.menu.story_mine, new StoryMenuClickListener());
        // The recycler gets a HeaderRecyclerViewAdapter wrapping adapter, while updates still go
        // through adapter itself.
        mRecyclerView.setAdapter(new HeaderRecyclerViewAdapter(adapter));

        v.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Story> list = StoryAction.getInstance().getMyStories();
                // Creation is blocked only when the count exceeds Setting.RecodingStoryLimit. With
                // a limit of 5, a user with 5 stories can still open the editor, while one with 6
                // sees the tip.
                if(list.size() > Setting.RecodingStoryLimit) {
                    showToast(getString(R.string.story_limit_tips));
                    return ;
                }
                Intent in = new Intent(getActivity(), CreateStoryActivity.class);
                startActivity(in);
            }
        });
        return v;
    }

    @Override
    boolean doRefresh() {
        StoryAction.getInstance().refreshMyStory();
        return true;
    }

    @Override
    protected String[] getMonitorEvent() {
        // BaseFrag registers these in onCreate; StoryInfoUpdate is handled by BaseStoryFrag.
        return new String[]{StoryQueryMy, MyStoryListUpdate, StoryCreateOrUpdate, StoryArchive};
    }

    @Override
    public void onEvent(String event, boolean result, Object[] args) {
        super.onEvent(event, result, args);
        if (StoryQueryMy.equals(event)
                || MyStoryListUpdate.equals(event)) {
            stopRefreshUi();
            if (result) {
                adapter.updateStories(StoryAction.getInstance().getMyStories());
            }
        } else if (StoryCreateOrUpdate.equals(event)) {
            if (result) {
                // Reloads without stopping the spinner, since no pull-to-refresh started this
                // request.
                adapter.updateStories(StoryAction.getInstance().getMyStories());
            }
        } else if (StoryArchive.equals(event)) {
            // Closes the progress opened by the archive menu whether or not the request succeeded.
            dismissProgress();
            if (result) {
                // On success, the event's first argument is the affected story.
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

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    class StoryMenuClickListener implements StoryAdapter.IStoryMenuListener {

        @Override
        public boolean onMenuClick(MenuItem item, final int pos, final StoryAdapter listAdapter) {

            // Looked up once by position before the switch, and captured by the delete
            // confirmation below.
            final Story story = listAdapter.getStory(pos);
            switch (item.getItemId()) {
                case R.id.action_edit:
                    Intent in = new Intent(getActivity(), CreateStoryActivity.class);
                    // The editor receives an edit flag and the story key, stored under the Story
                    // class's canonical name.
                    in.putExtra("EditMode", true);
                    in.putExtra(Story.class.getCanonicalName(), story.getKey());
                    startActivity(in);
                    break;
                case R.id.action_del:
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity())
                            .setTitle("确认删除?")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row leaves the list at once, by the position captured
                                    // when the menu was opened, before deleteStory is called.
                                    listAdapter.removeItem(pos);
                                    StoryAction.getInstance().deleteStory(story);
                                }
                            });
                    ab.show();
                    break;
                case R.id.action_share:
                    // Sharing passes three checks in order: a real login (otherwise the register
                    // dialog opens), a positive sid, and a story that is not private. Each failing
                    // check returns true so the item counts as handled.
                    if (!UserAction.getInstance().isReallyLogin()) {
                        RegisterDialog rd = new RegisterDialog(getActivity());
                        rd.show();
                        return true;
                    }
                    if (story.sid <= 0) {
                        App.showToast("同步后才可以分享");
                        return true;
                    }
                    if(story.isPrivate()) {
                        showToast("私密创作不能分享");
                        return true;
                    }

                    // Shares a link built from the story address together with the story's image
                    // text.
                    WXShare.getInstance(App.getApp()).shareWebPage(true, "http://storyapp.example/story/"+story.getAddr(), story.getImageText().text, "");
                    break;
                case R.id.action_copy_address:
                    // The copied text is the story address behind a fixed prefix.
                    String ad = "@@story/" + story.getAddr();
                    App.getApp().copyToClipboard(ad);
                    break;
                case R.id.action_archive:
                    showProgress("");
                    StoryAction.getInstance().archiveStory(story, true);
                    break;
                default:
                    // Unknown items return false; handled ones reach the true below.
                    return false;
            }
            return true;
        }
    }
}
