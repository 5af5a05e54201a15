/*
 * Lets the user settle a sync conflict by showing the local story next to the conflicting copy
 * kept in its conflict object. Each copy gets its own StoryHolder, which is bound, placed in a
 * frame and made read-only by setVisible. "Use server" saves the conflicting copy through
 * saveStory. "Use local" first copies the conflicting copy's ts onto the local story and then
 * writes it with createOrUpdateStory. Both buttons close the screen.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.frag.StoryHolder;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Story;

public class StoryConflictAct extends BaseActivity{
    Story story;
    Story conflictStory;
    TextView tvServer;
    TextView tvMy;
    Button useServer;
    Button useLocal;
    FrameLayout serverFrame;
    FrameLayout clientFrame;
    StoryHolder serverHolder;
    StoryHolder myHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry the story's LocalKey under Story's canonical class name. The story
        // found by that key must exist and hold a conflict object, because both are used straight
        // away without checks.
        LocalKey key = (LocalKey)getIntent().getSerializableExtra(Story.class.getCanonicalName());
        story = StoryAction.getInstance().queryByKey(key);
        conflictStory = (Story)story.getConflictObj();
        setContentView(R.layout.act_conflict_story);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        useServer = (Button)findViewById(R.id.useServer);
        useLocal = (Button)findViewById(R.id.useLocal);
        tvServer = (TextView)findViewById(R.id.serverLb);
        tvMy = (TextView)findViewById(R.id.myLab);
        serverFrame = (FrameLayout)findViewById(R.id.server_frame);
        clientFrame = (FrameLayout)findViewById(R.id.client_frame);

        myHolder = story.createViewHoler(this,serverFrame);
        serverHolder = conflictStory.createViewHoler(this,serverFrame);
        // The holders are created first and then attached to their frames: the conflicting copy
        // goes on the server side and the local story on the client side.
        serverFrame.addView(serverHolder.itemView);
        clientFrame.addView(myHolder.itemView);

        story.bindViewHolder(this,myHolder);
        conflictStory.bindViewHolder(this,serverHolder);
        // Applied to both holders, so neither comparison card shows sync, overflow or social
        // controls.
        setVisible(myHolder);
        setVisible(serverHolder);
        useServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoryAction.getInstance().saveStory(conflictStory);
                finish();
            }
        });
        useLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local content is kept, but it takes the timestamp of the conflicting copy
                // before it is written back.
                story.ts = conflictStory.ts;
                StoryAction.getInstance().createOrUpdateStory(story);
                finish();
            }
        });
    }

    /**
     * Only delegates, so this screen listens to no events of its own.
     */
    @Override
    protected String[] getMonitorEvent() {
        return super.getMonitorEvent();
    }

    @Override
    public void onEvent(String event, boolean ret, Object[] params) {
        super.onEvent(event, ret, params);
    }

    /**
     * Hides the no-sync indicator, the overflow and the social frame, and disables the tags frame,
     * so the card is display-only.
     */
    void setVisible(StoryHolder holder){
        holder.no_sync_indi.setVisibility(View.GONE);
        holder.overFlow.setVisibility(View.GONE);
        holder.socialFrame.setVisibility(View.GONE);
        holder.tagsFrame.setEnabled(false);
    }
}
