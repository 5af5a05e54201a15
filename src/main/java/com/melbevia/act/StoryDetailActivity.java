/*
 * Detail screen for one story. The story's LocalKey comes from the intent on first launch, or from
 * the saved state after recreation, and is looked up through StoryAction. If no story is found,
 * the screen finishes. Otherwise it sets up a toolbar menu, asks ProgressAction to refresh the
 * story's progress, and places a StoryDetailFrag that holds the story and the caller's menu id.
 * The toolbar's display-set and add items call back into that fragment, and onSaveInstanceState
 * stores the key so that a recreated screen loads the same story.
 */
package com.melbevia.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.frag.StoryDetailFrag;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Story;
import com.melbevia.util.SLog;

public class StoryDetailActivity extends  BaseActivity{
    public static final String Param_Menu = "param_menu";
    Story story;
    StoryDetailFrag mDetailFrag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_with_titlebar);
        LocalKey key;
        // On recreation the key saved by onSaveInstanceState takes over, even if the intent also
        // has one.
        if (savedInstanceState == null) {
            key = (LocalKey) getIntent().getSerializableExtra(Story.class.getCanonicalName());
        } else {
            key = (LocalKey) savedInstanceState.getSerializable(Story.class.getCanonicalName());
        }
        story =  StoryAction.getInstance().queryByKey(key);
        // A missing story ends the screen, and the else branch skips all toolbar and fragment
        // setup.
        if(story == null){
            SLog.logd(this,"story == null");
            finish();
        }else{
            // The value is -1 when the caller sent no menu id. The display-set item is shown only
            // when the logged-in user's id matches story.cuid and the caller passed
            // R.menu.story_mine. For example, a foreign story opened with story_mine, or the
            // user's own story opened without a menu id, keeps the item hidden.
            int menuId = getIntent().getIntExtra(Param_Menu,-1);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.lb_detail));
            toolbar.inflateMenu(R.menu.act_detail);
            toolbar.getMenu().findItem(R.id.action_display_set).setVisible(story.cuid == UserAction.getInstance().getUserId()&&menuId==R.menu.story_mine);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // action_ppt opens StoryPlayActivity for this story with auto play on. Only
                    // action_add reports the click as handled; the other items fall through to
                    // return false.
                    switch (item.getItemId()){
                        case R.id.action_ppt:
                            Intent playIntent = new Intent(StoryDetailActivity.this,StoryPlayActivity.class);
                            playIntent.putExtra(Story.class.getCanonicalName(),story.getKey());
                            playIntent.putExtra(StoryPlayActivity.Auto_Play,true);
                            startActivity(playIntent);
                            break;
                        case R.id.action_display_set:
                            mDetailFrag.onDisplaySetAction();
                            break;
                        case R.id.action_add:
                            mDetailFrag.onAddProgressAction();
                            return true;
                    }
                    return false;
                }
            });
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ProgressAction.getInstance().freshProgress(story);
            StoryDetailFrag detailFrag = new StoryDetailFrag();
            detailFrag.setStory(story);
            detailFrag.setMenuId(menuId);
            replace(R.id.content_container, detailFrag);
            // Kept so that the menu listener above can reach the fragment after it has been
            // placed.
            this.mDetailFrag = detailFrag;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the key, and the story is looked up again in onCreate. This call assumes
        // story was found.
        outState.putSerializable(Story.class.getCanonicalName(),story.getKey());
    }

}
