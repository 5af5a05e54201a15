/*
 * Launch screen that shows act_splash and then forwards to MainActivity when UserAction reports a
 * login, or to LoginActivity otherwise. The splash closes itself after forwarding. The one-second
 * wait happens only once per process, because the static showed flag makes any later creation jump
 * at once.
 */
package com.melbevia.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melbevia.act.account.LoginActivity;
import com.melbevia.business.UserAction;
import com.melbevia.demo.R;
import com.melbevia.module.ThreadManager;
import com.melbevia.util.SLog;

public class SplashAct extends BaseActivity{
	/**
	 * Static, so the flag lasts as long as the process. It is set as soon as the delayed jump is
	 * scheduled, not when the jump happens.
	 */
	static boolean showed = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, so this call comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);
		SLog.logd(this,"onCreate showed "+showed);
		if(showed){
			jump();
		}else{
			ThreadManager.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After a rotation the recreated splash has jumped already (showed is set).
					if(!isChangingConfigurations()){
						jump();
					}
				}
			},1000L);
			showed = true;
		}

	}
	void jump(){
		if(UserAction.getInstance().isLogin()){
			Intent in = new Intent(this,MainActivity.class);
			startActivity(in);
		}else{
			Intent in = new Intent(this,LoginActivity.class);
			startActivity(in);
		}
		// Finishing removes the splash, so Back from the next screen does not return to it.
		finish();
	}
}
