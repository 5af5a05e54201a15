/*
 * Ties each screen's lifetime to UiObserverManager. onCreate registers the subclass's
 * getMonitorEvent list plus Logout and FinishActivity, and onDestroy unregisters the same lists.
 * onEvent finishes the activity on either default event, so a subclass that overrides it must call
 * super to keep that behaviour. It also offers helpers for a progress dialog, toasts, fragment
 * replacement and lifecycle logging.
 */
package com.melbevia.act;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevia.business.CmdEnum;
import com.melbevia.model.Model;
import com.melbevia.uiobserver.IUiObserver;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.SLog;

/**
 * Activity基类
 */

public class BaseActivity extends ActionBarActivity implements IUiObserver, CmdEnum, Model {
    ProgressDialog progressDialog;
    Gson gson = new Gson();




    /**
     * Subclasses return the extra events they want, or null for none. It is called in both
     * onCreate and onDestroy, so it must return the same events both times or registrations are
     * left behind.
     */
    protected String[] getMonitorEvent() {
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logd("onCreate");
        super.onCreate(savedInstanceState);
        String[] events = getMonitorEvent();
        if (events != null) {
            UiObserverManager.getInstance().registerEvent(events, this);
        }
        // defaultEvents comes from a field initializer, so it is already set when onCreate runs.
        UiObserverManager.getInstance().registerEvent(defaultEvents, this);
    }

    @Override
    protected void onDestroy() {
        logd("onDestroy");
        super.onDestroy();

        String[] events = getMonitorEvent();
        if (events != null) {
            UiObserverManager.getInstance().unregisterEvent(events, this);
        }
        UiObserverManager.getInstance().unregisterEvent(defaultEvents, this);
    }

    protected String[] defaultEvents = { Logout,
            FinishActivity };

    @Override
    public void onEvent(String cmd, boolean success, Object[] result) {
        if (Logout.equals(cmd)) {
            finish();
        } else if (FinishActivity.equals(cmd)) {
            finish();
        }
    }


    public void showProgress(String tips) {
        // Each call creates a new dialog and overwrites the field, so dismissProgress closes only
        // the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(tips);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String msg) {
        Toast tt = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        tt.setGravity(Gravity.CENTER, 0, 0);
        tt.show();
    }


    @Override
    public FragmentManager getSupportFragmentManager() {
        return super.getSupportFragmentManager();
    }

    public void replace(int headActZoneId, Fragment headFrag) {
        // commitAllowingStateLoss lets the swap happen even after state is saved, and
        // executePendingTransactions applies it at once, so the new fragment is attached when
        // replace returns.
        getSupportFragmentManager().beginTransaction().replace(headActZoneId, headFrag).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void logd(String tag) {
        SLog.logd(this, tag);
    }

    @Override
    protected void onStop() {
        logd("onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        logd("onPause");
        super.onPause();
    }


    @Override
    protected void onResume() {
        logd("onResume");
        super.onResume();
    }

}
