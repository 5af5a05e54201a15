/*
 * Shows a local progress entry beside its conflicting server version and lets the user keep one.
 * The story and progress keys arrive as intent extras named by the classes' canonical names, and
 * the server copy comes from the local progress's conflict object. Each version builds and binds
 * its own view holder inside its frame, and then the two buttons save the choice and finish.
 */
package com.melbevia.act;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melbevia.business.ProgressAction;
import com.melbevia.business.StoryAction;
import com.melbevia.demo.R;
import com.melbevia.frag.ProgressViewHolder;
import com.melbevia.model.LocalKey;
import com.melbevia.model.Progress;
import com.melbevia.model.Story;

public class ProgressConflictAct extends BaseActivity {
	Progress progress; //my
	Progress conflictProgress; //server
	
	Story story;
	
	
	ProgressViewHolder myHolder;
	ProgressViewHolder serverHolder; 

	@Override
	protected String[] getMonitorEvent() {
		
		return super.getMonitorEvent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_confilct_progress);
		LocalKey storyKey = (LocalKey)getIntent().getSerializableExtra(Story.class.getCanonicalName());
		story = StoryAction.getInstance().queryByKey(storyKey);
		
		LocalKey pKey = (LocalKey)getIntent().getSerializableExtra(Progress.class.getCanonicalName());
		progress = ProgressAction.getInstance().getProgress(story, pKey);
		conflictProgress = (Progress) progress.getConflictObj();
		
		useServer = (Button)this.findViewById(R.id.useServer);
		useLocal = (Button)this.findViewById(R.id.useLocal);
		tvServer = (TextView)this.findViewById(R.id.serverLb);
		tvMy = (TextView)this.findViewById(R.id.myLab);
		
		serverFrame = (FrameLayout)this.findViewById(R.id.server_frame);
		clientFrame = (FrameLayout)this.findViewById(R.id.client_frame);
		
		// Holders must exist and be added to their frames before binding. Both then get their
		// overflow and sync views hidden.
		myHolder = progress.createViewHolder(this, clientFrame);
		serverHolder = conflictProgress.createViewHolder(this, serverFrame);
		
		serverFrame.addView(serverHolder.itemView);
		clientFrame.addView(myHolder.itemView);
		
		progress.bindViewHolder(this, myHolder);
		conflictProgress.bindViewHolder(this, serverHolder);
		
		setVisible(myHolder);
		setVisible(serverHolder);
		
		useServer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Keeping the server version saves that copy as is.
				ProgressAction.getInstance().saveProgress(conflictProgress);
				finish();
			}});
		
		useLocal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				progress.ts = conflictProgress.ts;  //时间一样
				// Keeping the local version writes it back through createOrUpdateProgress after
				// taking the server's timestamp.
				ProgressAction.getInstance().createOrUpdateProgress(story, progress);
				finish();
			}});
	}
	
	Button useServer;
	Button useLocal;
	
	TextView tvServer;
	TextView tvMy;
	
	FrameLayout serverFrame;
	FrameLayout clientFrame;

	@Override
	public void onEvent(String event, boolean ret, Object[] data) {
		super.onEvent(event, ret, data);
		
	}
	
	/**
	 * Hides the holder's overflow control and sync indicator for either version.
	 */
	void setVisible(ProgressViewHolder viewHolder)
	{
		viewHolder.overFlow.setVisibility(View.GONE);
		viewHolder.syncIndi.setVisibility(View.GONE);
	}
}
