/*
 * Base fragment that subscribes to UI events. Subclasses name their events in getMonitorEvent;
 * onCreate registers the fragment for them with UiObserverManager and onDestroy unregisters them,
 * so both calls must return the same names. The progress and toast helpers forward to the host
 * activity.
 */
package com.melbevia.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevia.act.BaseActivity;
import com.melbevia.business.CmdEnum;
import com.melbevia.model.Model;
import com.melbevia.uiobserver.IUiObserver;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.SLog;

public class BaseFrag extends Fragment implements IUiObserver,CmdEnum, Model {

    Gson gson = new Gson();

    /**
     * Null means the fragment subscribes to nothing.
     */
    protected String[] getMonitorEvent() {
        return null;
    }

    @Override
    public void onEvent(String event, boolean result, Object[] args) {
        // Only logs the event and its result; subclasses call super and then add their own
        // handling.
        logd(event + " "+ result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] events = getMonitorEvent();
        if(events != null) {
            UiObserverManager.getInstance().registerEvent(events, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String[] events = getMonitorEvent();
        if(events != null) {
            UiObserverManager.getInstance().unregisterEvent(events, this);
        }
    }

    /**
     * The host activity must be a BaseActivity, or this cast fails.
     */
    public void showProgress(String tips) {
        ((BaseActivity) getActivity()).showProgress(tips);
    }

    public void dismissProgress() {
        ((BaseActivity) getActivity()).dismissProgress();
    }

    public void logd(String log) {
        SLog.logd(this,log);
    }

    public void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
