/*
 * Hosts the app's main screen: a toolbar, a left drawer of section entries, and a content area
 * that shows one story list fragment at a time. Creation bails out to the splash screen if it has
 * not been shown, and it finishes when no user is logged in, before any layout is set. Drawer
 * entries all route to onClick, which either opens the profile or swaps the content fragment
 * through setCurrentFrag and closes the drawer. onEvent refreshes the header on user updates and
 * sends client info after the first successful location fix.
 */
package com.melbevia.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevia.act.act.setting.ProfileEditActivity;
import com.melbevia.business.StoryAction;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.dialog.RegisterDialog;
import com.melbevia.frag.ArchivedStoryFrag;
import com.melbevia.frag.FollowStory;
import com.melbevia.frag.MyStoryFrag;
import com.melbevia.frag.NearByFrag;
import com.melbevia.frag.OfficialStoryFrag;
import com.melbevia.frag.PopStoryFrag;
import com.melbevia.frag.ReferFrag;
import com.melbevia.model.Story;
import com.melbevia.model.User;
import com.melbevia.net.NetworkManager;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.ImgUtil;
import com.melbevia.util.SLog;
import com.melbevia.util.ViewUtil;
import com.melbevia.widget.LineLabel;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	
	ImageView mHeadImage;
	TextView mTvNick;
	Toolbar mToolbar;
	TextView mTipsTv;
	DrawerLayout drawerLayout;
	
	/**
	 * Holds the fragment now shown and the id of the drawer entry that chose it. The id is -1
	 * until the first setCurrentFrag, so the initial my_story call always goes through.
	 */
	Fragment   mContentFrag = null;
	int        mFragId = -1;
	
	@Override
	protected String[] getMonitorEvent() {
		// onEvent handles both of these events. LocationUpdate is registered separately in
		// onCreate so it can be dropped after one delivery.
		return new String[]{UserUpdateInfo,NetworkChange};
	}
	boolean firstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both checks come before setContentView, so returning here leaves no views built and the
		// view fields null.
		if( !SplashAct.showed )
		{
			SLog.logd(this, "show main direct.but we show splash");
			Intent in = new Intent(this, SplashAct.class);
			startActivity(in);
			finish();
			
			return;
		}
		
		User user = UserAction.getInstance().getLoginUser();
		if( user == null )
		{
			SLog.logd(this, "no login");
			finish();
			return;
		}
		
		setContentView(R.layout.act_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);  
        setSupportActionBar(toolbar);  
        toolbar.setNavigationIcon(R.drawable.ic_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				toggleDrawer();
				
			}
        	
        });
        
        // The empty listener makes the drawer panel clickable, so taps on its blank areas are
        // consumed there rather than reaching the content behind it.
        findViewById(R.id.drawerLeft).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
			}});
        
        mToolbar = toolbar;
        
        findViewById(R.id.my_info_frame).setOnClickListener(this);
        findViewById(R.id.my_story).setOnClickListener(this);
        findViewById(R.id.refer).setOnClickListener(this);
        findViewById(R.id.pop).setOnClickListener(this);
        findViewById(R.id.follow).setOnClickListener(this);
        findViewById(R.id.archive).setOnClickListener(this);
        findViewById(R.id.nearby).setOnClickListener(this);
        findViewById(R.id.official).setOnClickListener(this);
        
        
        // Opens on the user's own stories; the toolbar title is set only by later drawer clicks.
        setCurrentFrag(R.id.my_story);
        
        mTvNick = (TextView)this.findViewById(R.id.nick);
        mHeadImage = (ImageView)this.findViewById(R.id.head_image);
        ImgUtil.loadHeadImage(mHeadImage);
        
        user = UserAction.getInstance().getLoginUser();
        ViewUtil.setText(mTvNick, user.nick, "");
        
        // Registered before the request so the answer is not missed; onEvent unregisters it on its
        // first delivery.
        UiObserverManager.getInstance().registerEvent(LocationUpdate, this);
        App.getApp().requestLocation();
        
        mTipsTv = (TextView)this.findViewById(R.id.tips);
	}
	
	void toggleDrawer()
	{
		if(drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
		}
		else
		{
			drawerLayout.openDrawer(Gravity.START);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// firstTime makes this log run on the first focus gain only.
		if( hasFocus && firstTime )
		{
			firstTime = false;
			SLog.logd(this, "onWindowFocusChanged");
			
			
		}
	}
	
	void closeDrawer()
	{
		this.drawerLayout.closeDrawer(Gravity.START);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onEvent(String event, boolean ret, Object[] data) {
		super.onEvent(event, ret, data);
		
		if( event.equals(UserUpdateInfo) )
		{
			ImgUtil.loadHeadImage(mHeadImage);
			User user = UserAction.getInstance().getLoginUser();
			ViewUtil.setText(mTvNick, user.nick, "");
		}
		else if( LocationUpdate.equals(event))
		{
			// Unregistered on any result, success or not, so the client info is sent at most once
			// per onCreate.
			UiObserverManager.getInstance().unregisterEvent(LocationUpdate, this);
			if( ret )
			{
				UserAction.getInstance().sendUserClient();
			}
		}
		else if( NetworkChange.equals(event))
		{
			int type = NetworkManager.getInstance().getNetType();
			if( type != 1 )
			{
				//not wifi
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		this.getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		boolean ret = true;
		
		switch (id) 
		{
		
		case R.id.action_search:
			Log.d("mainactivity", "search");
			break;
		case R.id.action_add:
		{
			List<Story> myStories = StoryAction.getInstance().getMyStories();
			// This is a strict greater-than: with a limit of 3, a fourth story can still be
			// created, and only a fifth is refused.
			if( myStories.size() > Setting.RecodingStoryLimit )
			{
				showToast(this.getString(R.string.story_limit_tips));
				// Breaking out leaves ret true, so the click still counts as handled.
				break;
			}
			
			Intent in = new Intent(MainActivity.this, CreateStoryActivity.class);
			startActivity(in);
			break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
			
		}
		return ret;
	}
	
	
	@Override
	public void onClick(View v) {
		int i = v.getId();
		// Without a real login, the profile tap shows the register dialog and leaves the drawer
		// open.
		if( v.getId() == R.id.my_info_frame )
		{
			if( !UserAction.getInstance().isReallyLogin() )
			{
				RegisterDialog dlg = new RegisterDialog(this);
				dlg.show();
			}
			else
			{
				Intent in = new Intent(this, ProfileEditActivity.class);
				this.startActivity(in);
				closeDrawer();
			}
		}
		else if( v instanceof LineLabel )
		{
			LineLabel ll = (LineLabel)v;
			mToolbar.setTitle(ll.getTvLeft().getText());
			setCurrentFrag(i);
			closeDrawer();
		}
	}
	
	void setCurrentFrag(final int fragId)
	{
		// Nothing changes unless the user is logged in, and tapping the entry already shown keeps
		// the current fragment instead of rebuilding it.
		if (UserAction.getInstance().isLogin()) {
			if( fragId != this.mFragId )
			{
				// The id is recorded before the switch, so a follow tap that ends in the register
				// dialog still counts as shown, and tapping follow again will not prompt again.
				this.mFragId = fragId;
				switch (fragId)
				{
					case R.id.my_story:
						this.mContentFrag = new MyStoryFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
					case R.id.refer:
						this.mContentFrag = new ReferFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
					case R.id.follow:
						this.mContentFrag = new FollowStory();
						replace(R.id.content_frame, mContentFrag);
						
						// The follow list is installed first, and the register dialog is shown
						// over it when the login is not a real one.
						if( !UserAction.getInstance().isReallyLogin() )
						{
							RegisterDialog dlg = new RegisterDialog(this);
							dlg.show();
							return;
						}
						
						break;
					case R.id.official:
						this.mContentFrag = new OfficialStoryFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
					case R.id.archive:
						this.mContentFrag = new ArchivedStoryFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
					case R.id.nearby:
						this.mContentFrag = new NearByFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
					case R.id.pop:
						this.mContentFrag = new PopStoryFrag();
						replace(R.id.content_frame, mContentFrag);
						break;
				}
			}}}}
